// Stand-in for the host's ProjectData.
package com.atlassian.crucible.spi.data;

public class ProjectData
{
    private Integer id;
    private String key;
    private String name;
    private String defaultRepositoryName;
    private Boolean storeRevisions;
    private Integer permissionSchemeId;
    private String permissionSchemeName;
    private Boolean moderatorEnabled;
    private String defaultModerator;
    private Boolean allowReviewersToJoin;
    private Integer defaultDuration;
    private String defaultObjectives;

    public Integer getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public String getDefaultRepositoryName()
    {
        return defaultRepositoryName;
    }

    public Boolean getStoreRevisions()
    {
        return storeRevisions;
    }

    public Integer getPermissionSchemeId()
    {
        return permissionSchemeId;
    }

    public String getPermissionSchemeName()
    {
        return permissionSchemeName;
    }

    public Boolean isModeratorEnabled()
    {
        return moderatorEnabled;
    }

    public String getDefaultModerator()
    {
        return defaultModerator;
    }

    public Boolean isAllowReviewersToJoin()
    {
        return allowReviewersToJoin;
    }

    public Integer getDefaultDuration()
    {
        return defaultDuration;
    }

    public String getDefaultObjectives()
    {
        return defaultObjectives;
    }

    public static class ProjectDataBuilder
    {
        private final ProjectData data = new ProjectData();

        public static ProjectDataBuilder builder()
        {
            return new ProjectDataBuilder();
        }

        /** a builder starting from a copy of that project */
        public static ProjectDataBuilder builder(ProjectData from)
        {
            ProjectDataBuilder b = new ProjectDataBuilder();
            b.setId(from.id).setProjectKey(from.key).setName(from.name).setDefaultRepositoryName(from.defaultRepositoryName)
                    .setStoreRevisions(from.storeRevisions).setPermissionSchemeId(from.permissionSchemeId)
                    .setPermissionSchemeName(from.permissionSchemeName).setModeratorEnabled(from.moderatorEnabled)
                    .setDefaultModerator(from.defaultModerator).setAllowReviewersToJoin(from.allowReviewersToJoin)
                    .setDefaultDuration(from.defaultDuration).setDefaultObjectives(from.defaultObjectives);
            return b;
        }

        public ProjectDataBuilder setId(Integer id)
        {
            data.id = id;
            return this;
        }

        public ProjectDataBuilder setProjectKey(String key)
        {
            data.key = key;
            return this;
        }

        public ProjectDataBuilder setName(String name)
        {
            data.name = name;
            return this;
        }

        public ProjectDataBuilder setDefaultRepositoryName(String defaultRepositoryName)
        {
            data.defaultRepositoryName = defaultRepositoryName;
            return this;
        }

        public ProjectDataBuilder setStoreRevisions(Boolean storeRevisions)
        {
            data.storeRevisions = storeRevisions;
            return this;
        }

        public ProjectDataBuilder setPermissionSchemeId(Integer permissionSchemeId)
        {
            data.permissionSchemeId = permissionSchemeId;
            return this;
        }

        public ProjectDataBuilder setPermissionSchemeName(String permissionSchemeName)
        {
            data.permissionSchemeName = permissionSchemeName;
            return this;
        }

        public ProjectDataBuilder setModeratorEnabled(Boolean moderatorEnabled)
        {
            data.moderatorEnabled = moderatorEnabled;
            return this;
        }

        public ProjectDataBuilder setDefaultModerator(String defaultModerator)
        {
            data.defaultModerator = defaultModerator;
            return this;
        }

        public ProjectDataBuilder setAllowReviewersToJoin(Boolean allowReviewersToJoin)
        {
            data.allowReviewersToJoin = allowReviewersToJoin;
            return this;
        }

        public ProjectDataBuilder setDefaultDuration(Integer defaultDuration)
        {
            data.defaultDuration = defaultDuration;
            return this;
        }

        public ProjectDataBuilder setDefaultObjectives(String defaultObjectives)
        {
            data.defaultObjectives = defaultObjectives;
            return this;
        }

        public ProjectData build()
        {
            ProjectData copy = new ProjectData();
            copy.id = data.id;
            copy.key = data.key;
            copy.name = data.name;
            copy.defaultRepositoryName = data.defaultRepositoryName;
            copy.storeRevisions = data.storeRevisions;
            copy.permissionSchemeId = data.permissionSchemeId;
            copy.permissionSchemeName = data.permissionSchemeName;
            copy.moderatorEnabled = data.moderatorEnabled;
            copy.defaultModerator = data.defaultModerator;
            copy.allowReviewersToJoin = data.allowReviewersToJoin;
            copy.defaultDuration = data.defaultDuration;
            copy.defaultObjectives = data.defaultObjectives;
            return copy;
        }
    }
}
