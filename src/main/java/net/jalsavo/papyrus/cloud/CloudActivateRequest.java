package net.jalsavo.papyrus.cloud;

/**
 * Asks the server to send the activation mail of the logged-in account again.
 */
public class CloudActivateRequest extends CloudDataRequest
{
	public CloudActivateRequest()
	{
		super();
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		return String.format("%s/activate", getUserID());
	}
}
