// Stand-in for the host's JspUtils.
package com.evbevex.fisheye.web;

public final class JspUtils
{
    private JspUtils()
    {
    }

    /** "Jane Doe <jane@example.com>" gives "Jane Doe"; a committer without an address is kept. */
    public static String stripEmailFromCommitter(String committer)
    {
        if (committer == null)
        {
            return null;
        }
        int at = committer.indexOf('<');
        String name = at < 0 ? committer : committer.substring(0, at).trim();
        return name.isEmpty() ? committer : name;
    }
}
