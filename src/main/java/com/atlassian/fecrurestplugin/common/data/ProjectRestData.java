package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A project as the admin REST API reads and writes it; a null field was not given.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class ProjectRestData
{
    public String key;
    public String name;
    public String defaultRepositoryName;
    public Boolean storeFileContentInReview;
    public String permissionSchemeName;
    public Boolean moderatorEnabled;
    public String defaultModerator;
    public Boolean allowReviewersToJoin;
    public Integer defaultDurationInWeekDays;
    public String defaultObjectives;
}
