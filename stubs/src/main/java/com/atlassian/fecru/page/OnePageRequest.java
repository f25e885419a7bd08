// Stand-in for the host's OnePageRequest.
package com.atlassian.fecru.page;

public class OnePageRequest extends PageRequest
{
    private OnePageRequest(int limit)
    {
        super(0, limit);
    }

    public static OnePageRequest create(int limit)
    {
        return new OnePageRequest(limit);
    }
}
