/*
 * Test HTTP client for StandIn. Each Http carries optional Basic credentials, and every request
 * goes through send to the loopback address on the port from port(), which starts StandIn once per
 * JVM on first use with user admin, the test-seed.json resource if present and the API_TOKEN
 * system property. Answers come back as Resp with status, UTF-8 body and headers; I/O failures
 * become IllegalStateException naming the method and path.
 */
package com.atlassian.fecrurestplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.StandIn;

/**
 * A caller of the stand-in, which is started in this JVM on a free port on first use.
 */
public final class Http
{
    /**
     * Set as the standin.apiToken system property before StandIn starts, so tests can present the
     * same value.
     */
    public static final String API_TOKEN = "test-api-token";

    /**
     * 0 until StandIn has started; read and written only inside the synchronized port().
     */
    private static int port;

    private final String authorization;

    private Http(String user, String password)
    {
        // Anonymous callers send no Authorization header; others send user:password Base64-encoded
        // as Basic auth, e.g. admin:admin from admin().
        authorization = user == null ? null
            : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static Http admin()
    {
        return as("admin", "admin");
    }

    public static Http anonymous()
    {
        return new Http(null, null);
    }

    public static Http as(String user, String password)
    {
        return new Http(user, password);
    }

    /**
     * Synchronized so concurrent first calls start StandIn only once; if start throws, port stays
     * 0 and the next call tries again.
     */
    private static synchronized int port()
    {
        if (port == 0)
        {
            try
            {
                URL seed = Http.class.getResource("/test-seed.json");
                // Set before start, so the value is in place while StandIn starts.
                System.setProperty("standin.apiToken", API_TOKEN);
                // Port 0 is passed and the returned port kept. A missing seed resource passes
                // null; a resource inside a jar makes new File throw, which ends as
                // IllegalStateException.
                port = StandIn.start(0, seed == null ? null : new File(seed.toURI()), "admin", "admin");
            }
            catch (Exception e)
            {
                throw new IllegalStateException("stand-in did not start", e);
            }
        }
        return port;
    }

    public Resp get(String path)
    {
        return send("GET", path, null, null, "Accept", "application/json");
    }

    public Resp post(String path, String json)
    {
        return send("POST", path, "application/json", json, "Accept", "application/json");
    }

    public Resp put(String path, String json)
    {
        return send("PUT", path, "application/json", json, "Accept", "application/json");
    }

    public Resp delete(String path)
    {
        return send("DELETE", path, null, null, "Accept", "application/json");
    }

    /**
     * headerNameValuePairs alternates names and values and a trailing odd name is ignored; get,
     * post, put and delete pass Accept: application/json this way.
     */
    public Resp send(String method, String path, String contentType, String body, String... headerNameValuePairs)
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
            c.setRequestMethod(method);
            // Redirects are not followed, so tests see the 3xx status and its headers.
            c.setInstanceFollowRedirects(false);
            if (authorization != null)
            {
                c.setRequestProperty("Authorization", authorization);
            }
            for (int i = 0; i + 1 < headerNameValuePairs.length; i += 2)
            {
                c.setRequestProperty(headerNameValuePairs[i], headerNameValuePairs[i + 1]);
            }
            // Content-Type and output are set only when there is a body; a body with a null
            // contentType is sent without setting one.
            if (body != null)
            {
                if (contentType != null)
                {
                    c.setRequestProperty("Content-Type", contentType);
                }
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so error bodies come from getErrorStream,
            // which can be null; read turns null into an empty string.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            return new Resp(status, read(in), c.getHeaderFields());
        }
        catch (IOException e)
        {
            throw new IllegalStateException(method + " " + path, e);
        }
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null)
        {
            return "";
        }
        try (InputStream stream = in)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so > 0
            // ends the loop only at the end.
            for (int n; (n = stream.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8 whatever charset the response names.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
