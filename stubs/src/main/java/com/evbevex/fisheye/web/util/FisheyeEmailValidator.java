// Stand-in for the host's FisheyeEmailValidator.
package com.evbevex.fisheye.web.util;

import java.util.regex.Pattern;

public class FisheyeEmailValidator
{
    /** local@domain: local part of atom characters and dots, domain of dot-separated labels with a top level of 2+ letters */
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    public boolean isValid(String email)
    {
        return email != null && EMAIL.matcher(email).matches();
    }
}
