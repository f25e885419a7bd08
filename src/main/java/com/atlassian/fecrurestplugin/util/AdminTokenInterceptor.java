/*
 * Resource interceptor that decides from the X-Api-Key header how a REST call runs. With no header
 * the call proceeds unchanged. A header equal to the admin API token from EffectiveUserProvider
 * makes it call actAsAdmin and then proceed. Any other value, including any header when no token
 * is configured, sets a 401 ErrorBody and the resource method is never invoked.
 */
package com.atlassian.fecrurestplugin.util;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.ws.rs.core.Response;

/**
 * Lets a request carrying the admin API token in X-Api-Key go on as an administrator; a wrong
 * token ends with 401. Without the header the next interceptor decides.
 */
public class AdminTokenInterceptor implements ResourceInterceptor
{
    static final String HEADER = "X-Api-Key";

    private final EffectiveUserProvider effectiveUserProvider;

    public AdminTokenInterceptor(final EffectiveUserProvider effectiveUserProvider)
    {
        this.effectiveUserProvider = effectiveUserProvider;
    }

    @Override
    public void intercept(final MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException
    {
        String given = invocation.getHttpContext().getRequest().getHeaderValue(HEADER);
        if (given == null)
        {
            invocation.invoke();
            return;
        }
        String token = effectiveUserProvider.getAdminApiToken();
        // Compares the UTF-8 bytes of both strings; with no configured token every header, even an
        // empty one, is rejected.
        if (token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8)))
        {
            // Comes before invoke so the resource method already runs as admin.
            effectiveUserProvider.actAsAdmin();
            invocation.invoke();
        }
        else
        {
            invocation.getHttpContext().getResponse().setResponse(Response.status(Response.Status.UNAUTHORIZED)
                .entity(new ErrorBody("401", "Invalid API token."))
                .build());
        }
    }
}
