/*
 * Returns the SDK version as a fixed string literal.
 */
package com.wk.sdk.version;

public class Version {
	
	/**
	 * 取得版本号
	 */
	public static String getVersion() {
		return "1.6.2";
	}
}
