/*
 * Flattens a map of reading steps into a list of small maps and PUTs it with a version to the
 * item's steps path. Only the map's values are sent; its keys never reach the payload. The item
 * and the step map are kept for readback, and isRelatedToItem ties the request to its item.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusReadingStep;

/**
 * Saves the reading steps of an item on top of a step list version. Each step is sent with the
 * keys CloudAgent reads back from a step list.
 */
public class CloudStepListRegisterRequest extends CloudDataRequest
{
	private CloudItem mItem;
	private HashMap<String,PapyrusReadingStep> mSteps;

	public CloudStepListRegisterRequest(CloudItem item, HashMap<String,PapyrusReadingStep> steps, int version)
	{
		super();
		mItem = item;
		mSteps = steps;

		ArrayList<Object> stepArray = new ArrayList<Object>();
		// Values come in HashMap iteration order, which is unspecified, so the array order is not
		// tied to insertion order.
		for (PapyrusReadingStep step : steps.values()) {
			HashMap<String,Object> d = new HashMap<String,Object>();
			// Unlike marks, every step gets all four keys, with no optional fields.
			d.put("identifier", step.getIdentifier());
			d.put("location", step.getLocation());
			d.put("length", step.getLength());
			d.put("position", step.getPosition());
			stepArray.add(d);
		}
		// An empty map still sends "steps" as an empty array.
		setValueForKey("steps", stepArray);
		setValueForKey("version", version);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getHttpMethod()
	{
		return "PUT";
	}

	@Override
	public String getPathForURL()
	{
		return String.format("%s/items/%s/steps", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public CloudItem getItem()
	{
		return mItem;
	}

	public HashMap<String,PapyrusReadingStep> getSteps()
	{
		return mSteps;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		return mItem.equals(item);
	}
}
