/*
 * A list of changesets as an XML root named changesets, with two flags the caller sets for whether
 * newer or older changesets exist beyond this list.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changesets")
@XmlAccessorType(XmlAccessType.FIELD)
public class SCMChangeSets
{
    public boolean newerExist;
    public boolean olderExist;
    public List<SCMChangeSet> changesets;

    public SCMChangeSets()
    {
    }

    public SCMChangeSets(boolean newerExist, boolean olderExist, List<SCMChangeSet> changesets)
    {
        this.newerExist = newerExist;
        this.olderExist = olderExist;
        this.changesets = changesets;
    }
}
