/*
 * Holds the svn settings of a repository, where null means "not given", including three lists of
 * symbolic rules for trunks, branches and tags. merge copies each given field of an update onto
 * this object, merging the auth block field by field but taking each given rule list as a whole.
 * validateOnCreate requires url and then runs validateOnUpdate. validateOnUpdate checks only set
 * fields and also validates every rule in each set list. Failed checks throw
 * IllegalArgumentException.
 */
package com.atlassian.fecrurestplugin.common.data;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SvnRepositoryRestData implements Serializable {

    public String url;
    public String path;
    public BasicAuthenticationRestData auth;
    public Integer blockSize;
    public String commandTimeout;
    public Double connectionsPerSecond;
    public String charset;
    public String accessCode;
    public Long startRevision;
    /**
     * Kept as free text; validateOnUpdate does not check it.
     */
    public String initialImport;
    public Boolean followBase;
    public Boolean usingBuiltinSymbolicRules;
    /**
     * A null list means "not given"; an empty list is given and, in merge, replaces the existing
     * rules with none.
     */
    public List<SymbolicRuleRestData> trunks;
    public List<SymbolicRuleRestData> branches;
    public List<SymbolicRuleRestData> tags;

    /**
     * Replaces the auth block outright, whereas merge combines it field by field.
     */
    public SvnRepositoryRestData auth(final BasicAuthenticationRestData auth) {
        this.auth = auth;
        return this;
    }

    @JsonIgnore
    public boolean isUrlSet() {
        return url != null;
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
    public boolean isConnectionsPerSecondSet() {
        return connectionsPerSecond != null;
    }

    @JsonIgnore
    public boolean isCharsetSet() {
        return charset != null;
    }

    @JsonIgnore
    public boolean isAccessCodeSet() {
        return accessCode != null;
    }

    @JsonIgnore
    public boolean isStartRevisionSet() {
        return startRevision != null;
    }

    @JsonIgnore
    public boolean isInitialImportSet() {
        return initialImport != null;
    }

    @JsonIgnore
    public boolean isFollowBaseSet() {
        return followBase != null;
    }

    @JsonIgnore
    public boolean isUsingBuiltinSymbolicRulesSet() {
        return usingBuiltinSymbolicRules != null;
    }

    @JsonIgnore
    public boolean isTrunksSet() {
        return trunks != null;
    }

    @JsonIgnore
    public boolean isBranchesSet() {
        return branches != null;
    }

    @JsonIgnore
    public boolean isTagsSet() {
        return tags != null;
    }

    /**
     * Rule lists given in the update replace the existing ones as a whole.
     */
    public void merge(final SvnRepositoryRestData update) {
        if (update.isUrlSet()) {
            this.url = update.url;
        }
        if (update.isPathSet()) {
            this.path = update.path;
        }
        if (update.isAuthSet()) {
            // An empty block is made first so the nested merge has a target; an update naming only
            // the password keeps the stored user name.
            if (!this.isAuthSet()) {
                this.auth = new BasicAuthenticationRestData();
            }
            this.auth.merge(update.auth);
        }
        if (update.isBlockSizeSet()) {
            this.blockSize = update.blockSize;
        }
        if (update.isCommandTimeoutSet()) {
            this.commandTimeout = update.commandTimeout;
        }
        if (update.isConnectionsPerSecondSet()) {
            this.connectionsPerSecond = update.connectionsPerSecond;
        }
        if (update.isCharsetSet()) {
            this.charset = update.charset;
        }
        if (update.isAccessCodeSet()) {
            this.accessCode = update.accessCode;
        }
        if (update.isStartRevisionSet()) {
            this.startRevision = update.startRevision;
        }
        if (update.isInitialImportSet()) {
            this.initialImport = update.initialImport;
        }
        if (update.isFollowBaseSet()) {
            this.followBase = update.followBase;
        }
        if (update.isUsingBuiltinSymbolicRulesSet()) {
            this.usingBuiltinSymbolicRules = update.usingBuiltinSymbolicRules;
        }
        if (update.isTrunksSet()) {
            // The update's list object itself is stored, not a copy, so later changes to that list
            // show up here.
            this.trunks = update.trunks;
        }
        if (update.isBranchesSet()) {
            this.branches = update.branches;
        }
        if (update.isTagsSet()) {
            this.tags = update.tags;
        }
    }

    public void validateOnCreate() {
        // Only url is required on create; path, auth and the rule lists may all be absent.
        checkArgument(this.isUrlSet(), "svn.url not set");
        validateOnUpdate();
    }

    public void validateOnUpdate() {
        // The isSet tests short-circuit before the unboxing comparisons in these checks, so unset
        // numbers are skipped. blockSize must be at least 1, while connectionsPerSecond and
        // startRevision may be 0.
        checkArgument(!this.isUrlSet() || isNotBlank(this.url), "svn.url can not be empty");
        checkArgument(!this.isBlockSizeSet() || this.blockSize > 0, "svn.blockSize must be positive: %s", this.blockSize);
        checkArgument(!this.isConnectionsPerSecondSet() || this.connectionsPerSecond >= 0, "svn.connectionsPerSecond can not be negative: %s", this.connectionsPerSecond);
        checkArgument(!this.isStartRevisionSet() || this.startRevision >= 0, "svn.startRevision can not be negative: %s", this.startRevision);
        // Rule lists are checked after the scalar fields, so a bad url is reported before a bad
        // rule.
        validateRules(this.trunks);
        validateRules(this.branches);
        validateRules(this.tags);
    }

    /**
     * A null list passes because it was not given, and an empty list passes too. A null entry
     * fails with its own message before validate is called, which would otherwise throw
     * NullPointerException.
     */
    private static void validateRules(final List<SymbolicRuleRestData> rules) {
        if (rules != null) {
            for (SymbolicRuleRestData rule : rules) {
                checkArgument(rule != null, "symbolic rule not set");
                rule.validate();
            }
        }
    }
}
