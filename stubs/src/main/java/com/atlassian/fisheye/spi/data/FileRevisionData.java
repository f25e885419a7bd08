// Stand-in for the host's FileRevisionData.
package com.atlassian.fisheye.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fileRevision")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileRevisionData
{
    public String path;
    public String rev;
    /** added, modified or deleted */
    public String fileRevisionState;

    public FileRevisionData()
    {
    }

    public FileRevisionData(String path, String rev, String fileRevisionState)
    {
        this.path = path;
        this.rev = rev;
        this.fileRevisionState = fileRevisionState;
    }
}
