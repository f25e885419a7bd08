/*
 * Holds repository settings exchanged over REST, with one optional sub-object per version control
 * type, and checks and merges them. Each field may be null, meaning "not supplied", which the
 * is...Set methods test. The is<Type> methods instead compare the trimmed type text without regard
 * to case, so they need type to be non-null. merge first refuses a changed name or type, then
 * copies only the supplied values of an update onto an existing record. validateOnCreate fills in
 * the display name and then requires type, name and the matching sub-object, while
 * validateOnUpdate checks only the values present; both reject a sub-object that does not match
 * the type.
 */
package com.atlassian.fecrurestplugin.common.data;

import static com.google.common.base.Preconditions.checkArgument;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import static org.apache.commons.lang.StringUtils.isBlank;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryRestData implements Serializable {

    /**
     * Upper limits applied by validate: a 101-character name fails with "name too long: 101 (max:
     * 100)". NAME_MAX_LENGTH also bounds displayName.
     */
    public static final int NAME_MAX_LENGTH = 100;
    public static final int DESCRIPTION_MAX_LENGTH = 100;

    //valid values of type field
    public static final String TYPE_CVS = "cvs";
    public static final String TYPE_SVN = "svn";
    public static final String TYPE_GIT = "git";
    public static final String TYPE_HG = "hg";
    public static final String TYPE_P4 = "p4";
    public static final String[] TYPES = new String[]{
            TYPE_CVS, TYPE_SVN, TYPE_GIT, TYPE_HG, TYPE_P4
    };

    /**
     * Matched against the TYPE_ constants after trimming and ignoring case, so " Git " selects
     * git.
     */
    public String type;
    public String name;
    public String displayName;
    public String description;
    public Boolean storeDiff;
    public Boolean enabled;
    public CvsRepositoryRestData cvs;
    public SvnRepositoryRestData svn;
    public GitRepositoryRestData git;
    public HgRepositoryRestData hg;
    public P4RepositoryRestData p4;

    @JsonIgnore
    public boolean isTypeSet() {
        return type != null;
    }

    @JsonIgnore
    public boolean isNameSet() {
        return name != null;
    }

    @JsonIgnore
    public boolean isDisplayNameSet() {
        return displayName != null;
    }

    @JsonIgnore
    public boolean isDescriptionSet() {
        return description != null;
    }

    @JsonIgnore
    public boolean isStoreDiffSet() {
        return storeDiff != null;
    }

    @JsonIgnore
    public boolean isEnabledSet() {
        return enabled != null;
    }

    @JsonIgnore
    public boolean isCvsSet() {
        return cvs != null;
    }

    @JsonIgnore
    public boolean isSvnSet() {
        return svn != null;
    }

    @JsonIgnore
    public boolean isGitSet() {
        return git != null;
    }

    @JsonIgnore
    public boolean isHgSet() {
        return hg != null;
    }

    @JsonIgnore
    public boolean isP4Set() {
        return p4 != null;
    }

    /**
     * Throws NullPointerException when type is null, as do the other four type checks, so callers
     * must first know that type is set.
     */
    @JsonIgnore
    public boolean isCvs() {
        return TYPE_CVS.equalsIgnoreCase(type.trim());
    }

    @JsonIgnore
    public boolean isGit() {
        return TYPE_GIT.equalsIgnoreCase(type.trim());
    }

    @JsonIgnore
    public boolean isP4() {
        return TYPE_P4.equalsIgnoreCase(type.trim());
    }

    @JsonIgnore
    public boolean isSvn() {
        return TYPE_SVN.equalsIgnoreCase(type.trim());
    }

    @JsonIgnore
    public boolean isHg() {
        return TYPE_HG.equalsIgnoreCase(type.trim());
    }

    /**
     * Clears credentials only in the auth block of the sub-object that matches the type. There is
     * no cvs branch, and a sub-object of another type is left untouched. Requires a non-null type.
     */
    public void removeCredentials() {
        if (isSvn() && isSvnSet() && svn.isAuthSet()) {
            svn.auth.removeCredentials();
        }

        if (isP4() && isP4Set() && p4.isAuthSet()) {
            p4.auth.removeCredentials();
        }

        if (isGit() && isGitSet() && git.isAuthSet()) {
            git.auth.removeCredentials();
        }

        if (isHg() && isHgSet() && hg.isAuthSet()) {
            hg.auth.removeCredentials();
        }
    }

    /**
     * Merges "update" object into current object being the basis.
     * Only fields visible in "update" object (not null) are replaced.
     *
     * @param update object with updated properties to replace
     */
    public void merge(final RepositoryRestData update) {
        // Runs before any field is copied, so a rejected update leaves this object unchanged.
        validateExistingAndUpdate(this, update);
        if (update.isTypeSet()) {
            this.type = update.type;
        }
        if (update.isNameSet()) {
            this.name = update.name;
        }
        if (update.isDisplayNameSet()) {
            this.displayName = update.displayName;
        }
        if (update.isDescriptionSet()) {
            this.description = update.description;
        }
        if (update.isStoreDiffSet()) {
            this.storeDiff = update.storeDiff;
        }
        if (update.isEnabledSet()) {
            this.enabled = update.enabled;
        }
        // A missing nested object is first created empty, so the nested merge copies the update's
        // supplied values into it instead of sharing the update's own object.
        if (update.isCvsSet()) {
            if (!this.isCvsSet()) {
                this.cvs = new CvsRepositoryRestData();
            }
            this.cvs.merge(update.cvs);
        }
        if (update.isSvnSet()) {
            if (!this.isSvnSet()) {
                this.svn = new SvnRepositoryRestData();
            }
            this.svn.merge(update.svn);
        }
        if (update.isGitSet()) {
            if (!this.isGitSet()) {
                this.git = new GitRepositoryRestData();
            }
            this.git.merge(update.git);
        }
        if (update.isHgSet()) {
            if (!this.isHgSet()) {
                this.hg = new HgRepositoryRestData();
            }
            this.hg.merge(update.hg);
        }
        if (update.isP4Set()) {
            if (!this.isP4Set()) {
                this.p4 = new P4RepositoryRestData();
            }
            this.p4.merge(update.p4);
        }
    }

    public void validateOnCreate() {
        // Runs before validate so that a display name copied from name is checked by the same
        // rules.
        resolveDisplayName();
        validate();
        checkArgument(this.isTypeSet(), "type not set");
        checkArgument(this.isNameSet(), "name not set");
        // Each check reads "if this is the type, its sub-object must be present"; type "svn" with
        // svn null fails with "svn not set". The type is set by this point, so validate has
        // already rejected sub-objects of other types, and at most one sub-object can be set when
        // the chain below runs.
        checkArgument(!this.isCvs() || this.isCvsSet(), "cvs not set");
        checkArgument(!this.isSvn() || this.isSvnSet(), "svn not set");
        checkArgument(!this.isGit() || this.isGitSet(), "git not set");
        checkArgument(!this.isHg() || this.isHgSet(), "hg not set");
        checkArgument(!this.isP4() || this.isP4Set(), "p4 not set");
        // Only the first set sub-object, in this order, gets its own validation.
        if (this.isCvsSet()) {
            this.cvs.validateOnCreate();
        } else if (this.isSvnSet()) {
            this.svn.validateOnCreate();
        } else if (this.isGitSet()) {
            this.git.validateOnCreate();
        } else if (this.isHgSet()) {
            this.hg.validateOnCreate();
        } else if (this.isP4Set()) {
            this.p4.validateOnCreate();
        }
    }

    public void validateOnUpdate() {
        //name can be empty
        //descriptionName can be empty
        validate();
        // An update may omit type, in which case validate skips the type and sub-object match; the
        // chain then validates only the first sub-object present.
        if (this.isCvsSet()) {
            this.cvs.validateOnUpdate();
        } else if (this.isSvnSet()) {
            this.svn.validateOnUpdate();
        } else if (this.isGitSet()) {
            this.git.validateOnUpdate();
        } else if (this.isHgSet()) {
            this.hg.validateOnUpdate();
        } else if (this.isP4Set()) {
            this.p4.validateOnUpdate();
        }
    }

    private void resolveDisplayName() {
        // isBlank treats null, empty and whitespace-only text as blank, so a display name of "  "
        // is replaced by name.
        if (isBlank(this.displayName)) {
            this.displayName = this.name;
        }
    }

    private void validate() {
        if (this.isNameSet()) {
            // Only supplied values are checked, so an update without a name passes these rules.
            checkArgument(!this.name.startsWith("."), "name can not start with '.' (dot)");
            checkArgument(this.name.length() <= NAME_MAX_LENGTH, "name too long: %s (max: %s)", this.name.length(), NAME_MAX_LENGTH);
        }
        if (this.isDisplayNameSet()) {
            checkArgument(!this.displayName.startsWith("."), "display name can not start with '.' (dot)");
            checkArgument(this.displayName.length() <= NAME_MAX_LENGTH, "display name too long: %s (max: %s)", this.displayName.length(), NAME_MAX_LENGTH);
        }
        if (isTypeSet()) {
            checkArgument(!this.isCvsSet() || this.isCvs(), "cvs properties set for repository of type: %s", this.type);
            checkArgument(!this.isSvnSet() || this.isSvn(), "svn properties set for repository of type: %s", this.type);
            checkArgument(!this.isGitSet() || this.isGit(), "git properties set for repository of type: %s", this.type);
            checkArgument(!this.isHgSet() || this.isHg(), "hg properties set for repository of type: %s", this.type);
            checkArgument(!this.isP4Set() || this.isP4(), "p4 properties set for repository of type: %s", this.type);
        }
        if (isDescriptionSet()) {
            checkArgument(this.description.length() <= DESCRIPTION_MAX_LENGTH, "description too long: %s (max: %s)",
                    this.description.length(), DESCRIPTION_MAX_LENGTH);
        }

    }

    private static void validateExistingAndUpdate(final RepositoryRestData existing,
                                                  final RepositoryRestData update) {
        // Uses exact, case-sensitive equals, unlike is<Type>: an existing type "git" and an update
        // type "GIT" are refused even though both select git. checkArgument throws
        // IllegalArgumentException with the %s placeholders filled in.
        checkArgument(!update.isNameSet() || update.name.equals(existing.name), "Not allowed to change repository name from: %s to %s", existing.name, update.name);
        checkArgument(!update.isTypeSet() || update.type.equals(existing.type), "Not allowed to change repository type from: %s to %s", existing.type, update.type);
    }
}
