/*
 * Holds the hg settings of a repository, where null fields count as not given. merge applies the
 * given fields of an update and merges the auth block field by field. validateOnCreate requires
 * location before running validateOnUpdate, which checks only the fields that are set and throws
 * IllegalArgumentException on failure.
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
public class HgRepositoryRestData implements Serializable {

    public String location;
    public KeyAuthenticationRestData auth;
    public Integer blockSize;
    public String commandTimeout;

    @JsonIgnore
    public boolean isLocationSet() {
        return location != null;
    }

    @JsonIgnore
    public boolean isAuthSet() {
        return auth != null;
    }

    @JsonIgnore
    public boolean isBlockSizeSet() {
        return blockSize != null;
    }

    @JsonIgnore
    public boolean isCommandTimeoutSet() {
        return commandTimeout != null;
    }

    public void merge(final HgRepositoryRestData update) {
        if (update.isLocationSet()) {
            this.location = update.location;
        }
        if (update.isAuthSet()) {
            // Without this empty block the nested merge would have no target; with it, an update
            // carrying only a password leaves the stored authType as it was.
            if (!this.isAuthSet()) {
                this.auth = new KeyAuthenticationRestData();
            }
            this.auth.merge(update.auth);
        }
        if (update.isBlockSizeSet()) {
            this.blockSize = update.blockSize;
        }
        if (update.isCommandTimeoutSet()) {
            this.commandTimeout = update.commandTimeout;
        }
    }

    public void validateOnCreate() {
        checkArgument(this.isLocationSet(), "hg.location not set");
        validateOnUpdate();
    }

    public void validateOnUpdate() {
        // Rejects a location only if it is set but blank; an unset location passes, which lets a
        // partial update skip it.
        checkArgument(!this.isLocationSet() || isNotBlank(this.location), "hg.location can not be empty");
        checkArgument(!this.isBlockSizeSet() || this.blockSize > 0, "hg.blockSize must be positive: %s", this.blockSize);
        if (this.isAuthSet()) {
            this.auth.validate();
        }
    }
}
