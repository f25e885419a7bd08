package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A group and its admin flag; a null field was not given.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class GroupData
{
    public String name;
    public Boolean admin;

    @JsonIgnore
    public boolean isNameSet()
    {
        return name != null;
    }

    @JsonIgnore
    public boolean isAdminSet()
    {
        return admin != null;
    }
}
