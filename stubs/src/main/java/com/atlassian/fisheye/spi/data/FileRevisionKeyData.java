// Stand-in for the host's FileRevisionKeyData.
package com.atlassian.fisheye.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fileRevisionKey")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileRevisionKeyData
{
    public String path;
    public String rev;

    public FileRevisionKeyData()
    {
    }

    public FileRevisionKeyData(String path, String rev)
    {
        this.path = path;
        this.rev = rev;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FileRevisionKeyData && toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return path + "@" + rev;
    }
}
