// Stand-in for the host's Path.
package com.evbevex.fisheye;

public class Path
{
    private final String path;

    public Path(String path)
    {
        this.path = standin.Repo.clean(path);
    }

    @Override
    public String toString()
    {
        return path;
    }
}
