/*
 * Builds a multipart/form-data body around a fixed boundary. The body holds an optional binary
 * part with mBinaryData, then a part named json carrying the parent's JSON parameters, then the
 * closing delimiter. getContentType is overridden so the header names the same boundary that
 * getBodyData writes, and subclasses supply the file bytes by setting mBinaryData. Each private
 * helper returns one delimiter or part-header line encoded as UTF-8.
 */
package net.jalsavo.papyrus.cloud;

import java.io.UnsupportedEncodingException;

import net.jalsavo.basekit.DataUtils;

public class CloudMultipartRequest extends CloudDataRequest
{
	protected byte[] mBinaryData;
	protected String mBinaryFileName;

	public CloudMultipartRequest()
	{
		super();
	}
//============================================================================================================================
//  Methods (Private)
//============================================================================================================================
	private byte[] getDataForBoundaryContentType(String contentType) throws UnsupportedEncodingException
	{
		// The blank line after Content-Type ends the part headers, so the part content must follow
		// directly.
		return String.format("Content-Type: %s\r\n\r\n", contentType).getBytes("UTF-8");
	}

	private byte[] getDataForBoundaryName(String name) throws UnsupportedEncodingException
	{
		return String.format("Content-Disposition: form-data; name=\"%s\"\r\n", name).getBytes("UTF-8");
	}

	private byte[] getDataForBoundaryName(String name, String filename) throws UnsupportedEncodingException
	{
		return String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", name, filename).getBytes("UTF-8");
	}

	private byte[] getDataForEndBody() throws UnsupportedEncodingException
	{
		// The closing delimiter has -- after the boundary and must be the last thing in the body.
		return String.format("--%s--\r\n", getBoundaryKey()).getBytes("UTF-8");
	}

	private byte[] getDataForEndBoundary() throws UnsupportedEncodingException
	{
		// A CRLF after each part's content separates it from the next delimiter.
		return String.format("\r\n").getBytes("UTF-8");
	}

	private byte[] getDataForStartBoundary() throws UnsupportedEncodingException
	{
		return String.format("--%s\r\n", getBoundaryKey()).getBytes("UTF-8");
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getContentType()
	{
		return String.format("multipart/form-data; boundary=%s", getBoundaryKey());
	}

	public String getBinaryContentType()
	{
		return new String("application/octet-stream");
	}

	public byte[] getBinaryData()
	{
		return mBinaryData;
	}

	public String getBinaryFileName()
	{
		return mBinaryFileName;
	}

	/**
	 * Falls back to image.jpg when no name was set, whereas getBinaryFileName returns the raw
	 * field, which may be null.
	 */
	public String getBinaryFilename()
	{
		if (mBinaryFileName != null) {
			return mBinaryFileName;
		}
		return new String("image.jpg");
	}

	public String getBinaryParamKey()
	{
		return new String("file");
	}

	@Override
	public byte[] getBodyData()
	{
		// With a 3-byte image and boundary B, the body is --B, the Content-Disposition line for
		// file with its filename, the octet-stream Content-Type and a blank line, the 3 bytes and
		// CRLF. Then comes --B, the json part header, the JSON text and CRLF, and finally --B--.
		byte[] data = new byte[0];
		byte[] tmp;

		// Without binary data the body holds only the json part and the closing delimiter.
		if (mBinaryData != null) {
			try {
				tmp = getDataForStartBoundary();
				data = DataUtils.appendData(data, tmp);
				tmp = getDataForBoundaryName(getBinaryParamKey(), getBinaryFilename());
				data = DataUtils.appendData(data, tmp);
				tmp = getDataForBoundaryContentType(getBinaryContentType());
				data = DataUtils.appendData(data, tmp);
				data = DataUtils.appendData(data, mBinaryData);
				tmp = getDataForEndBoundary();
				data = DataUtils.appendData(data, tmp);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		try {
			tmp = getDataForStartBoundary();
			data = DataUtils.appendData(data, tmp);
			tmp = getDataForBoundaryName("json");
			data = DataUtils.appendData(data, tmp);
			tmp = getDataForBoundaryContentType("application/json");
			data = DataUtils.appendData(data, tmp);
			// This is CloudRequest's JSON encoding of the parameter map, since CloudDataRequest
			// does not override getBodyData.
			tmp = super.getBodyData();
			data = DataUtils.appendData(data, tmp);
			tmp = getDataForEndBoundary();
			data = DataUtils.appendData(data, tmp);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		try {
			tmp = getDataForEndBody();
			data = DataUtils.appendData(data, tmp);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return data;
	}

	public String getBoundaryKey()
	{
		// One constant serves the Content-Type header and every delimiter, so both always agree;
		// the string must not occur inside any part's content.
		return new String("----WebKitFormBoundaryvEItoOVs9VIZLnOG");
	}
}
