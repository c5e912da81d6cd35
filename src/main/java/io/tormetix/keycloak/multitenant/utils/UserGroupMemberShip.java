/*
 * Reports and changes which groups users belong to, by username or email and by group name. It
 * reuses User and Group for lookups, so the same name matching and NotFoundException signalling
 * apply. Model exceptions during membership changes are converted into NotFoundException as well.
 * The realm field is set once at construction; getUserGroupMembership and getUi use that value,
 * while the other methods reach the realm through the helpers or the session context.
 */
package io.tormetix.keycloak.multitenant.utils;

import io.tormetix.keycloak.multitenant.MultiTenantRestProvider;
import io.tormetix.keycloak.multitenant.model.GroupDetails;
import io.tormetix.keycloak.multitenant.model.UserDetails;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.jboss.logging.Logger;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;

public class UserGroupMemberShip {
    private static final Logger logger = Logger.getLogger(MultiTenantRestProvider.class);

    private final KeycloakSession session;
    /**
     * Captured in the constructor and not refreshed; the lookups in getUserGroupMembership and
     * getUi depend on it.
     */
    protected RealmModel realm;

    private static final String PRINCIPAL = "principal";
    private static final String SECONDARY = "secondary";

    /**
     * Init constructor with current realm
     * 
     * @param session
     */
    public UserGroupMemberShip(final KeycloakSession session) {
        this.session = session;
        this.realm = this.session.getContext().getRealm();
    }

    /**
     * Lists only users that belong to at least one group: the mapper returns null for a user
     * without groups and the filter drops it. For example, of 3 users where one has no groups, 2
     * entries come back.
     */
    public List<UserDetails> getUserGroupMemberships() {
        List<UserModel> userModels = session.users().getUsers(session.getContext().getRealm());

        return userModels.stream().map(user -> {
            UserDetails u = new UserDetails();
            u.setUsername(user.getUsername());
            u.setLastName(user.getLastName());
            u.setFirstName(user.getFirstName());
            u.setEmail(user.getEmail());
            u.setEnabled(user.isEnabled());
            // Builds full details through User.toDetails only to reuse its list of group id and
            // name pairs.
            u.setGroups(new User(this.session).toDetails(user).getGroups());

            if (u.getGroups().size() == 0) {
                return null;
            }

            return u;
        }).filter(t -> t != null).collect(Collectors.toList());
    }

    /**
     * Fills the same fields as User.toDetails except the id, which stays unset.
     */
    public UserDetails getUserGroupMembership(final String username) {
        if (username == null) {
            throw new NotFoundException("User name is missing");
        }

        UserModel user = KeycloakModelUtils.findUserByNameOrEmail(session, realm, username);

        if (user == null) {
            throw new NotFoundException("User not exits");
        } else {
            UserDetails u = new UserDetails();
            u.setUsername(user.getUsername());
            u.setLastName(user.getLastName());
            u.setFirstName(user.getFirstName());
            u.setEmail(user.getEmail());
            u.setEnabled(user.isEnabled());
            u.setGroups(user.getGroups().stream().map(t -> {
                GroupDetails gd = new GroupDetails();
                gd.setId(t.getId());
                gd.setName(t.getName());
                return gd;
            }).collect(Collectors.toList()));

            return u;
        }
    }

    /**
     * Adds the user to the group named groupname; unlike the provider's id-based PUT, an existing
     * membership is an error here rather than a no-op.
     */
    public void joinGroup(final String username, final String groupname) {
        try {
            if (username == null) {
                throw new NotFoundException("User name is missing");
            }

            if (groupname == null) {
                throw new NotFoundException("Group name is missing");
            }

            User u = new User(this.session);
            UserModel user = u.getUser(username);

            if (user == null) {
                throw new NotFoundException("User not found");
            }

            Group g = new Group(this.session);
            // Group name matching is whole-name and ignores case; a missing or ambiguous name
            // returns null and is reported as Group not found.
            GroupModel group = g.getGroupByName(groupname);

            if (group == null) {
                throw new NotFoundException("Group not found");
            }

            if (user.isMemberOf(group)) {
                throw new NotFoundException("User already is member");
            }

            user.joinGroup(group);

        } catch (ModelDuplicateException e) {
            throw new NotFoundException("Group exists with same name");
        } catch (ModelException me) {
            throw new NotFoundException("Could not create group");
        }
    }

    /**
     * Mirror of joinGroup: the user must already be a member, otherwise NotFoundException is
     * thrown and nothing changes.
     */
    public void leaveGroup(final String username, final String groupname) {
        try {
            if (username == null) {
                throw new NotFoundException("User name is missing");
            }

            if (groupname == null) {
                throw new NotFoundException("Group name is missing");
            }

            User u = new User(this.session);
            UserModel user = u.getUser(username);

            if (user == null) {
                throw new NotFoundException("User not found");
            }

            Group g = new Group(this.session);
            GroupModel group = g.getGroupByName(groupname);

            if (group == null) {
                throw new NotFoundException("Group not found");
            }

            if (user.isMemberOf(group)) {
                user.leaveGroup(group);
            } else {
                throw new NotFoundException("User is not member");
            }

        } catch (ModelDuplicateException e) {
            throw new NotFoundException("Group exists with same name");
        } catch (ModelException me) {
            throw new NotFoundException("Could not create group");
        }
    }

    /**
     * Returns only the names of the groups that the user's getGroups yields; ids are not included.
     */
    public List<String> getUi(final String username) {
        if (username == null) {
            throw new NotFoundException("User name is missing");
        }

        UserModel user = KeycloakModelUtils.findUserByNameOrEmail(session, realm, username);

        if (user == null) {
            throw new NotFoundException("User not exits");
        } else {
            return user.getGroups().stream().map(t -> t.getName()).collect(Collectors.toList());
        }
    }

}
