// Stand-in for the host's ReviewerSearchResult.
package com.atlassian.crucible.spi.services;

public class ReviewerSearchResult
{
    public enum Type
    {
        USER, GROUP
    }

    public static class UserResult
    {
        private final int id;
        private final String userName;
        private final String displayName;
        private final String avatarImageUrl;

        public UserResult(int id, String userName, String displayName, String avatarImageUrl)
        {
            this.id = id;
            this.userName = userName;
            this.displayName = displayName;
            this.avatarImageUrl = avatarImageUrl;
        }

        public int getId()
        {
            return id;
        }

        public String getUserName()
        {
            return userName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getAvatarImageUrl()
        {
            return avatarImageUrl;
        }
    }

    public static class GroupResult
    {
        private final String name;

        public GroupResult(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    private final Type type;
    private final UserResult user;
    private final GroupResult group;

    public ReviewerSearchResult(UserResult user)
    {
        this.type = Type.USER;
        this.user = user;
        this.group = null;
    }

    public ReviewerSearchResult(GroupResult group)
    {
        this.type = Type.GROUP;
        this.user = null;
        this.group = group;
    }

    public Type getType()
    {
        return type;
    }

    public UserResult getUser()
    {
        return user;
    }

    public GroupResult getGroup()
    {
        return group;
    }
}
