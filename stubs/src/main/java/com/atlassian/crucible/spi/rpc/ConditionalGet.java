// Stand-in for the host's ConditionalGet.
package com.atlassian.crucible.spi.rpc;

import java.util.Date;

public abstract class ConditionalGet<T>
{
    public abstract T doGet() throws Exception;

    /** When the answer last changed, or null when not known. */
    public Date getLastModified()
    {
        return null;
    }

    /** A tag of the answer's current form, or null when there is none. */
    public String getETag()
    {
        return null;
    }
}
