/*
 * Adds podcast metadata from the itunes namespace to the display units of an RSS media view. The
 * superclass builds each channel or item unit first; this class then reads chosen itunes: elements
 * from the same parsed node map, gathers their text into a new map under dotted keys, and appends
 * that map to the unit. getNamespaces maps the podcast namespace URI to the itunes prefix that
 * these element keys carry.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PodcastMediaView extends RssMediaView
{
    public PodcastMediaView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel)
    {
        DisplayUnit cell = super.getDisplayUnitForChannel(channel);
        HashMap<String,Object> dataDict = new HashMap<>();
        String value;
        ArrayList<HashMap<String, Object>> nodes, prop;
        HashMap<String, Object> dict;

        // Only the first node of each element list is read, and its text is under __text__; a null
        // list or null text simply omits the key, while a present list must hold at least one
        // node.
        nodes = NSDictionary.getArrayForKey(channel,"itunes:subtitle");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.subtitle", value);
        }

        nodes = NSDictionary.getArrayForKey(channel,"itunes:summary");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.summary", value);
        }

        nodes = NSDictionary.getArrayForKey(channel,"itunes:category");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.category", value);
        }

        nodes = NSDictionary.getArrayForKey(channel,"itunes:author");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.author", value);
        }

        // Name and email are child lists inside the first owner node, stored as itunes.owner.name
        // and itunes.owner.email.
        nodes = NSDictionary.getArrayForKey(channel,"itunes:owner");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            prop = NSDictionary.getArrayForKey(dict,"itunes:name");
            if ( prop != null )
            {
                value = NSDictionary.getStringForKey(prop.get(0),"__text__");
                if ( value != null ) dataDict.put("itunes.owner.name", value);
            }
            prop = NSDictionary.getArrayForKey(dict,"itunes:email");
            if ( prop != null )
            {
                value = NSDictionary.getStringForKey(prop.get(0),"__text__");
                if ( value != null ) dataDict.put("itunes.owner.email", value);
            }
        }

        // The image URL is taken from the href attribute under __attrs__, so a node with no
        // attributes yields no itunes.image entry.
        nodes = NSDictionary.getArrayForKey(channel,"itunes:image");
        Uri imageUri = null;
        if ( nodes != null )
        {
            dict = nodes.get(0);
            dict = NSDictionary.getDictionaryForKey(dict,"__attrs__");
            if ( dict != null ) imageUri = NSDictionary.getURLForKey(dict, "href");
        }
        if ( imageUri != null ) dataDict.put("itunes.image", imageUri.toString());

        // Appended after the superclass built the unit; an empty map is appended when no element
        // matched.
        cell.appendDataDict(dataDict);

        return cell;
    }

    @Override
    public DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item)
    {
        DisplayUnit cell = super.getDisplayUnitForItem(item);
        HashMap<String,Object> dataDict = new HashMap<>();
        String value;
        ArrayList<HashMap<String, Object>> nodes;
        HashMap<String, Object> dict;

        // Items carry a smaller set than the channel: subtitle, summary and duration, each copied
        // as text.
        nodes = NSDictionary.getArrayForKey(item,"itunes:subtitle");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.subtitle", value);
        }

        nodes = NSDictionary.getArrayForKey(item,"itunes:summary");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.summary", value);
        }

        nodes = NSDictionary.getArrayForKey(item,"itunes:duration");
        if ( nodes != null )
        {
            dict = nodes.get(0);
            value = NSDictionary.getStringForKey(dict,"__text__");
            if ( value != null ) dataDict.put("itunes.duration", value);
        }

        cell.appendDataDict(dataDict);

        return cell;
    }

    @Override
    public HashMap<String, String> getNamespaces()
    {
        // Falls back to a new map when the superclass returns null, so the itunes prefix is always
        // registered.
        HashMap<String, String> dict = super.getNamespaces();
        if ( dict == null ) dict = new HashMap<>();
        dict.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
        return dict;
    }

}
