/*
 * Holds cvs-specific update settings as plain strings, bound field by field and tolerant of
 * unknown JSON properties, with no merge or validation logic.
 */
package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType (XmlAccessType.FIELD)
@JsonIgnoreProperties (ignoreUnknown = true)
public class CvsUpdatesRestData
{
    public String fullScanInterval;
    public String historyFile;
    public String stripPrefix;
}
