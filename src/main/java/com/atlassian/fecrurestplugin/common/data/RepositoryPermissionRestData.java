/*
 * Carries a name with its repository permission types as a JAXB object bound through public
 * fields, and unknown JSON properties are ignored when it is read. create copies the given set
 * into a new list, so later changes to the set do not show up here, and the list order follows the
 * set's iteration order.
 */
package com.atlassian.fecrurestplugin.common.data;

import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionType;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
@JsonIgnoreProperties (ignoreUnknown = true)
public class RepositoryPermissionRestData
{
    public String name;
    public List<RepositoryPermissionType> permissions;

    public static RepositoryPermissionRestData create(final String name, final Set<RepositoryPermissionType> permissions)
    {
        final RepositoryPermissionRestData repositoryPermissionRestData = new RepositoryPermissionRestData();
        repositoryPermissionRestData.name = name;
        repositoryPermissionRestData.permissions = Lists.newArrayList(permissions);
        return repositoryPermissionRestData;
    }
}
