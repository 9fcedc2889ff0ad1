/*
 * Serializes a list of PapyrusMark objects into plain maps and PUTs them with a version to the
 * item's marks path. The constructor walks the marks in list order and converts each through
 * getDictionaryForMark. That method chooses keys by the runtime subtype of each mark. The item and
 * the original list are kept for readback, and isRelatedToItem ties the request to its item.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusSectionMark;

/**
 * Saves the marks of an item on top of a mark list version. Each mark is sent with the keys
 * CloudAgent reads back from a mark list ("marked_time" in Unix seconds).
 */
public class CloudMarkListRegisterRequest extends CloudDataRequest
{
	private CloudItem mItem;
	private ArrayList<PapyrusMark> mMarks;

	public CloudMarkListRegisterRequest(CloudItem item, ArrayList<PapyrusMark> marks, int version)
	{
		super();
		mItem = item;
		mMarks = marks;

		// The array keeps the order of the given list. An empty list still sends "marks" as an
		// empty array rather than omitting the key.
		ArrayList<Object> markArray = new ArrayList<Object>();
		for (PapyrusMark mark : marks) {
			markArray.add(getDictionaryForMark(mark));
		}
		setValueForKey("marks", markArray);
		setValueForKey("version", version);
	}
//============================================================================================================================
//  Methods (Private)
//============================================================================================================================
	private HashMap<String,Object> getDictionaryForMark(PapyrusMark mark)
	{
		HashMap<String,Object> d = new HashMap<String,Object>();

		// Type, location, length and volume are written for every mark. The later keys depend on
		// null checks or on the mark's subtype.
		d.put("type", mark.getType());
		d.put("location", mark.getLocation());
		d.put("length", mark.getLength());
		d.put("volume", mark.getVolume());
		if (mark.getMarkedTime() != null) {
			// A null marked time leaves the key out rather than sending a zero.
			d.put("marked_time", NSDate.getLongLongValue(mark.getMarkedTime()));
		}
		if (mark.getPreviewText() != null) {
			d.put("preview_text", mark.getPreviewText());
		}
		// The subtype checks are separate ifs, not else-ifs. A mark that is several of these types
		// therefore gets every matching group of keys.
		if (mark instanceof PapyrusHighlight) {
			PapyrusHighlight highlight = (PapyrusHighlight)mark;
			d.put("color", highlight.getColorIndex());
			if (highlight.getNoteText() != null) {
				d.put("note_text", highlight.getNoteText());
			}
		}
		if (mark instanceof PapyrusInputMark) {
			PapyrusInputMark inputMark = (PapyrusInputMark)mark;
			if (inputMark.getStatesDict() != null) {
				d.put("states_dict", inputMark.getStatesDict());
			}
			if (inputMark.getQuestion() != null) {
				d.put("question", inputMark.getQuestion());
			}
			// "right_answer" is always present for input marks, even when states and question are
			// absent.
			d.put("right_answer", inputMark.isRightAnswer());
			// These two checks are nested inside the PapyrusInputMark branch. An object or group
			// mark that is not also an input mark gets no "id" or "group" from here.
			if (mark instanceof PapyrusObjectMark && ((PapyrusObjectMark)mark).getIdentifier() != null) {
				d.put("id", ((PapyrusObjectMark)mark).getIdentifier());
			}
			if (mark instanceof PapyrusGroupMark && ((PapyrusGroupMark)mark).getGroup() != null) {
				d.put("group", ((PapyrusGroupMark)mark).getGroup());
			}
		}
		// This runs after the input-mark branch. If a mark were both an object mark and a section
		// mark, put would replace the object identifier with the section identifier under "id".
		if (mark instanceof PapyrusSectionMark && ((PapyrusSectionMark)mark).getIdentifier() != null) {
			d.put("id", ((PapyrusSectionMark)mark).getIdentifier());
		}
		return d;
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
		// This is the same path CloudMarkListRequest reads from; the item identifier is
		// URL-encoded into one segment.
		return String.format("%s/items/%s/marks", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public CloudItem getItem()
	{
		return mItem;
	}

	public ArrayList<PapyrusMark> getMarks()
	{
		return mMarks;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		return mItem.equals(item);
	}
}
