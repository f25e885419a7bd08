/*
 * Serialized as an XML root named error with code and message elements; the code is a short label
 * set by the thrower, such as 401, BadRequest or Conflict in these files.
 */
package com.atlassian.fecrurestplugin.util;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error answer: a code and a message.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorBody
{
    @XmlElement
    public String code;
    @XmlElement
    public String message;

    public ErrorBody()
    {
    }

    public ErrorBody(String code, String message)
    {
        this.code = code;
        this.message = message;
    }
}
