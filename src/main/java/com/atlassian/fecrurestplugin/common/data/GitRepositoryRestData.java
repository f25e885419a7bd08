/*
 * Holds the git settings of a repository, where a null field means "not given". merge copies each
 * given field of an update onto this object and merges the auth block field by field.
 * validateOnCreate requires a location and then runs validateOnUpdate. validateOnUpdate checks
 * only fields that are set and hands the auth block to its own validate. Failed checks throw
 * IllegalArgumentException with the given message.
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
public class GitRepositoryRestData implements Serializable {

    public String location;
    public String path;
    public KeyAuthenticationRestData auth;
    public Integer blockSize;
    public String commandTimeout;
    public String renameDetection;

    @JsonIgnore
    public boolean isLocationSet() {
        return location != null;
    }

    @JsonIgnore
    public boolean isPathSet() {
        return path != null;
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

    @JsonIgnore
    public boolean isRenameDetectionSet() {
        return renameDetection != null;
    }

    public void merge(final GitRepositoryRestData update) {
        if (update.isLocationSet()) {
            this.location = update.location;
        }
        if (update.isPathSet()) {
            this.path = update.path;
        }
        if (update.isAuthSet()) {
            // Creates an empty auth block first so the nested merge has a target; an update
            // carrying only a password then keeps any existing authType.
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
        if (update.isRenameDetectionSet()) {
            this.renameDetection = update.renameDetection;
        }
    }

    public void validateOnCreate() {
        checkArgument(this.isLocationSet(), "git.location not set");
        validateOnUpdate();
    }

    public void validateOnUpdate() {
        checkArgument(!this.isLocationSet() || isNotBlank(this.location), "git.location can not be empty");
        // The isBlockSizeSet test short-circuits before the unboxing comparison, so a null
        // blockSize is skipped rather than throwing; 0 or -1 fails, and 1 passes.
        checkArgument(!this.isBlockSizeSet() || this.blockSize > 0, "git.blockSize must be positive: %s", this.blockSize);
        if (this.isAuthSet()) {
            this.auth.validate();
        }
    }
}
