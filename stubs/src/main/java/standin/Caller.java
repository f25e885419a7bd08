// Stand-in's own: the user signed in for the request being handled (null = anonymous).
package standin;

public final class Caller
{
    private static final ThreadLocal<String> NAME = new ThreadLocal<String>();
    private static final ThreadLocal<Boolean> ACTING_AS_ADMIN = new ThreadLocal<Boolean>();

    private Caller()
    {
    }

    public static String get()
    {
        return NAME.get();
    }

    public static void set(String name)
    {
        NAME.set(name);
    }

    /** true when the request goes on as an administrator's (admin API token) */
    public static boolean isActingAsAdmin()
    {
        return Boolean.TRUE.equals(ACTING_AS_ADMIN.get());
    }

    public static void setActingAsAdmin(boolean acting)
    {
        ACTING_AS_ADMIN.set(acting);
    }
}
