/*
 * Wraps a single name for JSON/XML binding; the create factory fills it in one step, and the empty
 * constructor lets the binding framework build it.
 */
package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A bare name, as request or response body.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class NameData
{
    public String name;

    public NameData()
    {
    }

    public static NameData create(final String name)
    {
        final NameData data = new NameData();
        data.name = name;
        return data;
    }
}
