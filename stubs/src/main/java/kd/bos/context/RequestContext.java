// Stand-in for the platform's request context: the current user, chosen by the run.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext MAIN = new RequestContext();

    /** A worker thread's own copy of a request's context, set by copyAndSet. */
    private static final ThreadLocal<RequestContext> THREAD = new ThreadLocal<>();

    private long currUserId;

    public static RequestContext get() {
        RequestContext context = THREAD.get();
        return context == null ? MAIN : context;
    }

    /** Makes a copy of a request's context the current one of this thread. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        THREAD.set(copy);
        return copy;
    }

    /** Sets this thread's context; null drops it. */
    public static void set(RequestContext context) {
        THREAD.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
