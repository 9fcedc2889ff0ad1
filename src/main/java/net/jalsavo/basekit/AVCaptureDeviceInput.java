/*
 * Wraps one capture device as a capture input; the private constructor leaves the static factory
 * as the only way to build one, and it keeps the device as given.
 */
package net.jalsavo.basekit;

public class AVCaptureDeviceInput extends AVCaptureInput {
	
	private AVCaptureDevice mDevice;
	
	public static AVCaptureDeviceInput getDeviceInputWithDevice(AVCaptureDevice device) {
		return new AVCaptureDeviceInput(device);
	}
	
	private AVCaptureDeviceInput(AVCaptureDevice device) {
		mDevice = device;
	}

	public AVCaptureDevice getDevice() {
		return mDevice;
	}

}
