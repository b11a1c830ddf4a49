/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<User> USER = new ThreadLocal<User>();

    public static User getUser() {
        return USER.get();
    }

    public static void setUser(User user) {
        USER.set(user);
    }
}
