/* Stand-in for the host platform (kd.bos API): the current user's request context. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static RequestContext current = new RequestContext(null, Lang.zh_CN);

    private final String userId;

    private final Lang lang;

    private RequestContext(String userId, Lang lang) {
        this.userId = userId;
        this.lang = lang;
    }

    public static RequestContext get() {
        return current;
    }

    /** The host's part: the user who runs the next operations, and their language. */
    public static void set(long userId, Lang lang) {
        current = new RequestContext(String.valueOf(userId), lang);
    }

    public String getUserId() {
        return userId;
    }

    public Lang getLang() {
        return lang;
    }
}
