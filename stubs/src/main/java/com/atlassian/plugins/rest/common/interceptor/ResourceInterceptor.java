// Stand-in for the host's ResourceInterceptor.
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.reflect.InvocationTargetException;

public interface ResourceInterceptor
{
    void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException;
}
