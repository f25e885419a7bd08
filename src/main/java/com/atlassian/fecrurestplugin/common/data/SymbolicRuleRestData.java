package com.atlassian.fecrurestplugin.common.data;

import static com.google.common.base.Preconditions.checkArgument;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A trunk, branch or tag rule of an svn repository: paths matching regex get the logical name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SymbolicRuleRestData implements Serializable {

    public String regex;
    public String name;

    public void validate() {
        checkArgument(this.regex != null, "symbolic rule regex not set");
        checkArgument(this.name != null, "symbolic rule name not set");
    }
}
