// Stand-in for the host's RepositoryData.
package com.atlassian.fisheye.spi.admin.data;

public abstract class RepositoryData
{
    public enum Type
    {
        CVS("cvs"), SUBVERSION("svn"), GIT("git"), PERFORCE("p4"), HG("hg");

        public final String name;

        Type(String name)
        {
            this.name = name;
        }
    }

    private final String name;
    private final String displayName;
    private String description;
    private Boolean enabled = false;
    private boolean storeDiff = true;

    protected RepositoryData(String name, String displayName)
    {
        this.name = name;
        this.displayName = displayName;
    }

    public abstract Type getType();

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isStoreDiff()
    {
        return storeDiff;
    }

    public void setStoreDiff(boolean storeDiff)
    {
        this.storeDiff = storeDiff;
    }
}
