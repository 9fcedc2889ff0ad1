package net.jalsavo.papyrus.cloud;

/**
 * Asks the server to mail a password reset to an account's email. Sent without a session.
 */
public class CloudPasswordResetRequest extends CloudDataRequest
{
	private String mEmail;

	public CloudPasswordResetRequest(String email)
	{
		super();
		mEmail = email;
		setValueForKey("email", email);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		return "users/password";
	}

	public String getEmail()
	{
		return mEmail;
	}
}
