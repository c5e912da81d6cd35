/*
 * Exposes realm-scoped REST endpoints through a Keycloak RealmResourceProvider. They list, look up
 * and create groups, list and look up users, add a user to a group, and page through a group's
 * members. getResource returns the provider itself, so its JAX-RS annotated methods serve the
 * requests. Each handler builds short-lived Group or User helpers over the same KeycloakSession to
 * do the model work. Most handlers turn a NotFoundException from those helpers into a 400 error
 * response, while joinGroup and getMembers let it propagate. joinGroup authenticates a bearer
 * token and checks admin permissions before changing membership, and the write handlers commit the
 * active session transaction themselves.
 */
package io.tormetix.keycloak.multitenant;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tormetix.keycloak.multitenant.model.GroupDetails;
import io.tormetix.keycloak.multitenant.utils.Group;
import io.tormetix.keycloak.multitenant.utils.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.common.ClientConnection;
import org.keycloak.models.Constants;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.ModelToRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.ErrorResponse;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resources.admin.AdminEventBuilder;
import org.keycloak.services.resources.admin.permissions.AdminPermissionEvaluator;
import org.keycloak.services.resources.admin.permissions.AdminPermissions;
import org.keycloak.utils.ReservedCharValidator;

public class MultiTenantRestProvider implements RealmResourceProvider {
    private static final Logger logger = Logger.getLogger(MultiTenantRestProvider.class);
    private final KeycloakSession session;
    /**
     * Realm taken from the session context at construction; joinGroup and getMembers read it again
     * from the context before they use it.
     */
    private RealmModel realm;

    @Context
    protected ClientConnection clientConnection;

    @Context
    protected HttpHeaders headers;

    /**
     * Permission evaluator built in joinGroup from the authenticated caller; its require checks
     * throw when the caller lacks the right.
     */
    private AdminPermissionEvaluator auth;
    private AdminEventBuilder adminEvent;
    private UserModel user;
    /**
     * Set by createGroup and getMembers to the group they work on; joinGroup uses a local variable
     * instead.
     */
    private GroupModel group;

    private static final String PRINCIPAL = "principal";
    private static final String SECONDARY = "secondary";

    public MultiTenantRestProvider(KeycloakSession session) {
        this.session = session;
        this.realm = session.getContext().getRealm();
    }

    @Override
    public void close() {
    }

    /**
     * Returns this instance, so the annotated methods below become the sub-resources of the
     * provider's path.
     */
    @Override
    public Object getResource() {
        return this;
    }

