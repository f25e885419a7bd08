/*
 * Holds repository fields as sent in a request and turns them into the matching typed repository
 * definition for CVS, Git, Perforce, Subversion or HG. createRepositoryData picks a builder by
 * type. Each builder first copies name into a blank displayName, then rejects a blank name or url,
 * and for Perforce only a blank path, with IllegalArgumentException. It then copies across only
 * the non-empty optional fields that type uses. Git and HG carry the password as password-style
 * authentication data, while Subversion and Perforce take username and password directly.
 */
package com.atlassian.fecrurestplugin.common.data;

import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HasAuthenticationData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement (name = "repositoryData")
public class BasicRepositoryData
{
    // Selects the builder in createRepositoryData; it must be set before that call, since
    // switching on a null type throws NullPointerException.
    private RepositoryData.Type type;
    private String name;
    private String displayName;
    private String url;
    private String path;
    private String description;
    private String username;
    // Masked in toString and used as a credential by every type except CVS.
    private String password;

    public RepositoryData.Type getType()
    {
        return type;
    }

    public void setType(final RepositoryData.Type type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(final String url)
    {
        this.url = url;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(final String path)
    {
        this.path = path;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }

    public RepositoryData createRepositoryData()
    {
        // The default branch catches any Type constant that has no builder here.
        switch (type)
        {
        case CVS:
            return createCvs();

        case GIT:
            return createGit();

        case PERFORCE:
            return createPerforce();

        case SUBVERSION:
            return createSubversion();

        case HG:
            return createHg();

        default:
            throw new IllegalArgumentException("Unsupported repository type: " + type);
        }
    }

    private RepositoryData createCvs()
    {
        // Order matters: the display name is resolved before validation, so a blank displayName is
        // replaced by name instead of being rejected, and this object keeps the filled-in value
        // afterwards.
        resolveDisplayName();
        validateNameAndDisplayName();
        validateUrl();

        // CVS uses only name, display name, url and description; path, username and password are
        // ignored.
        final CvsRepositoryData cvsRepositoryData = new CvsRepositoryData(name, displayName, url);
        // isNotEmpty lets whitespace-only text through, unlike the isBlank checks on required
        // fields, so a description of "  " is still set.
        if (StringUtils.isNotEmpty(description))
        {
            cvsRepositoryData.setDescription(description);
        }

        return cvsRepositoryData;
    }

    private RepositoryData createGit()
    {
        resolveDisplayName();
        validateNameAndDisplayName();
        validateUrl();

        final GitRepositoryData gitRepositoryData = new GitRepositoryData(name, displayName, url);
        if (StringUtils.isNotEmpty(description))
        {
            gitRepositoryData.setDescription(description);
        }

        // TODO discover if this is allowed
        if (StringUtils.isNotEmpty(path))
        {
            gitRepositoryData.setPath(path);
        }

        // Git takes no username here; a non-empty password becomes password-style authentication.
        if (StringUtils.isNotEmpty(password))
        {
            setPasswordAuthentication(gitRepositoryData, password);
        }

        return gitRepositoryData;
    }

    private RepositoryData createPerforce()
    {
        resolveDisplayName();
        validateNameAndDisplayName();
        validateUrl();
        // Perforce is the only type that requires path, which it passes to the constructor.
        validatePath();

        final P4RepositoryData p4RepositoryData = new P4RepositoryData(name, displayName, url, path);
        if (StringUtils.isNotEmpty(description))
        {
            p4RepositoryData.setDescription(description);
        }

        if (StringUtils.isNotEmpty(username))
        {
            p4RepositoryData.setUsername(username);
        }

        if (StringUtils.isNotEmpty(password))
        {
            p4RepositoryData.setPassword(password);
        }

        return p4RepositoryData;
    }

    private RepositoryData createSubversion()
    {
        resolveDisplayName();
        validateNameAndDisplayName();
        validateUrl();

        final SvnRepositoryData svnRepositoryData = new SvnRepositoryData(name, displayName, url);
        if (StringUtils.isNotEmpty(description))
        {
            svnRepositoryData.setDescription(description);
        }

        // TODO discover if this is allowed
        if (StringUtils.isNotEmpty(path))
        {
            svnRepositoryData.setPath(path);
        }

        if (StringUtils.isNotEmpty(username))
        {
            svnRepositoryData.setUsername(username);
        }

        if (StringUtils.isNotEmpty(password))
        {
            svnRepositoryData.setPassword(password);
        }

        // Every Subversion repository built here is set to use the inbuilt symbolic rules.
        svnRepositoryData.setUsingInbuiltSymbolicRules(true);

        return svnRepositoryData;
    }

    private RepositoryData createHg()
    {
        resolveDisplayName();
        validateNameAndDisplayName();
        validateUrl();

        final HgRepositoryData hgRepositoryData = new HgRepositoryData(name, displayName, url);
        if (StringUtils.isNotEmpty(description))
        {
            hgRepositoryData.setDescription(description);
        }
        if (StringUtils.isNotEmpty(path))
        {
            hgRepositoryData.setPath(path);
        }
        if (StringUtils.isNotEmpty(password))
        {
            setPasswordAuthentication(hgRepositoryData, password);
        }

        return hgRepositoryData;
    }

    // Builds password-style authentication holding only the password and attaches it to the Git or
    // HG target.
    private void setPasswordAuthentication(final HasAuthenticationData target, final String password)
    {
        final AuthenticationData authData = new AuthenticationData();
        authData.setAuthenticationStyle(AuthenticationStyle.PASSWORD);
        authData.setPassword(password);
        target.setAuthentication(authData);
    }

    private void resolveDisplayName()
    {
        // isBlank treats null, empty and whitespace-only as missing, so displayName "  " with name
        // "repo" becomes "repo".
        if (StringUtils.isBlank(displayName))
        {
            displayName = name;
        }
    }

    private void validateNameAndDisplayName()
    {
        if (StringUtils.isBlank(name))
        {
            throw new IllegalArgumentException("name is required");
        }
        if (StringUtils.isBlank(displayName))
        {
            throw new IllegalArgumentException("displayName is required");
        }
    }

    private void validateUrl()
    {
        if (StringUtils.isBlank(url))
        {
            throw new IllegalArgumentException("url is required");
        }
    }

    private void validatePath()
    {
        if (StringUtils.isBlank(path))
        {
            throw new IllegalArgumentException("path is required");
        }
    }

    // A null password prints as password='null' and any other value, even an empty one, as '****'.
    @Override
    public String toString()
    {
        // the password is masked so it never ends up in logs
        return "BasicRepositoryData{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", url='" + url + '\'' +
                ", path='" + path + '\'' +
                ", description='" + description + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "****") + '\'' +
                '}';
    }
}
