/*
 * Wraps one package's metadata dictionary. Most getters read a key such as category, serial,
 * version or a has-own-* flag straight from it, while title, short-title and description first try
 * the entry for the device language. Root path, size, dates and pinning are held in separate
 * fields that change only through their setters. A channel entry in the dictionary becomes a
 * nested package that is built the first time it is requested.
 */
package net.jalsavo.papyrus;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.basekit.NSDictionary;

public class PapyrusPackage {

	private String mIdentifier;
	private String mRootPath;
	/**
	 * Stored as passed in, without copying, so changes the caller makes to the map show up in
	 * every getter.
	 */
	private HashMap<String, Object> mDataDict;
	private int mSize;
	private Date mCreatedDate;
	private Date mOpenedDate;
	private boolean mPinning;
	private PapyrusPackage mChannel;

	public PapyrusPackage(String identifier, HashMap<String, Object> dataDict)
	{
		mIdentifier = identifier;
		mDataDict = dataDict;
	}

	public String getCategory() {
		return NSDictionary.getStringForKey( mDataDict, "category" );
	}
	/**
	 * Builds the channel package once, and only if the channel dictionary has a non-empty id. It
	 * copies that dictionary before adding type=channel, so the parent's data is left as it was.
	 * Without an id the result stays null and the lookup is repeated on each call.
	 */
	public PapyrusPackage getChannel() {
		if( mChannel == null ) {
			HashMap<String,Object> dict = NSDictionary.getDictionaryForKey( mDataDict, "channel" );
			String identifier = dict != null ? NSDictionary.getStringForKey( dict, "id" ) : null;
			if( identifier != null && identifier.length() > 0 ) {
				dict = new HashMap<>( dict );
				dict.put( "type", "channel" );
				mChannel = new PapyrusPackage(identifier, dict);
			}
		}
		return mChannel;
	}
	public Date getCreatedDate() {
		return mCreatedDate;
	}
	public HashMap<String,Object> getDataDict() {
		return mDataDict;
	}
	public String getDescription() {
		return getLocalizedStringForKey( "description" );
	}
	public String getIdentifier() {
		return mIdentifier;
	}
	public HashMap<String, Object> getLocalizedDataForLanguageCode(String language) {
		HashMap<String,Object> dict = NSDictionary.getDictionaryForKey( mDataDict, "localization" );
		return dict != null ? NSDictionary.getDictionaryForKey( dict, language ) : null;
	}
	/**
	 * With a device language of "ko", this reads localization.ko.<key> first; if that yields null,
	 * it uses the top-level <key>.
	 */
	public String getLocalizedStringForKey(String key)
	{
		String language = Locale.getDefault().getLanguage();
		language = language.toLowerCase();

		HashMap<String,Object> localized = getLocalizedDataForLanguageCode( language );
		if( localized != null ) {
			String value = NSDictionary.getStringForKey( localized, key );
			if( value != null )
				return value;
		}
		return NSDictionary.getStringForKey( mDataDict, key );
	}
	public Date getOpenedDate() {
		return mOpenedDate;
	}
	public String getRootPath() {
		return mRootPath;
	}
	public String getSerial() {
		return NSDictionary.getStringForKey( mDataDict, "serial" );
	}
	public String getShortTitle() {
		return getLocalizedStringForKey( "short-title" );
	}
	public int getSize() {
		return mSize;
	}
	public String getTitle() {
		return getLocalizedStringForKey( "title" );
	}
    public String getType() {
        return NSDictionary.getStringForKey( mDataDict, "type" );
    }
    public String getVersion() {
		return NSDictionary.getStringForKey( mDataDict, "version" );
	}
	public boolean hasOwnBanner() {
		return NSDictionary.getBoolForKey( mDataDict, "has-own-banner" );
	}
	public boolean hasOwnScreenshot() {
		return NSDictionary.getBoolForKey( mDataDict, "has-own-screenshot" );
	}
	public boolean hasOwnWidget() {
		return NSDictionary.getBoolForKey( mDataDict, "has-own-widget" );
	}
	public boolean ignoresAddingPackage() {
		return NSDictionary.getBoolForKey( mDataDict, "ignores-adding-package" );
	}
	public boolean isFullscreenWidget() { return NSDictionary.getBoolForKey( mDataDict, "fullscreen-widget" ); }
	public boolean isPinning() {
		return mPinning;
	}
	public void setCreatedDate(Date value) {
		mCreatedDate = value;
	}
	public void setOpenedDate(Date value) {
		mOpenedDate = value;
	}
	public void setPinning(boolean value) {
		mPinning = value;
	}
	public void setRootPath(String value) {
		mRootPath = value;
	}
	public void setSize(int value) {
		mSize = value;
	}

}