    /**
     * Serializes a new, empty RoleRepresentation with Jackson and returns the JSON text; nothing
     * from the realm is read.
     */
    @GET
    @Path("castelRock")
    public String castel() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(new RoleRepresentation());
    }

    @GET
    @Path("users")
    @NoCache
    @Encoded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUsers() {
        // Lists every user of the current realm as UserDetails; a NotFoundException from the
        // helper becomes a 400 response carrying its message.
        try {
            final User u = new User(this.session);
            return Response.ok(u.getUsers()).build();

        } catch (NotFoundException e) {
            return ErrorResponse.error(e.getMessage(), Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("users/{username}")
    @NoCache
    @Encoded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUser(@PathParam("username") final String username) {
        try {
            // Checks the name for reserved characters before the lookup. The lookup matches either
            // username or email and returns details with id and groups, and a miss throws
            // NotFoundException, answered as 400.
            ReservedCharValidator.validate(username);
            final User u = new User(this.session);
            return Response.ok(u.toDetails(u.getUser(username))).build();

        } catch (NotFoundException e) {
            return ErrorResponse.error(e.getMessage(), Response.Status.BAD_REQUEST);
        }
    }

    @PUT
    @Path("users/{userId}/groups/{groupId}")
    @NoCache
    @Encoded
    @Produces(MediaType.APPLICATION_JSON)
    public void joinGroup(@PathParam("userId") final String userId,
            @PathParam("groupId") final String groupId) {
        try {
            // Refreshes the realm from the context, then authenticates the request's bearer token
            // against it. A missing or invalid token gives null, and the NotAuthorizedException
            // thrown for it passes through the catch below, which only handles NotFoundException.
            this.realm = session.getContext().getRealm();
            AuthenticationManager.AuthResult authResult = new AppAuthManager().authenticateBearerToken(session,
                    this.realm);
            if (authResult == null) {
                throw new NotAuthorizedException("Bearer");
            }
            // Builds the admin permission evaluator for the token's user, with this realm as both
            // the admin realm and the target realm.
            this.auth = AdminPermissions.evaluator(session, this.realm, this.realm, authResult.getUser());
            UserModel user = session.users().getUserById(userId, this.realm);
            Group g = new Group(this.session);
            // The group is resolved by id before the user null check, so an unknown group is
            // reported first when both ids miss.
            GroupModel group = g.getGroupById(groupId);
            if (group == null) {
                throw new NotFoundException("Group not found");
            }

            if (user == null) {
                throw new NotFoundException("User not found");
            }
            // Both the user-side and the group-side membership permissions must hold; either check
            // throws before any change is made.
            this.auth.users().requireManageGroupMembership(user);
            this.auth.groups().requireManageMembership(group);
            // Joining is skipped when the user is already a member, so repeating the same PUT
            // leaves the state unchanged.
            if (!user.isMemberOf(group)) {
                user.joinGroup(group);
            }
            // Commits inside the handler, so the membership change is written before the void
            // method returns its empty response.
            if (this.session.getTransactionManager().isActive()) {
                this.session.getTransactionManager().commit();
            }
        } catch (NotFoundException e) {
            logger.error(e.getMessage());

            // On a missing user or group the transaction is marked rollback-only, the message is
            // logged and the exception rethrown, so JAX-RS answers 404.
            if (this.session.getTransactionManager().isActive()) {
                this.session.getTransactionManager().setRollbackOnly();
            }
            throw e;
        }
    }

    @GET
    @Path("groups")
    @NoCache
    @Encoded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroups(@QueryParam("search") String search) {
        try {
            // Without a search term every group is listed; with one, a single unique match is
            // returned.
            if (Objects.nonNull(search)) {

                // short search terms are expanded with the person code prefix
                if(search.length() < 10){
                    // For example the term 12345 has 5 characters, below 10, so the search runs on
                    // siga.portal.codPersona.12345; a term of 10 or more characters is used
                    // unchanged.
                    search = "siga.portal.codPersona." + search;
                }

                // Validation runs on the expanded term, after the prefix is added.
                ReservedCharValidator.validate(search);

                Group g = new Group(this.session);

                // searchGroup returns a group only when exactly one group name contains the term;
                // zero or several matches throw NotFoundException, answered here as 400.
                return Response.ok(g.searchGroup(search)).build();
            } else {
                Group g = new Group(this.session);

                return Response.ok(g.getGroups()).build();
            }
        } catch (NotFoundException e) {
            return ErrorResponse.error(e.getMessage(), Response.Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("groups")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createGroup(final GroupRepresentation rep) {
        try {
            Group g = new Group(session);
            // Only the name in the body is used to create the group. A blank name or a duplicate
            // name comes back as NotFoundException and then a 400 response.
            this.group = g.createGroup(rep);

            GroupDetails gd = new GroupDetails();
            gd.setName(this.group.getName());
            gd.setId(this.group.getId());

            // The transaction is committed before the response is built, so the returned id refers
            // to a stored group.
            if (this.session.getTransactionManager().isActive()) {
                this.session.getTransactionManager().commit();
            }
            return Response.ok(gd).build();
        } catch (NotFoundException e) {

            // On failure the transaction is marked rollback-only, so nothing from this call is
            // committed.
            if (this.session.getTransactionManager().isActive()) {
                this.session.getTransactionManager().setRollbackOnly();
            }
            return ErrorResponse.error(e.getMessage(), Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("groups/{groupName}")
    @NoCache
    @Encoded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroup(@PathParam("groupName") final String groupName) {
        try {
            // Finds the group whose whole name equals groupName ignoring case; no match or several
            // matches give 400.
            ReservedCharValidator.validate(groupName);
            final Group g = new Group(this.session);

            return Response.ok(g.getGroup(groupName)).build();
        } catch (NotFoundException e) {
            return ErrorResponse.error(e.getMessage(), Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @NoCache
    @Path("groups/{id}/members")
    @Produces(MediaType.APPLICATION_JSON)
    public List<UserRepresentation> getMembers(@PathParam("id") String groupId,
            @QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults,
            @QueryParam("briefRepresentation") Boolean briefRepresentation) {

        // getMembers has no catch, so each NotFoundException thrown here or by the lookup reaches
        // JAX-RS as a 404.
        if (groupId == null) {
            throw new NotFoundException("GroupId can not be null");
        }

        Group g = new Group(this.session);
        this.group = g.getGroupById(groupId);

        if (this.group == null) {
            throw new NotFoundException("Group not found");
        }

        // Paging defaults: a missing first means 0 and a missing max means
        // Constants.DEFAULT_MAX_RESULTS. For example, ?first=20&max=10 skips 20 members and
        // returns at most 10.
        firstResult = firstResult != null ? firstResult : 0;
        maxResults = maxResults != null ? maxResults : Constants.DEFAULT_MAX_RESULTS;

        // A null or false briefRepresentation selects the full representation.
        boolean briefRepresentationB = briefRepresentation != null && briefRepresentation;

        List<UserRepresentation> results = new ArrayList<UserRepresentation>();

        this.realm = session.getContext().getRealm();
        List<UserModel> userModels = session.users().getGroupMembers(this.realm, this.group, firstResult,
                maxResults);
        for (UserModel user : userModels) {
            // toBriefRepresentation and toRepresentation differ in how much of the user they copy;
            // only the full form needs the session and realm.
            UserRepresentation userRep = briefRepresentationB ? ModelToRepresentation.toBriefRepresentation(user)
                    : ModelToRepresentation.toRepresentation(session, realm, user);

            results.add(userRep);
        }
        return results;
    }
}
