/*
 * Wraps group operations on the current realm for the REST provider: listing groups, finding one
 * by id, by whole name ignoring case or by a unique name fragment, creating and deleting groups,
 * and collecting a group's members. Lookups re-read the realm from the session context into the
 * shared realm field before use. They signal missing input or a realm without groups by throwing
 * NotFoundException, while a lookup that finds no single match returns null. Wrappers such as
 * getGroup and searchGroup turn that null into a NotFoundException, so callers can map each
 * failure to one HTTP error.
 */
package io.tormetix.keycloak.multitenant.utils;

import io.tormetix.keycloak.multitenant.MultiTenantRestProvider;
import io.tormetix.keycloak.multitenant.model.GroupDetails;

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
import org.keycloak.models.utils.ModelToRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;

public class Group {
    /**
     * Logs under the provider's category, so messages from this helper appear with the provider's
     * logger name.
     */
    private static final Logger logger = Logger.getLogger(MultiTenantRestProvider.class);

    private final KeycloakSession session;
    /**
     * Set in the constructor and overwritten from the session context by each lookup that uses it.
     */
    protected RealmModel realm;

    /**
     * Init constructor with current realm
     * 
     * @param session
     */
    public Group(final KeycloakSession session) {
        this.session = session;
        this.realm = this.session.getContext().getRealm();
    }

    /**
     * Counts the groups whose name contains the term and fetches one, with first 0 and max 1, only
     * when that count is exactly 1; zero or several matches return null. For example, with groups
     * team-a and team-b the term team counts 2 and yields null, while team-a counts 1 and returns
     * that group.
     */
    public GroupRepresentation search(final String name) {
        this.realm = session.getContext().getRealm();
        if (name == null) {
            throw new NotFoundException("Gruops param not found");
        }
        if (this.realm == null) {
            throw new NotFoundException("realm is null");
        }
        if (this.realm.getGroupsCountByNameContaining(name) == 1) {
            List<GroupRepresentation> p = ModelToRepresentation.searchForGroupByName(this.realm, false, name.trim(),
                    0, 1);
            // Logs the matched group name at info level on each successful search.
            logger.info("XXXXXXXXXXX " + p.get(0).getName());
            return p.get(0);

        } else {
            return null;
        }
    }

    /**
     * Simple search
     * 
     * @param name
     */
    public GroupModel getGroupByName(final String name) {
        this.realm = session.getContext().getRealm();

        if (name == null) {
            throw new NotFoundException("Gruops param not found");
        }
        if (this.realm == null) {
            throw new NotFoundException("realm is null");
        }

        List<GroupModel> realmGroups = this.realm.getGroups();

        if (realmGroups == null) {
            throw new NotFoundException("Groups is null");
        }

        if (realmGroups.size() == 0) {
            throw new NotFoundException("Groups not found");
        }

        List<GroupModel> grp = realmGroups.stream().filter(t -> t.getName().toLowerCase().equals(name.toLowerCase()))
                .collect(Collectors.toList());

        if (grp.size() == 1) {
            return grp.get(0);
        } else {
            return null;
        }

    }

    /**
     * Simple search
     * 
     * @param id
     */
    public GroupModel getGroupById(final String id) {
        this.realm = session.getContext().getRealm();

        if (id == null) {
            throw new NotFoundException("Gruops param not found");
        }
        if (this.realm == null) {
            throw new NotFoundException("realm is null");
        }

        List<GroupModel> realmGroups = this.realm.getGroups();

        if (realmGroups == null) {
            throw new NotFoundException("Groups is null");
        }

        if (realmGroups.size() == 0) {
            throw new NotFoundException("Groups not found");
        }

        List<GroupModel> grp = realmGroups.stream().filter(t -> t.getId().equals(id)).collect(Collectors.toList());

        if (grp.size() == 1) {
            return grp.get(0);
        } else {
            return null;
        }

    }

    /**
     * list all Groups in current realm
     */
    public List<GroupDetails> getGroups() {
        // Maps each group to id and name only; a realm with no groups yields an empty list rather
        // than an error, unlike the lookups above.
        final List<GroupModel> realmGroups = this.session.getContext().getRealm().getGroups();

        if (realmGroups == null) {
            throw new NotFoundException("Group name is missing");
        }

        return realmGroups.stream().map(t -> {
            GroupDetails g = new GroupDetails();
            g.setName(t.getName());
            g.setId(t.getId());
            return g;
        }).collect(Collectors.toList());
    }

    /**
     * Search a group by name
     * 
     * @param groupName
     */
    public GroupDetails searchGroup(String groupName) {
        if (groupName == null) {
            throw new NotFoundException("Group name is missing");
        }

        GroupRepresentation group = search(groupName);

        if (group == null) {
            throw new NotFoundException("Could not found group");
        }
        final GroupDetails r = new GroupDetails();
        r.setId(group.getId());
        r.setName(group.getName());

        return r;
    }

    /**
     * Get a group by name
     * 
     * @param groupName
     */
    public GroupDetails getGroup(String groupName) {
        if (groupName == null) {
            throw new NotFoundException("Group name is missing");
        }

        final GroupModel group = getGroupByName(groupName);

        if (group == null) {
            throw new NotFoundException("Could not found group");
        }
        final GroupDetails r = new GroupDetails();
        r.setId(group.getId());
        r.setName(group.getName());

        return r;
    }

    /**
     * create a group in current realm
     * 
     * @param rep
     */
    public GroupModel createGroup(final GroupRepresentation rep) {
        try {
            final String groupName = rep.getName();

            if (groupName == null || groupName.isEmpty()) {
                throw new NotFoundException("Group name is missing");
            }

            return this.session.getContext().getRealm().createGroup(groupName);

        } catch (ModelDuplicateException e) {
            throw new NotFoundException("Group exists with same name");
        } catch (ModelException me) {
            throw new NotFoundException("Could not create group");
        }
    }

    /**
     * delete a group
     * 
     * @param groupName
     */
    public void deleteGroup(String groupName) {
        if (groupName == null) {
            throw new NotFoundException("Group name is missing");
        }

        final GroupModel group = getGroupByName(groupName);

        if (group == null) {
            throw new NotFoundException("Could not found group");
        }

        final RealmModel realm = this.session.getContext().getRealm();
        realm.removeGroup(group);
    }

    /**
     * Checks that the group id exists in the realm, then loads all users of the realm and keeps
     * those whose getGroups holds a group with that id. For example, in a realm of 3 users where
     * one belongs to the group, the result holds that one user. No paging is applied.
     */
    public List<UserModel> members(final String id) {
        if (id == null) {
            throw new NotFoundException("Group name is missing");
        }

        this.realm = session.getContext().getRealm();

        if (id == null) {
            throw new NotFoundException("Gruops param not found");
        }
        if (this.realm == null) {
            throw new NotFoundException("realm is null");
        }

        GroupModel group = this.realm.getGroupById(id);

        if (group == null) {
            throw new NotFoundException("Groups is null");
        }

        List<UserModel> userModels = session.users().getUsers(session.getContext().getRealm());

        return userModels.stream().filter(t -> t.getGroups().stream().anyMatch(g -> id.equals(g.getId())))
                .collect(Collectors.toList());

    }

}
