/*
 * Carries a name and its list of global permission types as a serializable JAXB object bound
 * directly through its public fields. The no-argument constructor lets the binder create instances
 * when reading a body, and the other constructor stores the given list reference without copying
 * it.
 */
package com.atlassian.fecrurestplugin.common.data;

import com.atlassian.fisheye.user.permissions.GlobalPermissionType;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class GlobalPermissionRestData implements Serializable
{
    public String name;
    public List<GlobalPermissionType> permissions;

    public GlobalPermissionRestData()
    {
    }

    public GlobalPermissionRestData(final String name, final List<GlobalPermissionType> permissions)
    {
        this.name = name;
        this.permissions = permissions;
    }
}
