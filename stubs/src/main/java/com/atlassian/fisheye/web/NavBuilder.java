// Stand-in for the host's NavBuilder.
package com.atlassian.fisheye.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public final class NavBuilder
{
    private NavBuilder()
    {
    }

    /** the absolute address of a user's page */
    public static String userAbs(HttpServletRequest request, String userName)
    {
        return base(request) + "/user/" + encode(userName);
    }

    /** the absolute address of a committer's page in a repository */
    public static String committerAbs(HttpServletRequest request, String repository, String committer)
    {
        return base(request) + "/committer/" + encode(repository) + "/" + encode(committer);
    }

    /** the absolute address of a changeset's page */
    public static String changesetAbs(HttpServletRequest request, String repository, String csid)
    {
        return base(request) + "/changelog/" + encode(repository) + "?cs=" + encode(csid);
    }

    private static String base(HttpServletRequest request)
    {
        if (request == null)
        {
            return "";
        }
        StringBuffer url = request.getRequestURL();
        String uri = request.getRequestURI();
        return url.substring(0, url.length() - uri.length()) + request.getContextPath();
    }

    private static String encode(String text)
    {
        try
        {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
