/*
 * Wraps user operations on the current realm: listing users as summaries, finding one by username
 * or email, creating and updating users from a UserRepresentation, and turning a user into
 * UserDetails with its groups. createUser, updateUser and getUser re-read the realm from the
 * session context at call time. The failures they handle are raised as NotFoundException, so the
 * REST provider can map them to one HTTP error. The provider and UserGroupMemberShip build an
 * instance per call and rely on getUser and toDetails.
 */
package io.tormetix.keycloak.multitenant.utils;

import io.tormetix.keycloak.multitenant.MultiTenantRestProvider;
import io.tormetix.keycloak.multitenant.model.GroupDetails;
import io.tormetix.keycloak.multitenant.model.UserDetails;

import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.NotFoundException;

import org.jboss.logging.Logger;
import org.keycloak.common.util.ObjectUtil;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.policy.PasswordPolicyNotMetException;
import org.keycloak.representations.idm.UserRepresentation;

public class User {
    private static final Logger logger = Logger.getLogger(MultiTenantRestProvider.class);

    private final KeycloakSession session;
    protected RealmModel realm;

    /**
     * Init constructor with current realm
     * 
     * @param session
     */
    public User(final KeycloakSession session) {
        this.session = session;
        this.realm = this.session.getContext().getRealm();
    }

    /**
     * list all users
     */
    public List<UserDetails> getUsers() {
        // Summaries carry username, names, email and the enabled flag; id and groups stay unset,
        // unlike toDetails.
        List<UserModel> userModels = session.users().getUsers(session.getContext().getRealm());

        return userModels.stream().map(user -> {
            UserDetails u = new UserDetails();
            u.setUsername(user.getUsername());
            u.setLastName(user.getLastName());
            u.setFirstName(user.getFirstName());
            u.setEmail(user.getEmail());
            u.setEnabled(user.isEnabled());

            return u;
        }).collect(Collectors.toList());

    }

    /**
     * update user
     * 
     * @param rep
     */
    public void updateUser(final UserRepresentation rep) {
        // Locates the user by email when the realm uses email as username, otherwise by username;
        // a blank identifier throws.
        this.realm = this.session.getContext().getRealm();

        String username = rep.getUsername();
        if (this.realm.isRegistrationEmailAsUsername()) {
            username = rep.getEmail();
        }
        if (ObjectUtil.isBlank(username)) {
            throw new NotFoundException("User name is missing");
        }

        try {
            // findUserByNameOrEmail matches either form, so an email given in the username field
            // also finds the user.
            UserModel user = KeycloakModelUtils.findUserByNameOrEmail(session, realm, username);
            if (user == null) {
                throw new NotFoundException("User not exists");
            }

            // A null flag leaves the enabled state unchanged. Blank email, last name or first name
            // are skipped the same way, so this method cannot clear those fields.
            if (rep.isEnabled() != null) {
                user.setEnabled(rep.isEnabled());
            }

            if (!ObjectUtil.isBlank(rep.getEmail())) {
                // InternetAddress parses the address and validate applies a stricter syntax check;
                // a bad address raises AddressException, reported as Could not update user.
                final InternetAddress emailAddr = new InternetAddress(rep.getEmail());
                emailAddr.validate();
                user.setEmail(rep.getEmail());
            }
            if (!ObjectUtil.isBlank(rep.getLastName())) {
                user.setLastName(rep.getLastName());
            }
            if (!ObjectUtil.isBlank(rep.getFirstName())) {
                user.setFirstName(rep.getFirstName());
            }

        } catch (AddressException e) {
            throw new NotFoundException("Could not update user");
        }
    }

    /**
     * create user
     * 
     * @param rep
     */
    public void createUser(final UserRepresentation rep) {
        // Rejects a blank identifier and an existing username before the user is added. An
        // existing email is also rejected when the realm forbids duplicate emails.
        this.realm = this.session.getContext().getRealm();

        String username = rep.getUsername();
        if (this.realm.isRegistrationEmailAsUsername()) {
            username = rep.getEmail();
        }
        if (ObjectUtil.isBlank(username)) {
            throw new NotFoundException("User name is missing");
        }

        // Check for same username
        if (this.session.users().getUserByUsername(username, this.realm) != null) {
            throw new NotFoundException("User exists with same username");
        }

        // Check for same email
        if (rep.getEmail() != null && !this.realm.isDuplicateEmailsAllowed()) {
            if (this.session.users().getUserByEmail(rep.getEmail(), this.realm) != null) {
                throw new NotFoundException("User exists with same email");
            }
        }

        try {

            UserModel user = this.session.users().addUser(this.realm, username);
            // New users are always enabled here; the representation's enabled flag is not
            // consulted.
            user.setEnabled(true);
            if (!ObjectUtil.isBlank(rep.getEmail())) {
                final InternetAddress emailAddr = new InternetAddress(rep.getEmail());
                emailAddr.validate();
                user.setEmail(rep.getEmail());
            }
            if (!ObjectUtil.isBlank(rep.getLastName())) {
                user.setLastName(rep.getLastName());
            }
            if (!ObjectUtil.isBlank(rep.getFirstName())) {
                user.setFirstName(rep.getFirstName());
            }

            if (rep.isEmailVerified() != null) {
                user.setEmailVerified(rep.isEmailVerified());
            }

        } catch (ModelDuplicateException e) {
            // Covers a duplicate the storage layer detects despite the checks above; it is caught
            // before the broader ModelException.
            throw new NotFoundException("User exists with same username or email");
        } catch (PasswordPolicyNotMetException e) {
            throw new NotFoundException("Password policy not met");
        } catch (ModelException e) {
            throw new NotFoundException("Could not create user");
        } catch (AddressException e) {
            throw new NotFoundException("Could not create user");
        }
    }

    /**
     * Get a user by name
     * 
     * @param username
     */
    public UserModel getUser(final String username) {
        // Returns a user or throws: a null name and an unknown user both raise NotFoundException.
        if (username == null) {
            throw new NotFoundException("User name is missing");
        }

        this.realm = this.session.getContext().getRealm();

        UserModel user = KeycloakModelUtils.findUserByNameOrEmail(session, realm, username);

        if (user != null) {
            return user;
        }

        throw new NotFoundException("User not exits");
    }

    /**
     * transform to UserDetails
     * 
     * @param user
     */
    public UserDetails toDetails(final UserModel user) {
        // Fills the same summary fields as getUsers and adds the id and the user's groups, each
        // reduced to id and name.
        UserDetails u = new UserDetails();
        u.setUsername(user.getUsername());
        u.setLastName(user.getLastName());
        u.setFirstName(user.getFirstName());
        u.setEmail(user.getEmail());
        u.setEnabled(user.isEnabled());
        u.setId(user.getId());

        u.setGroups(user.getGroups().stream().map(t -> {
            GroupDetails gd = new GroupDetails();
            gd.setId(t.getId());
            gd.setName(t.getName());
            return gd;
        }).collect(Collectors.toList()));

        return u;
    }
}
