/*
 * A plain holder for the four inquiry fields that CloudInquiryRegisterRequest reads. Every field
 * starts null and stays null until its setter is called, and the request leaves null fields out.
 */
package net.jalsavo.papyrus.cloud;

/**
 * A support inquiry sent to the cloud server.
 */
public class UserInquiry
{
	private String mEmail;
	private String mMessage;
	private String mOtid;
	private String mTel;

	public UserInquiry()
	{
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public String getEmail()
	{
		return mEmail;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String getOtid()
	{
		return mOtid;
	}

	public String getTel()
	{
		return mTel;
	}

	/**
	 * No setter checks its value; passing null here drops the field from any request built
	 * afterwards.
	 */
	public void setEmail(String email)
	{
		mEmail = email;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	public void setOtid(String otid)
	{
		mOtid = otid;
	}

	public void setTel(String tel)
	{
		mTel = tel;
	}
}
