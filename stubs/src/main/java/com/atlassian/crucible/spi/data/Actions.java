// Stand-in for the host's Actions.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Actions
{
    public List<ActionData> actionData = new ArrayList<ActionData>();

    public Actions()
    {
    }

    public Actions(List<ActionData> actionData)
    {
        this.actionData = actionData;
    }
}
