// Stand-in for the host's ReviewContentTooLargeException.
package com.atlassian.crucible.spi.services;

/** A refused request: answers 400 through the start's mapping of IllegalArgumentException. */
public class ReviewContentTooLargeException extends IllegalArgumentException
{
    public ReviewContentTooLargeException(String message)
    {
        super(message);
    }
}
