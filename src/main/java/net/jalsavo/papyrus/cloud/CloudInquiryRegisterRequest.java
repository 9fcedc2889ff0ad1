/*
 * Copies a UserInquiry's fields into request values and addresses the request to the user's
 * inquiries path. The HTTP method comes from CloudDataRequest. The inquiry object is kept for
 * readback.
 */
package net.jalsavo.papyrus.cloud;

/**
 * Sends a support inquiry. The fields that are set are sent as "email", "message", "otid" and
 * "tel".
 */
public class CloudInquiryRegisterRequest extends CloudDataRequest
{
	private UserInquiry mInquiry;

	public CloudInquiryRegisterRequest(UserInquiry inquiry)
	{
		super();
		mInquiry = inquiry;
		// Each field is checked on its own, so an inquiry with every field null yields a request
		// with no values. An empty string is still sent, because only null is skipped.
		if (inquiry.getEmail() != null) {
			setValueForKey("email", inquiry.getEmail());
		}
		if (inquiry.getMessage() != null) {
			setValueForKey("message", inquiry.getMessage());
		}
		if (inquiry.getOtid() != null) {
			setValueForKey("otid", inquiry.getOtid());
		}
		if (inquiry.getTel() != null) {
			setValueForKey("tel", inquiry.getTel());
		}
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		return String.format("%s/inquiries", getUserID());
	}

	public UserInquiry getInquiry()
	{
		return mInquiry;
	}
}
