/*
 * Platform stand-in: the request context of the signed-in user. Sign-in is not rebuilt here, so
 * no user is signed in and the current user id is 0.
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private RequestContext() {
	}

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return 0L;
	}
}
