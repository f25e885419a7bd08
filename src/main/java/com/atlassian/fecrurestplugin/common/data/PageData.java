/*
 * Copies one page of results and its paging details into public fields for JSON/XML binding.
 * create reads each value from the given page and copies its values into a new list.
 */
package com.atlassian.fecrurestplugin.common.data;

import com.atlassian.fecru.page.Page;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of results with its paging details.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class PageData<T>
{
    public int start;
    public int limit;
    public int size;
    public boolean lastPage;
    public List<T> values;

    public PageData()
    {
    }

    public static <T> PageData<T> create(final Page<T> page)
    {
        final PageData<T> data = new PageData<T>();
        data.start = page.getStart();
        data.limit = page.getLimit();
        data.size = page.getSize();
        data.lastPage = page.isLastPage();
        // The new ArrayList keeps later changes to the page's list out of this data; a null values
        // list throws NullPointerException.
        data.values = new ArrayList<T>(page.getValues());
        return data;
    }
}
