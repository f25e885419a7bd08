// Stand-in for the host's ReviewerData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReviewerData extends UserData
{
    private boolean completed;

    public ReviewerData()
    {
    }

    public ReviewerData(String userName, String displayName, boolean completed)
    {
        super(userName, displayName, null, null);
        this.completed = completed;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }
}
