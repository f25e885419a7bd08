// Stand-in for the host's CustomFieldDefData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CustomFieldDefData
{
    private String name;
    private String label;
    private String type;

    public CustomFieldDefData()
    {
    }

    public CustomFieldDefData(String name, String label, String type)
    {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
