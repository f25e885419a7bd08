// Stand-in for the host's HasChangelogBrowser.
package com.atlassian.crucible.scm;

public interface HasChangelogBrowser
{
    ChangelogBrowser getChangelogBrowser();
}
