/*
 * Lazily creates one shared BCCryptoHelper; synchronized so concurrent first calls build only one,
 * and its provider registration runs on that first call.
 */
package com.melnelix.openas2.util;

import com.melnelix.openas2.lib.helper.BCCryptoHelper;
import com.melnelix.openas2.lib.helper.ICryptoHelper;

public class AS2UtilOld {

	private static ICryptoHelper cryptoHelper;

	private AS2UtilOld() {
	}

	public static synchronized ICryptoHelper getCryptoHelper() throws Exception {
		if (cryptoHelper == null) {
			cryptoHelper = new BCCryptoHelper();
		}
		return cryptoHelper;
	}
}
