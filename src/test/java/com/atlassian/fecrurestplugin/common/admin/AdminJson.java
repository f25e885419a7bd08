package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/** Reads the JSON answers of the admin tests. */
final class AdminJson
{
    private AdminJson()
    {
    }

    static JsonNode json(Resp resp)
    {
        try
        {
            return new ObjectMapper().readTree(resp.body);
        }
        catch (IOException e)
        {
            throw new AssertionError("not JSON (" + resp.status + "): " + resp.body);
        }
    }

    /** DELETE with a JSON body, as admin */
    static Resp deleteWith(String path, String json)
    {
        return Http.admin().send("DELETE", path, "application/json", json);
    }

    /** the given field of each entry of a page's values, or the entries themselves when field is null */
    static List<String> values(Resp resp, String field)
    {
        List<String> result = new ArrayList<String>();
        for (JsonNode value : json(resp).get("values"))
        {
            result.add(field == null ? value.getTextValue() : value.get(field).getTextValue());
        }
        return result;
    }
}
