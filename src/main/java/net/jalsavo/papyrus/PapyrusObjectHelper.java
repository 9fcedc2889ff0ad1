/*
 * Reads an object's style properties as strings through a host-supplied Impl and turns them into
 * typed values such as colors, fonts, lengths, points, sizes and margins. Most typed getters call
 * valueForProperty, return the caller's default when the string is empty, and otherwise pass the
 * text to a static PapyrusObject converter. The resolve* methods expand a shorthand value into
 * per-axis or per-side parts, let suffixed keys such as name-x or name-top override each part, and
 * then have Impl resolve each part as a length. The helper keeps no state besides the Impl.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Font;
import net.jalsavo.basekit.graphics.FontSpec;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.FontFactory;

public class PapyrusObjectHelper {

	/**
	 * Host-side callbacks the helper depends on. getValueForProperty must return an empty string,
	 * not null, for an absent property, because most getters call length() on its result directly.
	 */
	public static interface Impl {
		String getValueForProperty( String name );
		Rect getBoundary();
		FontSpec getFontSpec();
		PapyrusFontFactory getFontFactory();
		Size getSizeForImageNamed(String imageName);
		UIImage getCachedImageNamed(String imageName);
		float resolveLengthValueForProperty(String property, String convertibleValue);
	}

	private final Impl mImpl;

	public PapyrusObjectHelper(Impl impl)
	{
		mImpl = impl;
	}

	/**
	 * Parses a leading decimal number and stops at the first other character, so units are
	 * ignored. For "1.5em", '1' gives 1, '.' sets dot to 10, '5' adds 5/10 for 1.5, and 'e' ends
	 * the loop. A sign counts only at index 0, where it is then treated as a zero digit. A later
	 * sign ends parsing, so "1-2" gives 1, and an empty string gives 0.
	 */
	public static float atof(String s)
	{
		float num = 0.0f;
		float dot = 1.0f;
		boolean minus = false;

		for( int i = 0; i < s.length(); i++ ) {
			int ch = s.charAt(i);
			if( ch == '-' || ch == '+' ) {
				if( i != 0 ) break;
				minus = ch == '-';
				ch = '0';
			} else if( ch == '.' ) {
				dot *= 10.0f;
				continue;
			} else if( ch < '0' || ch > '9' ) {
				break;
			}
			if( dot == 1.0f ) {
				num = num * 10.0f + ( ch - '0' );
			} else {
				num += ( ch - '0' ) / dot;
				dot *= 10.0f;
			}
		}

		return minus ? -num : num;
	}

	public Uri URLForProperty(String name)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.URLForValue(value);
		return null;
	}

	public boolean boolValueForProperty(String name, boolean defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.boolForValue(value);
		return defaultValue;
	}

	public int colorForProperty(String name, int defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.colorForValue(value);
		return defaultValue;
	}

	public UIView.UIViewContentMode contentModeForProperty(String name, UIView.UIViewContentMode defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.contentModeForValue(value);
		return defaultValue;
	}

	public double doubleValueForProperty(String name, double defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.doubleForValue(value);
		return defaultValue;
	}

	public float floatValueForProperty(String name, float defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.floatForValue(value);
		return defaultValue;
	}

	/**
	 * For name "title" this reads "title-family" and falls back to "sans-serif".
	 */
	public String fontFamilyForProperty(String name)
	{
		String value = valueForProperty(String.format("%s-family", name));
		if( value.length() > 0 )
			return value;
		return "sans-serif";
	}

	/**
	 * Reads name-size and substitutes defaultValue when that is empty; only when both are empty
	 * does it return "1".
	 */
	public String fontSizeForProperty(String name, String defaultValue)
	{
		String value = valueForProperty(String.format("%s-size", name), defaultValue);
		if( value.length() > 0 )
			return value;
		return "1";
	}

	public Rect getBoundary()
	{
		return mImpl.getBoundary();
	}

	/**
	 * Builds a cache name of the form "~/<md5 of the absolute URL>.<extension>", using jpg when
	 * the URL path has no extension, so the same URL always maps to the same name.
	 */
	public String getImageCacheNameForURL(Uri url)
	{
		String name = NSString.md5String(NSURL.getAbsoluteString(url));
		String extension = NSURL.getPathExtension(url);
		if( extension == null || extension.length() == 0 ) {
			extension = "jpg";
		}
		return NSString.getStringByAppendingPathExtension(String.format("~/%s", name), extension);
	}

	public Impl getImpl() {
		return mImpl;
	}

	/**
	 * A fixed 7 dp converted to pixels for the current display; no property is consulted.
	 */
	public float getParagraphSpacing()
	{
		return DisplayUtils.DP2PX(7.0f);
	}

	/**
	 * Uses the size of an image that is already cached, and asks Impl only when there is no cached
	 * image.
	 */
	public Size getSizeForImageNamed(String imageName)
	{
		UIImage image = mImpl.getCachedImageNamed( imageName );
		if( image != null ) {
			return image.getSize();
		}

		return mImpl.getSizeForImageNamed( imageName );
	}

	public BKGeometry.BKGravity gravityForProperty(String name, BKGeometry.BKGravity defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.gravityForValue(value);
		return defaultValue;
	}

	/**
	 * Unlike the other getters, this one also accepts a null value from Impl and returns the
	 * default for it.
	 */
	public int intValueForProperty(String name, int defaultValue)
	{
		String value = valueForProperty(name);
		if( value != null && value.length() > 0 )
			return PapyrusObject.intForValue(value);
		return defaultValue;
	}

	public NSParagraphStyle.NSLineBreakMode lineBreakModeForProperty(String name, NSParagraphStyle.NSLineBreakMode defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.lineBreakModeForValue(value);
		return defaultValue;
	}

	public Point pointForProperty(String name, Point defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.pointForValue(value);
		return defaultValue;
	}

	public Rect rectForProperty(String name, Rect defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.rectForValue(value);
		return defaultValue;
	}

	public void release()
	{
	}

	/**
	 * Overwrites fields of the FontSpec object that Impl returns, so fields not set here keep
	 * their earlier values and Impl sees the change. The method returns null when the factory
	 * produces anything other than a PapyrusFont.
	 */
	public UIFont resolveFontForProperty(String prefix, String defaultSize)
	{
		String familyName = fontFamilyForProperty(prefix);
		String fontSize = fontSizeForProperty(prefix, defaultSize);
		String noScaleValue = valueForProperty("font-no-scale");

		FontFactory fontFactory = mImpl.getFontFactory();
		FontSpec fontSpec = mImpl.getFontSpec();

		// 그냥 값을 교체해주면 이전 스펙을 유지할 수 있기 때문에,
		// alloc된 객체를 사용함.

		fontSpec.family = familyName;
		// An em size scales the spec's current size, so with size 16, "1.5em" gives 24. Any other
		// text is read as an absolute number, so "14px" gives 14.
		if( fontSize.endsWith("em") ) {
			fontSpec.size = fontSpec.size * atof(fontSize);
		} else {
			fontSpec.size = atof(fontSize);
		}
		// noScale changes only when font-no-scale is set; otherwise the spec keeps its earlier
		// value.
		if( noScaleValue != null && noScaleValue.length() > 0 ) {
			fontSpec.noScale = PapyrusObject.boolForValue(noScaleValue);
		}

		Font font = fontFactory.createFont(fontSpec);
		if( font instanceof PapyrusFont) {
			return ((PapyrusFont) font).getUIFont();
		}
		return null;
	}

	/**
	 * Returns 0 for an empty property; otherwise Impl converts the text and also receives the
	 * property name.
	 */
	public float resolveLengthForProperty(String name)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 ) {
			return mImpl.resolveLengthValueForProperty(name, value);
		}
		return 0;
	}

	/**
	 * A shorthand "x y" or "x,y" seeds both axes, and a single value fills both. For name
	 * "offset@wide" with offset@wide = "5,10" and offset-y@wide = "20", the parts become "5" and
	 * "20" before Impl resolves them.
	 */
	public Point resolvePointForProperty(String name)
	{
		String defaultValue = "0 0";
		String value = valueForProperty(name);
		if( value.length() > 0 ) {
			// 쉼표를 공백으로 치환.
			defaultValue = value.replace(",", " ");
		}

		ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(defaultValue, " ");
		ArrayList<String> defaults = new ArrayList<>();
		if( components.size() < 2 ) {
			defaults.add( components.get(0) );
			defaults.add( components.get(0) );
		} else {
			defaults.add( components.get(0) );
			defaults.add( components.get(1) );
		}

		String keyword = name;
		String modifier = null;
		// A modifier is kept only when the name contains exactly one '@'. It is moved after the
		// suffix, so offset@wide is looked up as offset-x@wide.
		ArrayList<String> names = NSString.getComponentsSeparatedByString(keyword, "@");
		keyword = names.get(0);
		if( names.size() == 2 ) {
			modifier = names.get(1);
		}

		ArrayList<String> suffixes = NSArray.getArrayWithObjects(new String[]{"-x", "-y"});
		for( int i = 0; i < suffixes.size(); i++ ) {
			String suffix = suffixes.get(i);

			String key = String.format("%s%s", keyword, suffix);
			if( modifier != null ) {
				key = String.format("%s@%s", key, modifier);
			}

			value = valueForProperty(key, defaults.get(i));

			defaults.set(i, value);
		}

		// Each part is resolved with an empty property name, because its text may come from either
		// the shorthand or a suffixed key.
		float x = mImpl.resolveLengthValueForProperty("", defaults.get(0));
		float y = mImpl.resolveLengthValueForProperty("", defaults.get(1));
		return new Point(x, y);
	}

	public Side resolveSideForProperty(String name)
	{
		String defaultValue = "0 0 0 0";
		String value = valueForProperty(name);
		if( value.length() > 0 ) {
			// 쉼표를 공백으로 치환.
			defaultValue = value.replace(",", " ");
		}

		ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(defaultValue, " ");
		ArrayList<String> defaults = new ArrayList<>();
		if( components.size() < 2 ) {
			defaults.add( components.get(0) );
			defaults.add( components.get(0) );
			defaults.add( components.get(0) );
			defaults.add( components.get(0) );
		} else if( components.size() < 4 ) {
			defaults.add( components.get(0) );
			defaults.add( components.get(1) );
			defaults.add( components.get(0) );
			defaults.add( components.get(1) );
		} else {
			defaults.add( components.get(0) );
			defaults.add( components.get(1) );
			defaults.add( components.get(2) );
			defaults.add( components.get(3) );
		}

		String keyword = name;
		String modifier = null;
		ArrayList<String> names = NSString.getComponentsSeparatedByString(keyword, "@");
		keyword = names.get(0);
		if( names.size() == 2 ) {
			modifier = names.get(1);
		}

		ArrayList<String> suffixes = NSArray.getArrayWithObjects(new String[]{"-top", "-right", "-bottom", "-left"});
		for( int i = 0; i < suffixes.size(); i++ ) {
			String suffix = suffixes.get(i);

			String key = String.format("%s%s", keyword, suffix);
			if( modifier != null ) {
				key = String.format("%s@%s", key, modifier);
			}

			value = valueForProperty(key, defaults.get(i));

			defaults.set(i, value);
		}

		float t = mImpl.resolveLengthValueForProperty("", defaults.get(0));
		float r = mImpl.resolveLengthValueForProperty("", defaults.get(1));
		float b = mImpl.resolveLengthValueForProperty("", defaults.get(2));
		float l = mImpl.resolveLengthValueForProperty("", defaults.get(3));
		return new Side(t, r, b, l);
	}

	/**
	 * Uses the same scheme as resolvePointForProperty with -width and -height suffixes, so "100"
	 * alone gives 100 by 100 before Impl resolves the lengths.
	 */
	public Size resolveSizeForProperty(String name)
	{
		String defaultValue = "0 0";
		String value = valueForProperty(name);
		if( value.length() > 0 ) {
			// 쉼표를 공백으로 치환.
			defaultValue = value.replace(",", " ");
		}

		ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(defaultValue, " ");
		ArrayList<String> defaults = new ArrayList<>();
		if( components.size() < 2 ) {
			defaults.add( components.get(0) );
			defaults.add( components.get(0) );
		} else {
			defaults.add( components.get(0) );
			defaults.add( components.get(1) );
		}

		String keyword = name;
		String modifier = null;
		ArrayList<String> names = NSString.getComponentsSeparatedByString(keyword, "@");
		keyword = names.get(0);
		if( names.size() == 2 ) {
			modifier = names.get(1);
		}

		ArrayList<String> suffixes = NSArray.getArrayWithObjects(new String[]{"-width", "-height"});
		for( int i = 0; i < suffixes.size(); i++ ) {
			String suffix = suffixes.get(i);

			String key = String.format("%s%s", keyword, suffix);
			if( modifier != null ) {
				key = String.format("%s@%s", key, modifier);
			}

			value = valueForProperty(key, defaults.get(i));

			defaults.set(i, value);
		}

		float width = mImpl.resolveLengthValueForProperty("", defaults.get(0));
		float height = mImpl.resolveLengthValueForProperty("", defaults.get(1));
		return new Size(width, height);
	}

	public Size sizeForProperty(String name, Size defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.sizeForValue(value);
		return defaultValue;
	}

	public NSText.NSTextAlignment textAlignmentForProperty(String name, NSText.NSTextAlignment defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return PapyrusObject.textAlignmentForValue(value);
		return defaultValue;
	}

	public String valueForProperty(String name)
	{
		return mImpl.getValueForProperty(name);
	}

	/**
	 * Returns defaultValue whenever the looked-up string is empty, even when defaultValue is
	 * itself empty.
	 */
	public String valueForProperty(String name, String defaultValue)
	{
		String value = valueForProperty(name);
		if( value.length() > 0 )
			return value;
		return defaultValue;
	}

	/**
	 * Tries "name@modifier" first, for example "color@pressed", and falls back to the plain name
	 * when that value is empty.
	 */
	public String valueForPropertyWithModifier(String name, String modifier)
	{
		String modifiedName = String.format("%s@%s", name, modifier);
		String value = valueForProperty(modifiedName);
		if( value.length() == 0 ) {
			value = valueForProperty(name);
		}
		return value;
	}

}
