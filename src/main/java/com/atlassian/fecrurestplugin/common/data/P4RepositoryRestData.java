/*
 * Holds the Perforce settings of a repository, where every field is a wrapper type and null means
 * "not given". merge copies each given field of an update onto this object and merges the auth
 * block field by field. validateOnCreate requires host, port and path before running
 * validateOnUpdate, whose checks each apply only when the field is set. Failed checks throw
 * IllegalArgumentException with a formatted message. The fluent auth setter returns this so a
 * caller can build the object in a chain.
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
public class P4RepositoryRestData implements Serializable {

    /**
     * Upper bound used by validateOnUpdate, which accepts ports from 1 to 65535.
     */
    public static final int PORT_MAX = 65535;

    public String host;
    /**
     * Integer rather than int, so an absent port stays distinct from a given one; validateOnCreate
     * relies on this.
     */
    public Integer port;
    public String path;
    public BasicAuthenticationRestData auth;
    public Integer blockSize;
    public Integer filelogLimit;
    public String commandTimeout;
    public Double connectionsPerSecond;
    public String charset;
    public Boolean unicodeServer;
    public Boolean skipLabels;
    public Boolean caseSensitive;
    public Boolean disableMultiplePrint;
    public Long startRevision;
    public Boolean initialImport;

    /**
     * Replaces the auth block outright, unlike merge, which combines it field by field.
     */
    public P4RepositoryRestData auth(final BasicAuthenticationRestData auth) {
        this.auth = auth;
        return this;
    }

    @JsonIgnore
    public boolean isHostSet() {
        return host != null;
    }

    @JsonIgnore
    public boolean isPortSet() {
        return port != null;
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
    public boolean isFilelogLimitSet() {
        return filelogLimit != null;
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
    public boolean isUnicodeServerSet() {
        return unicodeServer != null;
    }

    @JsonIgnore
    public boolean isSkipLabelsSet() {
        return skipLabels != null;
    }

    @JsonIgnore
    public boolean isCaseSensitiveSet() {
        return caseSensitive != null;
    }

    @JsonIgnore
    public boolean isDisableMultiplePrintSet() {
        return disableMultiplePrint != null;
    }

    @JsonIgnore
    public boolean isStartRevisionSet() {
        return startRevision != null;
    }

    @JsonIgnore
    public boolean isInitialImportSet() {
        return initialImport != null;
    }

    /**
     * Boolean fields follow the same rule as the rest: a given false overwrites, and a null leaves
     * the value alone. No field can be set back to null through merge.
     */
    public void merge(final P4RepositoryRestData update) {
        if (update.isHostSet()) {
            this.host = update.host;
        }
        if (update.isPortSet()) {
            this.port = update.port;
        }
        if (update.isPathSet()) {
            this.path = update.path;
        }
        if (update.isAuthSet()) {
            // An empty block is made first so the nested merge has a target; a stored password
            // then survives an update that names only the user.
            if (!this.isAuthSet()) {
                this.auth = new BasicAuthenticationRestData();
            }
            this.auth.merge(update.auth);
        }
        if (update.isBlockSizeSet()) {
            this.blockSize = update.blockSize;
        }
        if (update.isFilelogLimitSet()) {
            this.filelogLimit = update.filelogLimit;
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
        if (update.isUnicodeServerSet()) {
            this.unicodeServer = update.unicodeServer;
        }
        if (update.isSkipLabelsSet()) {
            this.skipLabels = update.skipLabels;
        }
        if (update.isCaseSensitiveSet()) {
            this.caseSensitive = update.caseSensitive;
        }
        if (update.isDisableMultiplePrintSet()) {
            this.disableMultiplePrint = update.disableMultiplePrint;
        }
        if (update.isStartRevisionSet()) {
            this.startRevision = update.startRevision;
        }
        if (update.isInitialImportSet()) {
            this.initialImport = update.initialImport;
        }
    }

    public void validateOnCreate() {
        checkArgument(this.isHostSet(), "p4.host not set");
        checkArgument(this.isPortSet(), "p4.port not set");
        // All three required fields are checked before the range checks, so a create without a
        // host fails with the "not set" message even if other fields are also invalid.
        checkArgument(this.isPathSet(), "p4.path not set");
        validateOnUpdate();
    }

    public void validateOnUpdate() {
        checkArgument(!this.isHostSet() || isNotBlank(this.host), "p4.host can not be empty");
        // Example: ports 0 and 65536 fail, while 1 and 65535 pass. The isPortSet test
        // short-circuits before unboxing, so a null port is skipped here.
        checkArgument(!this.isPortSet() || (this.port > 0 && this.port <= PORT_MAX), "p4.port out of range: %s (max: %s)", this.port, PORT_MAX);
        checkArgument(!this.isPathSet() || isNotBlank(this.path), "p4.path can not be empty");
        checkArgument(!this.isBlockSizeSet() || this.blockSize > 0, "p4.blockSize must be positive: %s", this.blockSize);
        checkArgument(!this.isFilelogLimitSet() || this.filelogLimit > 0, "p4.filelogLimit must be positive: %s", this.filelogLimit);
        // Zero is allowed for connectionsPerSecond and startRevision, unlike blockSize and
        // filelogLimit, which must be at least 1.
        checkArgument(!this.isConnectionsPerSecondSet() || this.connectionsPerSecond >= 0, "p4.connectionsPerSecond can not be negative: %s", this.connectionsPerSecond);
        checkArgument(!this.isStartRevisionSet() || this.startRevision >= 0, "p4.startRevision can not be negative: %s", this.startRevision);
    }
}
