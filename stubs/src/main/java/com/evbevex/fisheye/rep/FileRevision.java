// Stand-in for the host's FileRevision.
package com.evbevex.fisheye.rep;

public class FileRevision
{
    private final String path;
    private final String revision;

    public FileRevision(String path, String revision)
    {
        this.path = path;
        this.revision = revision;
    }

    @Override
    public String toString()
    {
        return path + "@" + revision;
    }
}
