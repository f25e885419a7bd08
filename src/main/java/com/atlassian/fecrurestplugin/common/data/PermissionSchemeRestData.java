package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A permission scheme, known by its name.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class PermissionSchemeRestData
{
    public String name;
}
