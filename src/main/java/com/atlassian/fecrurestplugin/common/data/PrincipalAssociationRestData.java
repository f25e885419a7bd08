package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An action granted in a permission scheme, with the user, group or review role it is granted to
 * (no name for logged-in and anonymous users).
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class PrincipalAssociationRestData
{
    public String name;
    public String action;
}
