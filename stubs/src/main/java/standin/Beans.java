// Stand-in's own: the one Spring bean factory holding the services, and Jersey's way to it.
package standin;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class Beans implements IoCComponentProviderFactory
{
    private final DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
    private final Set<Class<?>> registered = new HashSet<Class<?>>();
    /** services with @Autowired setters or fields: built before the others, so a cycle through them resolves */
    private final Set<Class<?>> wiredLater = new LinkedHashSet<Class<?>>();
    private final List<String> packages;

    /** packages: the plugin's resource packages, whose classes the factory builds for Jersey */
    public Beans(List<String> packages)
    {
        this.packages = packages;
        AutowiredAnnotationBeanPostProcessor autowired = new AutowiredAnnotationBeanPostProcessor();
        autowired.setBeanFactory(factory);
        factory.addBeanPostProcessor(autowired);
    }

    /** the one instance of a service (or interceptor), built on first demand */
    public synchronized <T> T get(Class<T> type)
    {
        register(type);
        buildWiredLater();
        return factory.getBean(type);
    }

    /** a new instance (a resource), its dependencies being the shared services */
    public synchronized <T> T create(Class<T> type)
    {
        registerDependencies(type);
        buildWiredLater();
        return type.cast(factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    private void register(Class<?> type)
    {
        if (!registered.add(type))
        {
            return;
        }
        RootBeanDefinition definition = new RootBeanDefinition(type);
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
        factory.registerBeanDefinition(type.getName(), definition);
        registerDependencies(type);
    }

    /** registers, recursively, each concrete class the constructors and @Autowired members ask for */
    private void registerDependencies(Class<?> type)
    {
        for (Constructor<?> constructor : type.getConstructors())
        {
            registerAll(constructor.getParameterTypes());
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Method method : c.getDeclaredMethods())
            {
                if (method.isAnnotationPresent(Autowired.class))
                {
                    wiredLater.add(type);
                    registerAll(method.getParameterTypes());
                }
            }
            for (Field field : c.getDeclaredFields())
            {
                if (field.isAnnotationPresent(Autowired.class))
                {
                    wiredLater.add(type);
                    registerAll(field.getType());
                }
            }
        }
    }

    private void buildWiredLater()
    {
        for (Class<?> type : new ArrayList<Class<?>>(wiredLater))
        {
            if (registered.contains(type))
            {
                factory.getBean(type);
            }
        }
    }

    private void registerAll(Class<?>... types)
    {
        for (Class<?> type : types)
        {
            if (!type.isPrimitive() && !type.isArray() && !type.isInterface() && !type.isEnum()
                && !Modifier.isAbstract(type.getModifiers()) && !type.getName().startsWith("java"))
            {
                register(type);
            }
        }
    }

    private boolean isPlugin(Class<?> c)
    {
        for (String p : packages)
        {
            if (c.getName().startsWith(p + "."))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public IoCComponentProvider getComponentProvider(Class<?> c)
    {
        return getComponentProvider(null, c);
    }

    @Override
    public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c)
    {
        if (!isPlugin(c) || c.isInterface() || Modifier.isAbstract(c.getModifiers()))
        {
            return null;
        }
        return new IoCInstantiatedComponentProvider()
        {
            @Override
            public Object getInstance()
            {
                return create(c);
            }

            @Override
            public Object getInjectableInstance(Object o)
            {
                return o;
            }
        };
    }
}
