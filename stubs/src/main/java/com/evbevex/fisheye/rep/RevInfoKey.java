// Stand-in for the host's RevInfoKey.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

public class RevInfoKey
{
    private final Path path;
    private final String revision;

    public RevInfoKey(Path path, String revision)
    {
        this.path = path;
        this.revision = revision;
    }

    public Path getPath()
    {
        return path;
    }

    public String getRevision()
    {
        return revision;
    }

    @Override
    public String toString()
    {
        return path + "@" + revision;
    }
}
