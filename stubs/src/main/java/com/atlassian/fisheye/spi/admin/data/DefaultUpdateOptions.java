// Stand-in for the host's DefaultUpdateOptions.
package com.atlassian.fisheye.spi.admin.data;

/** The repository follows the server's default update options. */
public class DefaultUpdateOptions extends UpdateOptions
{
}
