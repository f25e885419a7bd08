// Stand-in for the host's Principal.
package com.evbevex.crucible.model;

public class Principal
{
    private final String userName;

    public Principal(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }
}
