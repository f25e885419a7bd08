package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user; a null field was not given. The password is only ever read, never answered.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class UserData
{
    public String name;
    public String displayName;
    public String email;
    public String password;
}
