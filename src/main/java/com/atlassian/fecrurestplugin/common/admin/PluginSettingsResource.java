/*
 * Exposes admin-only JSON endpoints that read and write single global plugin settings by key
 * through SAL's PluginSettingsFactory, with AdminInterceptor run before each call. Values travel
 * wrapped in PluginSettingValueBean as {"value": ...}. A GET of an unset key returns null, which
 * JAX-RS sends as 204 with no body, and a PUT stores whatever value the body holds.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.base.Objects;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/rest-service-fecru/admin/pluginsettings")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Singleton
@Scanned
@InterceptorChain(AdminInterceptor.class)
public class PluginSettingsResource
{
    private final PluginSettingsFactory pluginSettingsFactory;

    // JSON wrapper for one setting value; equality and hashing depend only on the value, and two
    // null values compare equal.
    public static class PluginSettingValueBean
    {
        @JsonProperty
        Object value;

        /**
         * Jackson needs this no-argument constructor to build the bean from a request body.
         */
        public PluginSettingValueBean()
        {
        }

        public PluginSettingValueBean(Object value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return value;
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(value);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            // The exact class match means a subclass instance never equals a
            // PluginSettingValueBean.
            if (obj == null || getClass() != obj.getClass()) return false;
            PluginSettingValueBean other = (PluginSettingValueBean) obj;
            return Objects.equal(value, other.value);
        }

        @Override
        public String toString()
        {
            return "PluginSettingValueBean{value=" + value + "}";
        }
    }

    @Autowired
    public PluginSettingsResource(@ComponentImport PluginSettingsFactory pluginSettingsFactory)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @GET
    @Path ("/global/{key}")
    public PluginSettingValueBean getGlobalProperty(@PathParam("key") String key) throws IOException
    {
        // A fresh global settings object is obtained on every call rather than kept in a field.
        Object storedSetting = pluginSettingsFactory.createGlobalSettings().get(key);
        if (storedSetting == null)
        {
            return null;
        }
        return new PluginSettingValueBean(storedSetting);
    }

    @PUT
    @Path("/global/{key}")
    public void setGlobalProperty(@PathParam("key") String key, PluginSettingValueBean value)
    {
        // Stores the unwrapped value, so the setting holds the JSON-decoded object itself rather
        // than the bean.
        pluginSettingsFactory.createGlobalSettings().put(key, value.value);
    }
}
