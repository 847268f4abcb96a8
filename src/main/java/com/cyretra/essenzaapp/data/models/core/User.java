/*
 * Holds a user's id, name, a string-to-string data map, and roles kept in two forms: a
 * comma-separated string and a list parsed from it on first use. addRole, removeRole and
 * setRoleList change the list and then rebuild the string. setRoles replaces the string and
 * reparses it. isInRoles checks deny, grant and view role lists against these roles, ignoring
 * case.
 */
package com.cyretra.essenzaapp.data.models.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class User {

    private String id;
    public String getId() { return id; }
    public void setId(String value) { id = value; }

    private String name;
    public String getName() { return name; }
    public void setName(String value) { name = value; }

    private ConcurrentHashMap<String, String> data;
    public ConcurrentHashMap<String, String> getData() {
        // Created on demand, so getData never returns null, even after setData(null).
        ensureDataExists();
        return data;
    }
    private void ensureDataExists() {
        if (data == null) data = new ConcurrentHashMap<>();
    }
    public void setData(ConcurrentHashMap<String, String> value) { data = value; }
    public void setData(String key, String value) {
        ensureDataExists();
        // A null or empty value removes the key instead of being stored; ConcurrentHashMap would
        // reject a null value anyway.
        if (value == null || value.isEmpty()) {
            // get rid of null/empty values
            if (data.containsKey(key))
                data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    private String roles;
    private CopyOnWriteArrayList<String> roleList;
    public void addRole(String role)
    {
        ensureRoleListPopulated();
        if (roleList == null) roleList = new CopyOnWriteArrayList<>();
        // contains is case-sensitive, so "Admin" and "admin" can both be added even though
        // isInRole treats them alike.
        if (roleList.contains(role)) return;

        roleList.add(role);
        // Rebuilds the string so it matches the list.
        updateRolesString();
    }
    public void removeRole(String role)
    {
        ensureRoleListPopulated();
        if (roleList == null) return;
        if (!roleList.contains(role)) return;

        roleList.remove(role);
        updateRolesString();
    }
    public void addRemoveUserRoles(List<String> rolesToAdd, List<String> rolesToRemove)
    {
        // add/remove any roles if specified
        if (rolesToAdd != null) {
            for (String role : rolesToAdd)
                addRole(role);
        }
        if (rolesToRemove != null) {
            for (String role : rolesToRemove)
                removeRole(role);
        }
    }
    public String getRolesString() {
        ensureRoleListPopulated();
        if (roleList == null) return null;
        // Joined with "," alone, the form ensureRoleListPopulated splits: [a, b] gives "a,b".
        return TextUtils.join(",", roleList);
    }
    public void setRoles(String value) {
        roles = value == null ? "" : value;
        // Clearing the list forces ensureRoleListPopulated to parse the new string instead of
        // keeping the old list.
        roleList = null;
        ensureRoleListPopulated(); // populate with new roles string
    }
    public void ensureRoleListPopulated() {
        if (roleList != null) return;
        if (roles == null) {
            roleList = new CopyOnWriteArrayList<>();
            return;
        }
        // Splits on "," with no trimming, so "a, b" gives "a" and " b".
        roleList = new CopyOnWriteArrayList<>(Arrays.asList(roles.split(",")));
    }
    public List<String> getRoleList() {
        return roleList;
    }
    public void setRoleList(List<String> value) {
        // A null list is ignored and the current roles stay. Any other list is copied.
        if (value == null) return;
        roleList = new CopyOnWriteArrayList<>(value);
        updateRolesString();
    }
    public String[] getRolesArray() {
        ensureRoleListPopulated();
        if (roleList == null) return null;
        return roleList.toArray(new String[0]);
    }
    private void updateRolesString() { roles = getRolesString(); }

    /**
     * Deny beats grant and view. Roles [editor] with grants [editor] and denies [editor] give
     * false. View roles count only after no grant matched.
     */
    public boolean isInRoles(String[] grants, String[] denies, String[] views) {
        if (grants == null) return false; // no grants configured: no access
        if (denies != null) {
            for (String role : denies)
                if (isInRole(role)) return false; // explicitly configured to deny this role access
        }
        for (String role : grants)
            if (isInRole(role)) return true; // granted access to this role
        if (views != null) {
            for (String role : views)
                if (isInRole(role)) return true; // able to view this role, therefore at least able to view whatever we're checking
        }
        return false; // not denied, but never granted or viewable
    }

    /**
     * Case-insensitive, so role "Admin" matches a configured "admin".
     */
    private boolean isInRole(String role) {
        ensureRoleListPopulated();
        if (roleList == null) return false;
        for (String r : roleList) {
            if (r.equalsIgnoreCase(role)) return true;
        }
        return false;
    }

    /**
     * The new user has no roles, so isInRoles returns false for any grants.
     */
    public static User getDefaultUser()
    {
        return new User();
    }
}
