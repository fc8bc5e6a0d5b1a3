/*
 * Shared build flags; GOOGLE_BUILD alone is mutable and is changed at run time.
 */
package com.evtetec.common;

public class Constants {
	public static final boolean LOGGING = false;
	public static boolean GOOGLE_BUILD = true;
}
