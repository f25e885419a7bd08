// Stand-in for the host's SymbolicRule.
package com.atlassian.fisheye.spi.admin.data;

/** A trunk, branch or tag rule of an svn repository: paths matching regex get the logical name (which may use the regex's groups). */
public class SymbolicRule
{
    private final String regex;
    private final String name;

    public SymbolicRule(String regex, String name)
    {
        this.regex = regex;
        this.name = name;
    }

    public String getRegex()
    {
        return regex;
    }

    public String getName()
    {
        return name;
    }
}
