// Stand-in for the host's Page.
package com.atlassian.fecru.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class Page<T>
{
    private final List<T> values;
    private final int start;
    private final int limit;
    private final boolean lastPage;

    public Page(List<T> values, int start, int limit, boolean lastPage)
    {
        this.values = Collections.unmodifiableList(new ArrayList<T>(values));
        this.start = start;
        this.limit = limit;
        this.lastPage = lastPage;
    }

    public List<T> getValues()
    {
        return values;
    }

    public int getStart()
    {
        return start;
    }

    public int getLimit()
    {
        return limit;
    }

    public int getSize()
    {
        return values.size();
    }

    public boolean isLastPage()
    {
        return lastPage;
    }

    public <R> Page<R> transform(Function<? super T, ? extends R> function)
    {
        List<R> result = new ArrayList<R>(values.size());
        for (T value : values)
        {
            result.add(function.apply(value));
        }
        return new Page<R>(result, start, limit, lastPage);
    }

    public static class Builder
    {
        private Builder()
        {
        }

        /** Cuts the requested page out of all the data, reading one item past it to know whether it is the last. */
        public static <T> Page<T> buildFromAllDataIterable(Iterable<T> all, PageRequest request)
        {
            List<T> values = new ArrayList<T>();
            Iterator<T> it = all.iterator();
            int index = 0;
            while (index < request.getStart() && it.hasNext())
            {
                it.next();
                index++;
            }
            while (values.size() < request.getLimit() && it.hasNext())
            {
                values.add(it.next());
            }
            return new Page<T>(values, request.getStart(), request.getLimit(), !it.hasNext());
        }
    }
}
