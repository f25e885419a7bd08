// Stand-in for the host's Transitions.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Transitions
{
    public List<ActionData> transitionData = new ArrayList<ActionData>();

    public Transitions()
    {
    }

    public Transitions(List<ActionData> transitionData)
    {
        this.transitionData = transitionData;
    }
}
