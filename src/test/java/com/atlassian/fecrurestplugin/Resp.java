/*
 * One HTTP answer as returned by Http.send: status, body text and the connection's header map.
 */
package com.atlassian.fecrurestplugin;

import java.util.List;
import java.util.Map;

/**
 * An answer of the stand-in.
 */
public final class Resp
{
    public final int status;
    public final String body;
    private final Map<String, List<String>> headers;

    Resp(int status, String body, Map<String, List<String>> headers)
    {
        this.status = status;
        this.body = body;
        this.headers = headers;
    }

    /** the header's first value, or null */
    public String header(String name)
    {
        // Names are compared ignoring case; the map from HttpURLConnection also holds a null key
        // for the status line, which equalsIgnoreCase rejects.
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty())
            {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Status and body together, e.g. 404 followed by the error JSON.
        return status + " " + body;
    }
}
