// Stand-in for the host's FileDataImpl.
package com.atlassian.crucible.spi.rpc;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * One uploaded file. The upload library is not on the stand-in's class path, so the uploaded part
 * (the library's FileItem) is read through its public methods by name.
 */
public class FileDataImpl
{
    private final Object item;
    private final String name;
    private final byte[] content;
    private final String charset;

    public FileDataImpl(Object item, String charset, String comments)
    {
        this.item = item;
        this.name = (String) call("getName");
        this.content = (byte[]) call("get");
        this.charset = charset;
    }

    private Object call(String method)
    {
        try
        {
            Method m = item.getClass().getMethod(method);
            return m.invoke(item);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read the uploaded file: " + e, e);
        }
    }

    public String getName()
    {
        return name;
    }

    public String getContentAsString()
    {
        try
        {
            return charset == null ? new String(content, StandardCharsets.UTF_8) : new String(content, charset);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Unknown charset: " + charset);
        }
    }

    public void close()
    {
        call("delete");
    }
}
