// Stand-in for the host's LicensePolicyException.
package com.evbevex.fisheye;

public class LicensePolicyException extends Exception
{
    public LicensePolicyException(String message)
    {
        super(message);
    }
}
