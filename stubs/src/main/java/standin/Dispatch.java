// Stand-in's own: runs the @InterceptorChain around each resource method and refuses anonymous calls to methods not allowing them.
package standin;

import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Dispatch implements ResourceMethodDispatchAdapter
{
    private final Beans beans;

    public Dispatch(Beans beans)
    {
        this.beans = beans;
    }

    @Override
    public ResourceMethodDispatchProvider adapt(final ResourceMethodDispatchProvider provider)
    {
        return new ResourceMethodDispatchProvider()
        {
            @Override
            public RequestDispatcher create(AbstractResourceMethod method)
            {
                RequestDispatcher dispatcher = provider.create(method);
                return dispatcher == null ? null : new Intercepted(method, dispatcher);
            }
        };
    }

    private class Intercepted implements RequestDispatcher
    {
        private final RequestDispatcher dispatcher;
        private final Class<? extends ResourceInterceptor>[] chain;
        private final boolean anonymousAllowed;

        Intercepted(AbstractResourceMethod arm, RequestDispatcher dispatcher)
        {
            this.dispatcher = dispatcher;
            Method method = arm.getMethod();
            Class<?> resource = arm.getDeclaringResource().getResourceClass();
            InterceptorChain chain = method.getAnnotation(InterceptorChain.class);
            if (chain == null)
            {
                chain = resource.getAnnotation(InterceptorChain.class);
            }
            this.chain = chain == null ? null : chain.value();
            this.anonymousAllowed = method.isAnnotationPresent(AnonymousAllowed.class)
                || resource.isAnnotationPresent(AnonymousAllowed.class);
        }

        @Override
        public void dispatch(final Object resource, final HttpContext context)
        {
            final List<ResourceInterceptor> interceptors = new ArrayList<ResourceInterceptor>();
            if (chain != null)
            {
                for (Class<? extends ResourceInterceptor> type : chain)
                {
                    interceptors.add(beans.get(type));
                }
            }
            MethodInvocation invocation = new MethodInvocation()
            {
                private int next;

                @Override
                public HttpContext getHttpContext()
                {
                    return context;
                }

                @Override
                public void invoke() throws IllegalAccessException, InvocationTargetException
                {
                    if (next < interceptors.size())
                    {
                        interceptors.get(next++).intercept(this);
                    }
                    else if (!anonymousAllowed && Caller.get() == null)
                    {
                        context.getResponse().setResponse(Response.status(Response.Status.UNAUTHORIZED)
                            .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"stand-in\"")
                            .type(MediaType.TEXT_PLAIN_TYPE)
                            .entity("Authentication required.")
                            .build());
                    }
                    else
                    {
                        dispatcher.dispatch(resource, context);
                    }
                }
            };
            try
            {
                invocation.invoke();
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
