// Stand-in for the host's FishEyeURLEncoder.
package com.evbevex.fisheye.web.util;

import java.nio.charset.StandardCharsets;

public final class FishEyeURLEncoder
{
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    private FishEyeURLEncoder()
    {
    }

    /** Percent-encodes (UTF-8) every character but the unreserved ones of RFC 3986, so the result is one path segment. */
    public static String uriEncode(String text)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xff);
            if (UNRESERVED.indexOf(c) >= 0)
            {
                sb.append(c);
            }
            else
            {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
