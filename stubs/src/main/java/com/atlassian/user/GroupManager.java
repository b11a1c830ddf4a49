/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the groups of the host and their members in memory. */
public class GroupManager {
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

    public List<Group> getGroups() throws EntityException {
        return new ArrayList<Group>(groups.values());
    }

    public Group getGroup(String name) throws EntityException {
        return groups.get(name);
    }

    public void addMembership(String groupName, String userName) {
        groups.computeIfAbsent(groupName, Group::new).members.add(userName);
    }

    public boolean hasMembership(Group group, User user) throws EntityException {
        return group != null && user != null && group.members.contains(user.getName());
    }
}
