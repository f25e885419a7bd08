// Stand-in for the host's BlameChunk.
package com.evbevex.fisheye.rep;

public class BlameChunk
{
    private final BlameInfo info;
    private final int start;
    private final int originalStart;
    private final int length;

    /** start: first line, from 0; originalStart: that line's place in the revision the chunk comes from */
    public BlameChunk(BlameInfo info, int start, int originalStart, int length)
    {
        this.info = info;
        this.start = start;
        this.originalStart = originalStart;
        this.length = length;
    }

    public BlameInfo getInfo()
    {
        return info;
    }

    public int getStart()
    {
        return start;
    }

    public int getLength()
    {
        return length;
    }

    public String getRevision()
    {
        return info == null ? null : info.getRevision();
    }
}
