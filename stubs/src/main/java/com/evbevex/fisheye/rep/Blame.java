// Stand-in for the host's Blame.
package com.evbevex.fisheye.rep;

import java.util.List;

public class Blame
{
    private final List<BlameChunk> chunks;

    public Blame(List<BlameChunk> chunks)
    {
        this.chunks = chunks;
    }

    public List<BlameChunk> getChunks()
    {
        return chunks;
    }
}
