/*
 * Reads the current user's id from the platform request context.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

/**
 * 用户工具
 */
public class UserUtil {

	private UserUtil() {
	}

	/** 当前登录用户ID，未登录时为0 */
	public static long getCurrUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
