// Stand-in for the host's HasDirectoryBrowser.
package com.atlassian.crucible.scm;

public interface HasDirectoryBrowser
{
    DirectoryBrowser getDirectoryBrowser();
}
