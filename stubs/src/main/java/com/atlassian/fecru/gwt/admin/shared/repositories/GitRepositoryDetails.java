// Stand-in for the host's GitRepositoryDetails.
package com.atlassian.fecru.gwt.admin.shared.repositories;

public class GitRepositoryDetails
{
    /** How git looks for renamed and copied files; renameOption is the value stored in the repository's settings. */
    public enum RenameDetection
    {
        NONE(0), RENAMES(1), COPIES(2);

        public final int renameOption;

        RenameDetection(int renameOption)
        {
            this.renameOption = renameOption;
        }

        /** null when no constant has that option. */
        public static RenameDetection fromInt(int renameOption)
        {
            for (RenameDetection detection : values())
            {
                if (detection.renameOption == renameOption)
                {
                    return detection;
                }
            }
            return null;
        }

        /** The constant of that name, ignoring case; null for any other text. */
        public static RenameDetection fromString(String name)
        {
            for (RenameDetection detection : values())
            {
                if (detection.name().equalsIgnoreCase(name))
                {
                    return detection;
                }
            }
            return null;
        }
    }
}
