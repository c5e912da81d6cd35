/*
 * Plain bean with a user's id, username, first and last name, email and enabled flag, together
 * with the user's groups as GroupDetails entries.
 */
package io.tormetix.keycloak.multitenant.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the endpoints answer it
 */
public class UserDetails {
    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private boolean enabled;
    /**
     * Starts as an empty list, so a user with no groups reads as empty rather than null unless
     * setGroups is given null; getGroups hands out this same list, so callers can add to it
     * directly.
     */
    private List<GroupDetails> groups = new ArrayList<GroupDetails>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<GroupDetails> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupDetails> groups) {
        this.groups = groups;
    }
}
