// Stand-in for the host's PatchAnchorFailedException.
package com.atlassian.crucible.spi.services;

/** A refused request: answers 400 through the start's mapping of IllegalArgumentException. */
public class PatchAnchorFailedException extends IllegalArgumentException
{
    public PatchAnchorFailedException(String message)
    {
        super(message);
    }
}
