// Stand-in for the host's EffectiveUserProvider.
package com.atlassian.fecru.user;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserManager;
import standin.Caller;

public class EffectiveUserProvider
{
    private final UserManager userManager;

    public EffectiveUserProvider(UserManager userManager)
    {
        this.userManager = userManager;
    }

    /** the signed-in user, or null when anonymous */
    public FecruUser getEffectiveUser()
    {
        String name = Caller.get();
        return name == null ? null : userManager.getUser(name);
    }

    public Principal getEffectivePrincipal()
    {
        String name = Caller.get();
        return new Principal(name);
    }

    public boolean isAdmin()
    {
        String name = Caller.get();
        return Caller.isActingAsAdmin() || (name != null && userManager.isAdmin(name));
    }

    /** the admin API token (setting standin.apiToken), null when none is set */
    public String getAdminApiToken()
    {
        String token = System.getProperty("standin.apiToken");
        return token == null || token.isEmpty() ? null : token;
    }

    /** the rest of the request is handled as an administrator's */
    public void actAsAdmin()
    {
        Caller.setActingAsAdmin(true);
    }
}
