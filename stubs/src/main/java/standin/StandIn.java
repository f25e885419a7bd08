// Stand-in's own: the start; does for the plugin what the host does when it loads it, and serves it.
package standin;

import com.atlassian.crucible.spi.rpc.DatabaseConditionalGet;
import com.evbevex.fisheye.user.UserManager;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.NodeList;

public final class StandIn
{
    private StandIn()
    {
    }

    /**
     * Settings (system properties): standin.port (8060), standin.data (stubs/sample-data.json),
     * standin.admin.user and standin.admin.password (admin/admin), standin.apiToken (none).
     */
    public static void main(String[] args) throws Exception
    {
        File seed = new File(System.getProperty("standin.data", "stubs/sample-data.json"));
        if (!seed.isFile())
        {
            throw new IllegalArgumentException("no seed file " + seed.getAbsolutePath() + " (setting standin.data)");
        }
        int port = start(Integer.getInteger("standin.port", 8060), seed,
            System.getProperty("standin.admin.user", "admin"), System.getProperty("standin.admin.password", "admin"));
        System.out.println("stand-in serving the plugin at http://localhost:" + port + "/");
    }

    /** builds the services, loads the seed (if any), makes the first admin and serves the plugin; gives the port */
    public static int start(int port, File seed, String adminUser, String adminPassword) throws Exception
    {
        List<String> packages = restPackages();
        final Beans beans = new Beans(packages);
        if (seed != null)
        {
            beans.get(Repos.class).load(seed);
        }
        final UserManager userManager = beans.get(UserManager.class);
        userManager.bootstrapAdmin(adminUser, adminPassword);

        final ResourceConfig config = new PackagesResourceConfig(packages.toArray(new String[0]));
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        config.getSingletons().add(new Dispatch(beans));
        for (Object provider : Providers.all())
        {
            config.getSingletons().add(provider);
        }
        config.getContainerResponseFilters().add(new Expand());
        ServletContainer jersey = new ServletContainer(config)
        {
            @Override
            protected void initiate(ResourceConfig rc, WebApplication wa)
            {
                wa.initiate(rc, beans);
            }
        };

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new SignIn(userManager)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(jersey), "/*");
        server.setHandler(context);
        server.start();
        return connector.getLocalPort();
    }

    /** the packages of the rest module(s) of the plugin's descriptor */
    static List<String> restPackages() throws Exception
    {
        List<String> packages = new ArrayList<String>();
        InputStream in = StandIn.class.getResourceAsStream("/atlassian-plugin.xml");
        if (in == null)
        {
            throw new IllegalStateException("no atlassian-plugin.xml on the class path");
        }
        try
        {
            NodeList rest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("rest");
            for (int i = 0; i < rest.getLength(); i++)
            {
                NodeList names = ((org.w3c.dom.Element) rest.item(i)).getElementsByTagName("package");
                for (int j = 0; j < names.getLength(); j++)
                {
                    packages.add(names.item(j).getTextContent().trim());
                }
            }
        }
        finally
        {
            in.close();
        }
        return packages;
    }

    /** HTTP Basic sign-in against the stand-in's users, for the length of the request; none or wrong = anonymous */
    static class SignIn implements Filter
    {
        private final UserManager userManager;

        SignIn(UserManager userManager)
        {
            this.userManager = userManager;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
        {
            Caller.set(user(((HttpServletRequest) request).getHeader("Authorization")));
            if (!"GET".equals(((HttpServletRequest) request).getMethod()))
            {
                // any other request may write, so conditional GETs after it answer afresh
                DatabaseConditionalGet.written();
            }
            try
            {
                chain.doFilter(request, response);
            }
            finally
            {
                Caller.set(null);
                Caller.setActingAsAdmin(false);
            }
        }

        private String user(String authorization)
        {
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
            {
                return null;
            }
            String pair;
            try
            {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
            int colon = pair.indexOf(':');
            if (colon < 0)
            {
                return null;
            }
            String name = pair.substring(0, colon);
            return userManager.authenticate(name, pair.substring(colon + 1)) ? name : null;
        }

        @Override
        public void init(FilterConfig filterConfig)
        {
        }

        @Override
        public void destroy()
        {
        }
    }
}
