/*
 * Gates REST resource methods on admin rights, asking the effective user provider on each call and
 * either running the method or replacing the response with a 401 error.
 */
package com.atlassian.fecrurestplugin.util;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.Response;

/**
 * Validates that the user is an admin
 */
public class AdminInterceptor implements ResourceInterceptor
{
    private final EffectiveUserProvider effectiveUserProvider;

    public AdminInterceptor(final EffectiveUserProvider effectiveUserProvider)
    {
        this.effectiveUserProvider = effectiveUserProvider;
    }

    @Override
    public void intercept(final MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException
    {
        // Checked per request, not cached, so the resource method runs only while the user is
        // currently an admin.
        if (effectiveUserProvider.isAdmin()) {
            invocation.invoke();
        } else {
            // The method is never invoked here, so this response is what the caller gets.
            invocation.getHttpContext().getResponse().setResponse(Response.status(Response.Status.UNAUTHORIZED)
                .entity(new ErrorBody("401", "You must be an administrator to access this resource."))
                .build());
        }
    }
}
