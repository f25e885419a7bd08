// Stand-in for the host's DbException.
package com.evbevex.fisheye.rep;

public class DbException extends Exception
{
}
