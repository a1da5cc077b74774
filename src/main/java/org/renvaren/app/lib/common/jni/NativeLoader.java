/*
 * Loads a native library and then calls one of two native initializers with a byte array and its
 * length. Both public entry points run ensureLoaded first, so the native code is bound before init
 * or initMobile is called.
 */
package org.renvaren.app.lib.common.jni;

import app.util.StringUtils;

public abstract class NativeLoader
{
	private static boolean loaded = false;
	
	private static String libraryPath;
	
	public static void loadAndInitMobile(byte[] cookieProvider, int cookieProviderLength)
	{
		ensureLoaded();
		
		initMobile(cookieProvider, cookieProviderLength);
	}
	
	/**
	 * Ensure the shared library is loaded.
	 */
	private static void ensureLoaded()
	{
		if (loaded)
		{
			return;
		}
		
		if (StringUtils.hasText(libraryPath))
		{
			System.load(libraryPath);
		}
		else
		{
			System.loadLibrary("fntmangr");
		}
		
		// The flag is set only after a load succeeds, so a load that throws leaves it false and a
		// later call tries again.
		loaded = true;
	}
	
	public static native void init(byte[] jniProxy, int jproxyLength);
	
	public static native void initMobile(byte[] jniProxy, int jproxyLength);
	
	public static void loadAndInit(byte[] jniProxy, int jproxyLength)
	{
		ensureLoaded();
		
		init(jniProxy, jproxyLength);
	}
}
