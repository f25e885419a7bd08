// Stand-in for the host's TxTemplate.
package com.atlassian.fisheye.spi;

import com.evbevex.crucible.model.Principal;
import standin.Caller;

public class TxTemplate
{
    /** the signed-in user; an anonymous caller's principal has no user name */
    public Principal getEffectivePrincipal()
    {
        String name = Caller.get();
        return new Principal(name);
    }
}
