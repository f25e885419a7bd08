// Stand-in for the host's MethodInvocation.
package com.atlassian.plugins.rest.common.interceptor;

import com.sun.jersey.api.core.HttpContext;

import java.lang.reflect.InvocationTargetException;

public interface MethodInvocation
{
    HttpContext getHttpContext();

    void invoke() throws IllegalAccessException, InvocationTargetException;
}
