// Stand-in for the host's RepositoryConfig.
package com.evbevex.fisheye.config;

import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.evbevex.fisheye.ScmType;

public class RepositoryConfig
{
    private final RepositoryData data;

    public RepositoryConfig(RepositoryData data)
    {
        this.data = data;
    }

    public RepositoryData getData()
    {
        return data;
    }

    public boolean isEnabled()
    {
        return Boolean.TRUE.equals(data.getEnabled());
    }

    public ScmType getRepositoryType()
    {
        switch (data.getType())
        {
        case CVS:
            return ScmType.CVS;
        case SUBVERSION:
            return ScmType.SVN;
        case PERFORCE:
            return ScmType.P4;
        case GIT:
            return ScmType.GIT;
        default:
            return ScmType.HG;
        }
    }
}
