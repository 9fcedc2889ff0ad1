/*
 * Wraps each camera reported by Android's camera2 CameraManager as a video capture device. The
 * device list is built once and cached in a static map keyed by media type, and all access to the
 * map is synchronized on the map itself. Only the Video media type yields devices; any other type
 * gets null. Flash mode is kept on the device and sent to an attached session: startRunning
 * attaches the session, setFlashMode forwards changes while it is attached, and stopRunning
 * detaches it. The focus-point, exposure-point and range-restriction setters and their support
 * queries do nothing or answer false.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;

public class AVCaptureDevice {
	
	/**
	 * Shared cache of enumerated devices. If enumeration fails, null is stored under the key, so
	 * the next lookup sees null and enumerates again.
	 */
	private static HashMap<AVMediaFormat.AVMediaType, ArrayList<AVCaptureDevice>> sDevices = new HashMap<AVMediaFormat.AVMediaType, ArrayList<AVCaptureDevice>>();
	
	private String mIdentifier;
	private AVMediaFormat.AVMediaType mMediaType;
	private AVCaptureFlashMode mFlashMode;
	private StreamConfigurationMap mStreamConfigs;
	private int mFacing;
	private AVCaptureSession mSession;
	private AVCaptureFocusMode mFocusMode;

	/**
	 * Returns the first camera in CameraManager id order. Returns null for non-video types, when
	 * no camera qualifies, or when enumeration failed.
	 */
	public static AVCaptureDevice getDefaultDeviceWithMediaType(AVMediaFormat.AVMediaType mediaType) {
		if (mediaType == AVMediaFormat.AVMediaType.Video) {
			synchronized (sDevices) {
				ArrayList<AVCaptureDevice> devices = sDevices.get(AVMediaFormat.AVMediaType.Video);
				if (devices == null) {
					devices = getDevicesForVideo();
					sDevices.put(AVMediaFormat.AVMediaType.Video, devices);
				}
				if (devices != null && devices.size() > 0) {
					return devices.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * Builds one device for each camera id that has a stream configuration map and skips cameras
	 * without one. Any exception along the way makes the whole result null rather than a partial
	 * list.
	 */
	private static ArrayList<AVCaptureDevice> getDevicesForVideo() {
		try {
			CameraManager manager = (CameraManager) BaseKit.getSystemService(Context.CAMERA_SERVICE);
			ArrayList<AVCaptureDevice> devices = new ArrayList<AVCaptureDevice>();
			for (String identifier : manager.getCameraIdList()) {
				CameraCharacteristics info = manager.getCameraCharacteristics(identifier);
				StreamConfigurationMap configs = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Integer facing = info.get(CameraCharacteristics.LENS_FACING);
				if (configs != null) {
					AVCaptureDevice device = new AVCaptureDevice(identifier, AVMediaFormat.AVMediaType.Video, configs, facing.intValue());
					devices.add(device);
				}
			}
			return devices;
		}
		catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Uses the same cache as getDefaultDeviceWithMediaType and returns the cached list instance
	 * itself, so every caller gets the same list.
	 */
	public static ArrayList<AVCaptureDevice> getDevicesWithMediaType(AVMediaFormat.AVMediaType mediaType) {
		if (mediaType == AVMediaFormat.AVMediaType.Video) {
			synchronized (sDevices) {
				ArrayList<AVCaptureDevice> devices = sDevices.get(AVMediaFormat.AVMediaType.Video);
				if (devices == null) {
					devices = getDevicesForVideo();
					sDevices.put(AVMediaFormat.AVMediaType.Video, devices);
				}
				return devices;
			}
		}
		return null;
	}

	private AVCaptureDevice(String identifier, AVMediaFormat.AVMediaType mediaType, StreamConfigurationMap streamConfigs, int facing) {
		mIdentifier = identifier;
		mMediaType = mediaType;
		mStreamConfigs = streamConfigs;
		mFacing = facing;
	}

	public AVCaptureFlashMode getFlashMode() {
		return mFlashMode;
	}

	public AVCaptureFocusMode getFocusMode() {
		return mFocusMode;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public AVMediaFormat.AVMediaType getMediaType() {
		return mMediaType;
	}

	/**
	 * Any facing value other than front or back, such as an external camera, maps to Unspecified.
	 */
	public AVCaptureDevicePosition getPosition() {
		if (mFacing == CameraCharacteristics.LENS_FACING_FRONT) {
			return AVCaptureDevicePosition.Front;
		}
		if (mFacing == CameraCharacteristics.LENS_FACING_BACK) {
			return AVCaptureDevicePosition.Back;
		}
		return AVCaptureDevicePosition.Unspecified;
	}

	public StreamConfigurationMap getStreamConfigs() { return mStreamConfigs; }

	public boolean hasMediaType(AVMediaFormat.AVMediaType mediaType) {
		return mMediaType == mediaType;
	}

	public boolean isAutoFocusRangeRestrictionSupported() {
		return false;
	}

	public boolean isExposurePointOfInterestSupported() {
		return false;
	}

	public boolean isFocusPointOfInterestSupported() {
		return false;
	}

	public boolean lockForConfiguration() {
		return true;
	}

	public void setAutoFocusRangeRestriction(AVCaptureAutoFocusRangeRestriction autoFocusRangeRestriction) {
	}

	public void setExposurePointOfInterest(Point exposurePointOfInterest) {
	}

	/**
	 * While a session is attached, every mode other than On, null included, turns the flash off.
	 */
	public void setFlashMode(AVCaptureFlashMode flashMode) {
		mFlashMode = flashMode;
		if (mSession != null) {
			if (flashMode == AVCaptureFlashMode.On) {
				mSession.turnFlashOn();
			}
			else {
				mSession.turnFlashOff();
			}
		}
	}

	public void setFocusMode(AVCaptureFocusMode focusMode) {
		mFocusMode = focusMode;
	}

	public void setFocusPointOfInterest(Point focusPointOfInterest) {
	}

	/**
	 * Stores the session so later setFlashMode calls reach it. A stored On mode is applied at
	 * once, but Off is not sent here.
	 */
	public void startRunning(AVCaptureSession session) {
		mSession = session;
		if (mFlashMode == AVCaptureFlashMode.On) {
			session.turnFlashOn();
		}
	}

	/**
	 * Only detaches the session and leaves the flash as it is. Later flash changes are stored but
	 * not forwarded until startRunning is called again.
	 */
	public void stopRunning() {
		mSession = null;
	}

	public void unlockForConfiguration() {
	}

	public enum AVCaptureAutoFocusRangeRestriction {
		None, Near, Far
	}

	public enum AVCaptureDevicePosition {
		Unspecified, Back, Front
	}

	public enum AVCaptureFlashMode {
		Off, On
	}

	public enum AVCaptureFocusMode {
		Locked, AutoFocus, ContinuousAutoFocus
	}

}
