// Stand-in for the host's PagedResourceIterable.
package com.atlassian.fecru.page;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/** All items of a paged source, read one page at a time as the iteration goes on. */
public class PagedResourceIterable<T> implements Iterable<T>
{
    private static final int PAGE_SIZE = 100;

    private final Function<PageRequest, Page<T>> source;

    public PagedResourceIterable(Function<PageRequest, Page<T>> source)
    {
        this.source = source;
    }

    @Override
    public Iterator<T> iterator()
    {
        return new Iterator<T>()
        {
            private Page<T> page = source.apply(PageRequest.create(0, PAGE_SIZE));
            private int index;

            @Override
            public boolean hasNext()
            {
                while (index >= page.getSize())
                {
                    if (page.isLastPage() || page.getSize() == 0)
                    {
                        return false;
                    }
                    page = source.apply(PageRequest.create(page.getStart() + page.getSize(), PAGE_SIZE));
                    index = 0;
                }
                return true;
            }

            @Override
            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                return page.getValues().get(index++);
            }
        };
    }
}
