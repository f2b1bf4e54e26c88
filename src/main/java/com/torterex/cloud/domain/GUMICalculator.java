package com.torterex.cloud.domain;

import com.torterex.common.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uses the native GUMI library to calculate the id that
 * identifies a file.
 * 
 *
 */
public class GUMICalculator {
	public static final String TAG = GUMICalculator.class.getSimpleName();
	
	static {
		try {
			// A missing native library raises UnsatisfiedLinkError, which is an Error; catching it
			// lets the class load and the failure surface later in calculate.
			System.loadLibrary("gumi");
		}
		catch(Exception e) {
			Log.e(TAG, "loadLibrary", e);
		}
		catch(Error err) {
			Log.e(TAG, "loadLibrary", err);
		}
	}
	
    /**
     * Calculate the GUMI for the specified path to a file.
     * This is the Global Unique Media Id used to associate
     * files.
     * 
     * @param filepath of the file to calculate
     * @return the GUMI string, or an empty string if the native call reports an error
     */
	public static String calculate(final String filepath) throws FileNotFoundException {
		
		final File check = new File(filepath);
		
		// Checked first so a missing path throws here instead of reaching the native code.
		if (!check.exists()) {
			throw new FileNotFoundException();
		}
		
		StringBuffer gumi = new StringBuffer();
		
		try {
			// The native side fills gumi; non-zero signals failure and yields an empty string.
			int returnCode = calculateNative(filepath, gumi);
			if (returnCode != 0) {
				Log.e(TAG, "calculateNative error, " + returnCode);
				return "";
			}
		}
		catch(Exception e) {
			// An exception or error, such as an unloaded library, is logged and whatever gumi
			// holds is returned.
			Log.e(TAG, "calculate", e);
		}
		catch(Error err) {
			Log.e(TAG, "calculate", err);
		}
		
		return gumi.toString();
	}
	
	/**
	 * @param filepath the path to the file to read
	 * @param gumi out parameter to receive the guid
	 * @return 0 for success or non-zero upon failure
	 */
    private static native int calculateNative(String filepath, StringBuffer gumi);
}
