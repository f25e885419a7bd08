// Stand-in for the host's SPIUtils.
package com.atlassian.crucible.spi.impl;

import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.evbevex.fisheye.rep.ChangeSet;
import standin.Repo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SPIUtils
{
    public Iterator<FileRevisionKeyData> createFileRevisionKeyDataIterator(ChangeSet changeset)
    {
        List<FileRevisionKeyData> keys = new ArrayList<FileRevisionKeyData>();
        for (Repo.Change change : changeset.getChanges())
        {
            keys.add(new FileRevisionKeyData(change.path, changeset.getId()));
        }
        return keys.iterator();
    }

    public Iterator<FileRevisionData> createFileRevisionDataIterator(ChangeSet changeset)
    {
        List<FileRevisionData> revisions = new ArrayList<FileRevisionData>();
        for (Repo.Change change : changeset.getChanges())
        {
            revisions.add(new FileRevisionData(change.path, changeset.getId(), change.action));
        }
        return revisions.iterator();
    }
}
