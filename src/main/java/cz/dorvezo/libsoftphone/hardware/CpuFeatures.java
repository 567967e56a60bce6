/*
 * Reports the CPU count, family and feature bits through native methods.
 */
package cz.dorvezo.libsoftphone.hardware;

public final class CpuFeatures
{
	public static final int FAMILY_ARM = 1;
	public static final int ARM_FEATURE_NEON = 4;

	public static native int getCount();

	public static native int getFamily();

	public static native int getFeatures();

	static {
		// Runs at class initialization so the native methods resolve.
		System.loadLibrary("cpufeatures");
	}
}
