// Stand-in's own: what Jersey is given besides the plugin's resources (paging, JSON mapping, errors).
package standin;

import com.atlassian.crucible.spi.services.AuthorizationException;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;

import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

final class Providers
{
    private Providers()
    {
    }

    static Object[] all()
    {
        return new Object[] {
            new Paging(), new Json(),
            new NotFound(), new BadArgument(), new NotPermitted(), new NotAuthorized(), new StateConflict(),
            new JsonParseExceptionMapper(), new JsonMappingExceptionMapper(),
        };
    }

    /** @Context PageRequest from the query parameters start (default 0) and limit (default 100) */
    static class Paging implements InjectableProvider<Context, Type>
    {
        @Override
        public ComponentScope getScope()
        {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable<PageRequest> getInjectable(ComponentContext ic, Context a, Type c)
        {
            if (c != PageRequest.class)
            {
                return null;
            }
            return new AbstractHttpContextInjectable<PageRequest>()
            {
                @Override
                public PageRequest getValue(HttpContext context)
                {
                    try
                    {
                        return PageRequest.create(number(context, "start", 0), number(context, "limit", 100));
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new WebApplicationException(Response.status(400).type(MediaType.TEXT_PLAIN_TYPE)
                            .entity(e.getMessage()).build());
                    }
                }
            };
        }

        private static int number(HttpContext context, String name, int otherwise)
        {
            String value = context.getUriInfo().getQueryParameters().getFirst(name);
            return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
        }
    }

    /** Jackson honouring its own annotations, then JAXB's; null fields left out */
    static class Json implements ContextResolver<ObjectMapper>
    {
        private final ObjectMapper mapper = new ObjectMapper();

        Json()
        {
            AnnotationIntrospector both = new AnnotationIntrospector.Pair(new JacksonAnnotationIntrospector(),
                new JaxbAnnotationIntrospector());
            mapper.setSerializationConfig(mapper.getSerializationConfig().withAnnotationIntrospector(both)
                .withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL));
            mapper.setDeserializationConfig(mapper.getDeserializationConfig().withAnnotationIntrospector(both));
        }

        @Override
        public ObjectMapper getContext(Class<?> type)
        {
            return mapper;
        }
    }

    /** a host exception to a status, its message in the body */
    static Response status(int status, Throwable e)
    {
        return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE)
            .entity(e.getMessage() == null ? "" : e.getMessage()).build();
    }

    static class NotFound implements ExceptionMapper<NotFoundException>
    {
        @Override
        public Response toResponse(NotFoundException e)
        {
            return status(404, e);
        }
    }

    static class BadArgument implements ExceptionMapper<IllegalArgumentException>
    {
        @Override
        public Response toResponse(IllegalArgumentException e)
        {
            return status(400, e);
        }
    }

    static class NotPermitted implements ExceptionMapper<NotPermittedException>
    {
        @Override
        public Response toResponse(NotPermittedException e)
        {
            return status(403, e);
        }
    }

    static class NotAuthorized implements ExceptionMapper<AuthorizationException>
    {
        @Override
        public Response toResponse(AuthorizationException e)
        {
            return status(403, e);
        }
    }

    static class StateConflict implements ExceptionMapper<RepositoryStateException>
    {
        @Override
        public Response toResponse(RepositoryStateException e)
        {
            return status(409, e);
        }
    }
}
