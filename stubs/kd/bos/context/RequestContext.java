/* Stand-in for the platform: the context of the current request, here only its user. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private Long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(Long currUserId) {
        this.currUserId = currUserId;
    }
}
