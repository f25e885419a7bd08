/*
 * Holds the cvs settings of a repository, where null means "not given". merge applies the given
 * fields of an update. validateOnCreate requires dir and then runs the update checks. Those checks
 * only reject a dir that is set but blank, so a partial update may leave it out.
 */
package com.atlassian.fecrurestplugin.common.data;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CvsRepositoryRestData implements Serializable {

    public String dir;
    public String charset;

    @JsonIgnore
    public boolean isDirSet() {
        return dir != null;
    }

    @JsonIgnore
    public boolean isCharsetSet() {
        return charset != null;
    }

    public void merge(final CvsRepositoryRestData update) {
        if (update.isDirSet()) {
            this.dir = update.dir;
        }
        if (update.isCharsetSet()) {
            this.charset = update.charset;
        }
    }

    public void validateOnCreate() {
        checkArgument(this.isDirSet(), "cvs.dir not set");
        validateOnUpdate();
    }

    public void validateOnUpdate() {
        // Example: a null dir passes, a dir of only spaces fails with IllegalArgumentException,
        // and "/cvsroot" passes.
        checkArgument(!this.isDirSet() || isNotBlank(this.dir), "cvs.dir can not be empty");
    }
}
