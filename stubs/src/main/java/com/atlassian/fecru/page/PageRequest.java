// Stand-in for the host's PageRequest.
package com.atlassian.fecru.page;

public class PageRequest
{
    private final int start;
    private final int limit;

    protected PageRequest(int start, int limit)
    {
        if (start < 0)
        {
            throw new IllegalArgumentException("start must not be negative: " + start);
        }
        if (limit < 1)
        {
            throw new IllegalArgumentException("limit must be at least 1: " + limit);
        }
        this.start = start;
        this.limit = limit;
    }

    public static PageRequest create(int start, int limit)
    {
        return new PageRequest(start, limit);
    }

    public int getStart()
    {
        return start;
    }

    public int getLimit()
    {
        return limit;
    }
}
