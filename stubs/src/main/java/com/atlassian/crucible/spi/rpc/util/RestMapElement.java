// Stand-in for the host's RestMapElement.
package com.atlassian.crucible.spi.rpc.util;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mapItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestMapElement
{
    public String key;
    public String value;

    public RestMapElement()
    {
    }

    public RestMapElement(Map.Entry<String, String> entry)
    {
        this.key = entry.getKey();
        this.value = entry.getValue();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RestMapElement && String.valueOf(key).equals(String.valueOf(((RestMapElement) o).key))
                && String.valueOf(value).equals(String.valueOf(((RestMapElement) o).value));
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(key).hashCode() * 31 + String.valueOf(value).hashCode();
    }
}
