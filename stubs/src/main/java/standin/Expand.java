// Stand-in's own: before an entity is written, expands the parts the query parameter "expand" names.
package standin;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class Expand implements ContainerResponseFilter
{
    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response)
    {
        String expand = request.getQueryParameters().getFirst("expand");
        if (expand != null && response.getEntity() != null)
        {
            for (String path : expand.split(","))
            {
                if (!path.trim().isEmpty())
                {
                    walk(response.getEntity(), path.trim().split("\\."), 0);
                }
            }
        }
        return response;
    }

    /** expands the part named by names[at] of target (of each element, for a collection), then goes on below it */
    private static void walk(Object target, String[] names, int at)
    {
        if (target == null || at == names.length)
        {
            return;
        }
        if (target instanceof Iterable || target instanceof Object[] || target instanceof Map)
        {
            Iterable<?> elements = target instanceof Map ? ((Map<?, ?>) target).values()
                : target instanceof Iterable ? (Iterable<?>) target : java.util.Arrays.asList((Object[]) target);
            for (Object element : elements)
            {
                walk(element, names, at);
            }
            return;
        }
        String name = names[at].replaceAll("\\[.*\\]$", "").trim();
        Object part = field(target, name);
        if (part == null)
        {
            return;
        }
        try
        {
            Method method = part.getClass().getMethod("expand");
            method.setAccessible(true);
            method.invoke(part);
        }
        catch (NoSuchMethodException e)
        {
            // not an expandable part: only what lies below it may be
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("expanding " + name, e);
        }
        walk(field(target, name), names, at + 1);
    }

    private static Object field(Object target, String name)
    {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
