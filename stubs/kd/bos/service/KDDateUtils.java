/*
 * Platform stand-in: the server's clock.
 */
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {

	private KDDateUtils() {
	}

	public static Date now() {
		return new Date();
	}
}
