// Stand-in for the host's RepositoryDataFE.
package com.atlassian.fisheye.spi.data;

public class RepositoryDataFE
{
    public enum RepositoryState
    {
        RUNNING("Running"), STOPPED("Stopped"), UNKNOWN("Unknown");

        private final String description;

        RepositoryState(String description)
        {
            this.description = description;
        }

        /** The state a repository handle's state description names; UNKNOWN for any other text. */
        public static RepositoryState getState(String description)
        {
            for (RepositoryState state : values())
            {
                if (state.description.equals(description))
                {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }
}
