// Stand-in for the host's ChangeSetContentTooLargeException.
package com.atlassian.crucible.spi.services;

/** A refused request: answers 400 through the start's mapping of IllegalArgumentException. */
public class ChangeSetContentTooLargeException extends IllegalArgumentException
{
    public ChangeSetContentTooLargeException(String message)
    {
        super(message);
    }
}
