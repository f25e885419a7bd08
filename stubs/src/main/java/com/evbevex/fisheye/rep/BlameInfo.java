// Stand-in for the host's BlameInfo.
package com.evbevex.fisheye.rep;

import java.util.Date;

public class BlameInfo
{
    private final String revision;
    private final String author;
    private final Date date;

    public BlameInfo(String revision, String author, Date date)
    {
        this.revision = revision;
        this.author = author;
        this.date = date;
    }

    public String getRevision()
    {
        return revision;
    }

    public String getDisplayRevision()
    {
        return revision;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getDateValue()
    {
        return date;
    }
}
