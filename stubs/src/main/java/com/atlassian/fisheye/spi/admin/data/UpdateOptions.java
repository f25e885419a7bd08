// Stand-in for the host's UpdateOptions.
package com.atlassian.fisheye.spi.admin.data;

public abstract class UpdateOptions
{
}
