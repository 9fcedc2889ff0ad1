/*
 * Owns a native image registry built from a list of screen names. File names are registered one at
 * a time, and selectImage asks native code to pick an ImageSpec for a file name and its class
 * names. The native registry is released only in finalize.
 */
package net.jalsavo.sbml;

public class ImageRegistry {

	final private long mNativeImageRegistry;

	/**
	 * The handle is created here and kept for the object's whole lifetime.
	 */
	public ImageRegistry(String[] screenNames) {
		mNativeImageRegistry = nativeCreateImageRegistry(screenNames);
	}
	public void addFileName(String fileName) {
		nativeAddFileName(mNativeImageRegistry, fileName);
	}
	private native void nativeAddFileName(long nativeImageRegistry, String fileName);
	private native long nativeCreateImageRegistry(String[] screenNames);
	private native void nativeDisposeImageRegistry(long nativeImageRegistry);
	@Override
	public void finalize() {
		nativeDisposeImageRegistry(mNativeImageRegistry);
	}
	public ImageSpec selectImage(String fileName, char[] classNames) {
		return nativeSelectImage(mNativeImageRegistry, fileName, classNames);
	}
	private native ImageSpec nativeSelectImage(long nativeImageRegistry, String fileName, char[] classNames);
}
