/*
 * Metadata output that reports decoded machine-readable codes to a delegate. Each string given to
 * onDecodeReadableCode is wrapped in a code object and passed to the registered delegate as a
 * one-element list. The requested type list is only stored and returned, and the available types
 * are a fixed set.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;

public class AVCaptureMetadataOutput extends AVCaptureOutput {
	
	private ArrayList<AVMetadataObject.AVMetadataObjectType> mMetadataObjectTypes;
	private AVCaptureMetadataOutputObjectsDelegate mMetadataObjectsDelegate;

	/**
	 * Builds a new list on every call, using an anonymous subclass's initializer, holding QR,
	 * EAN-8, EAN-13 and Aztec.
	 */
	public ArrayList<AVMetadataObject.AVMetadataObjectType> getAvailableMetadataObjectTypes() {
		return new ArrayList<AVMetadataObject.AVMetadataObjectType>() {
			{
				add(AVMetadataObject.AVMetadataObjectType.QRCode);
				add(AVMetadataObject.AVMetadataObjectType.EAN8Code);
				add(AVMetadataObject.AVMetadataObjectType.EAN13Code);
				add(AVMetadataObject.AVMetadataObjectType.AztecCode);
			}
		};
	}

	public ArrayList<AVMetadataObject.AVMetadataObjectType> getMetadataObjectTypes() {
		return mMetadataObjectTypes;
	}

	public AVCaptureMetadataOutputObjectsDelegate getMetadataObjectsDelegate() {
		return mMetadataObjectsDelegate;
	}

	public void onDecodeReadableCode(String readableCode) {
		AVMetadataMachineReadableCodeObject codeObject = new AVMetadataMachineReadableCodeObject(readableCode);
		// With no delegate set, the decoded code is dropped and nothing is reported.
		if (mMetadataObjectsDelegate != null) {
			ArrayList<AVMetadataObject> metadataObjects = NSArray.getArrayWithObjects(new AVMetadataObject[] { codeObject });
			mMetadataObjectsDelegate.captureOutputDidOutputMetadataObjectsFromConnection(this, metadataObjects);
		}
	}

	/**
	 * Stored as given; onDecodeReadableCode does not consult this list, so codes are reported
	 * whatever types are set.
	 */
	public void setMetadataObjectTypes(ArrayList<AVMetadataObject.AVMetadataObjectType> metadataObjectTypes) {
		mMetadataObjectTypes = metadataObjectTypes;
	}

	public void setMetadataObjectsDelegate(AVCaptureMetadataOutputObjectsDelegate metadataObjectsDelegate) {
		mMetadataObjectsDelegate = metadataObjectsDelegate;
	}

	public interface AVCaptureMetadataOutputObjectsDelegate {
		public void captureOutputDidOutputMetadataObjectsFromConnection(AVCaptureOutput output, ArrayList<AVMetadataObject> metadataObjects);
	}

}
