// Stand-in for the host's TabularQueryResultData.
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabularQueryResultData implements Iterable<List<Object>>
{
    public enum SearchResultColumnType
    {
        STRING, DATE, STRING_LIST, MAP_LIST
    }

    private final List<String> names;
    private final List<SearchResultColumnType> columnTypes;
    private final List<List<Object>> rows = new ArrayList<List<Object>>();

    public TabularQueryResultData(List<String> names, List<SearchResultColumnType> columnTypes)
    {
        this.names = names;
        this.columnTypes = columnTypes;
    }

    public void addRow(List<Object> row)
    {
        rows.add(row);
    }

    public List<String> getNames()
    {
        return names;
    }

    public List<SearchResultColumnType> getColumnTypes()
    {
        return columnTypes;
    }

    public Iterator<List<Object>> iterator()
    {
        return rows.iterator();
    }
}
