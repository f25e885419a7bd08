// Stand-in for the host's UserSearchCriteria.
package com.evbevex.fisheye.user;

public class UserSearchCriteria
{
    private String namePart;

    public static UserSearchCriteria create()
    {
        return new UserSearchCriteria();
    }

    /** Part of the user name, ignoring case; null or empty matches every user. */
    public UserSearchCriteria namePart(String namePart)
    {
        this.namePart = namePart;
        return this;
    }

    public boolean matches(String userName)
    {
        return namePart == null || userName.toLowerCase().contains(namePart.toLowerCase());
    }
}
