// Stand-in for the host's TxTemplate.
package com.atlassian.fisheye.spi;

import com.evbevex.crucible.model.Principal;
import standin.Caller;

public class TxTemplate
{
    /** the signed-in user, or null when anonymous */
    public Principal getEffectivePrincipal()
    {
        String name = Caller.get();
        return name == null ? null : new Principal(name);
    }
}
