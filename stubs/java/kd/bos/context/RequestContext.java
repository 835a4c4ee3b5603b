// Stand-in for the platform's request context: the current user is the setting host.userId (default 1).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("host.userId", 1L);
    }
}
