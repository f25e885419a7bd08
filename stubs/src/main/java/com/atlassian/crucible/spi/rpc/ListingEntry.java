// Stand-in for the host's ListingEntry.
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.scm.DirectorySummary;
import com.atlassian.crucible.scm.FileSummary;

public class ListingEntry
{
    private final DirectorySummary directory;
    private final FileSummary file;

    private ListingEntry(DirectorySummary directory, FileSummary file)
    {
        this.directory = directory;
        this.file = file;
    }

    public static ListingEntry newInstance(DirectorySummary directory)
    {
        return new ListingEntry(directory, null);
    }

    public static ListingEntry newInstance(FileSummary file)
    {
        return new ListingEntry(null, file);
    }

    public boolean isDirectory()
    {
        return directory != null;
    }

    public boolean isFile()
    {
        return file != null;
    }

    public DirectorySummary getDirectory()
    {
        return directory;
    }

    public FileSummary getFile()
    {
        return file;
    }
}
