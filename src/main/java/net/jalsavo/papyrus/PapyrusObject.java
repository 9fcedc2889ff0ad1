/*
 * Wraps one parsed layout object together with the index of its page and the view built for it.
 * Property lookups return an empty string instead of null. Whether the object is inline or block
 * depends on its node: a text node means inline. The static helpers turn property strings into
 * typed values: comma-separated numbers become points, sizes, rectangles, ranges and media times,
 * and keywords become enums, bit masks or platform constant strings. Keyword matching is exact and
 * case-sensitive, each keyword helper falls back to a fixed value for unknown input, and a null
 * value throws on the equals call.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIControl;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIVisualEffect;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.TextNode;

public class PapyrusObject {
    /**
     * Parsed object that supplies properties, type, node, offset and frame. Every instance getter
     * except the view and the page index reads from it.
     */
    private net.jalsavo.sbml.Object mObjectBox;
    /**
     * Stays null until setView is called, so callers must not assume a view exists right after
     * construction.
     */
    private UIView mView;
    /**
     * Page index fixed at construction; it is not taken from the parsed object.
     */
    private int mPageIndex;

    public PapyrusObject(net.jalsavo.sbml.Object objectBox, int pageIndex) {
        mObjectBox = objectBox;
        mPageIndex = pageIndex;
    }

    public UIView getView() {
        return mView;
    }

    public void setView(UIView view) {
        mView = view;
    }

    public net.jalsavo.sbml.Object getObjectBox() {
        return mObjectBox;
    }

    public ArrayList<String> getProperties() {
        return mObjectBox.getProperties();
    }

    public String valueForProperty(String property) {
        // A missing key gives "" instead of null, so callers can test length() without a null
        // check.
        String value = mObjectBox.getProps().get(property);
        if (value != null) {
            return value;
        }
        return "";
    }

    public String valueForPropertyWithModifier(String property, String modifier) {
        // Looks up "property@modifier" first, for example "width@landscape", and then plain
        // "width". An explicitly empty modified value also falls back to the plain property.
        String propertyWithModifier = String.format("%s@%s", property, modifier);
        String value = valueForProperty(propertyWithModifier);
        if (value.length() == 0) {
            value = valueForProperty(property);
        }
        return value;
    }

    public boolean isRandom() {
        // Only the exact string "yes" counts as true; "Yes", "true" or a missing property all give
        // false.
        String value = valueForProperty("random");
        if (value != null && value.equals("yes")) {
            return true;
        }
        return false;
    }

    public boolean isLazyLoading() {
        // Same exact "yes" rule as isRandom.
        String value = valueForProperty("lazy-loading");
        if (value != null && value.equals("yes")) {
            return true;
        }
        return false;
    }

    public String getType() {
        return mObjectBox.getType();
    }

    public String getIdentifier() {
        return valueForProperty("id");
    }

    public String getGroup() {
        return valueForProperty("group");
    }

    public String getOwner() {
        return valueForProperty("owner");
    }

    public String getValue() {
        return valueForProperty("value");
    }

    public String getPair() {
        return valueForProperty("pair");
    }

    public boolean isEqualToObject(PapyrusObject object, String keyPath) {
        String lhs = valueForProperty(keyPath);
        String rhs = object.valueForProperty(keyPath);
        // Both sides must be non-empty and equal. If both objects lack keyPath, both values are ""
        // and the result is false, so two objects without the property never match.
        return lhs.length() > 0 && lhs.equals(rhs);
    }

    public String getElementID() {
        return mObjectBox.getElementID();
    }

    public long getLocation() {
        return mObjectBox.getOffset();
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public boolean isInlineObject() {
        // A text node means the object sits inside running text; any other node type, or a null
        // node, is treated as a block.
        if (mObjectBox.getNode() instanceof TextNode) {
            return true;
        }
        return false;
    }

    public boolean isBlockObject() {
        return !isInlineObject();
    }

    public Rect getFrame() {
        return  mObjectBox.getRect();
    }

    public enum Display {
        None, Block, Inline
    }

    public Display getDisplay() {
        Display display = Display.None;
        // The display check comes first: an object that should not display is None even if its
        // node is a text node.
        if (mObjectBox.shouldDisplay()) {
            if (isInlineObject()) {
                display = Display.Inline;
            } else {
                display = Display.Block;
            }
        }
        return display;
    }

    public static int intForValue(String value) {
        return NSString.integerValue(value);
    }

    public static double doubleForValue(String value) {
        return NSString.doubleValue(value);
    }

    public static float floatForValue(String value) {
        return NSString.floatValue(value);
    }

    public static Point pointForValue(String value) {
        // Expects "x,y", for example "10, 20.5". Each part is trimmed and parsed, giving Point(10,
        // 20.5).
        ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ",");
        // Any count other than two, such as "10" or "1,2,3", gives the origin instead of a partial
        // point.
        if (components.size() != 2) {
            return new Point(0.0f, 0.0f);
        }
        float x = NSString.floatValue(components.get(0).trim());
        float y = NSString.floatValue(components.get(1).trim());
        return new Point(x, y);
    }

    public static Size sizeForValue(String value) {
        // Same "a,b" format as pointForValue: "320,480" gives a 320 by 480 size, and a wrong count
        // gives a zero size.
        ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ",");
        if (components.size() != 2) {
            return new Size(0.0f, 0.0f);
        }
        float width = NSString.floatValue(components.get(0).trim());
        float height = NSString.floatValue(components.get(1).trim());
        return new Size(width, height);
    }

    public static Rect rectForValue(String value) {
        ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ",");
        // Needs exactly four parts in left, top, width, height order: "0,0,100,50" gives a 100 by
        // 50 rectangle at the origin.
        if (components.size() != 4) {
            return new Rect(0.0f, 0.0f, 0.0f, 0.0f);
        }
        float left = NSString.floatValue(components.get(0).trim());
        float top = NSString.floatValue(components.get(1).trim());
        float width = NSString.floatValue(components.get(2).trim());
        float height = NSString.floatValue(components.get(3).trim());
        return new Rect(left, top, width, height);
    }

    public static NSRange rangeForValue(String value) {
        // "location,length", for example "5,3", is parsed with integer parsing; a wrong count
        // gives an empty range at 0.
        ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ",");
        if (components.size() != 2) {
            return new NSRange(0L, 0L);
        }
        int location = NSString.integerValue(components.get(0).trim());
        int length = NSString.integerValue(components.get(1).trim());
        return new NSRange(location, length);
    }

    public static BKMediaTime mediaTimeForValue(String value) {
        ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ",");
        // A malformed value falls back to the full time span instead of a zero span.
        if (components.size() != 2) {
            return BKMediaTime.getFullTime();
        }
        // Each part is parsed separately as a time interval, so begin and end can use whatever
        // time format NSString.timeInterval accepts.
        long beginTime = NSString.timeInterval(components.get(0).trim());
        long endTime = NSString.timeInterval(components.get(1).trim());
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(beginTime);
        mediaTime.setEndTime(endTime);
        return mediaTime;
    }

    public static Uri URLForValue(String value) {
        return NSURL.getURLWithString(value);
    }

    public static boolean boolForValue(String value) {
        // Same exact "yes" rule as the instance flags, with an explicit null check.
        if (value != null && value.equals("yes")) {
            return true;
        }
        return false;
    }

    public static int colorForValue(String value) {
        return UIColor.getColorFromString(value);
    }

    public static PapyrusFollowAction followActionForValue(String value) {
        // Any value other than "show" or "hide" falls through to Move.
        if (value.equals("show")) {
            return PapyrusFollowAction.Show;
        } else if (value.equals("hide")) {
            return PapyrusFollowAction.Hide;
        }
        return PapyrusFollowAction.Move;
    }

    public enum PapyrusFollowAction {
        Move, Show, Hide
    }

    public static BKGeometry.BKGravity gravityForValue(String value) {
        // Corner names are accepted in either order ("top-left" or "left-top"), and an unknown
        // name falls back to Center.
        if (value.equals("center")) {
            return BKGeometry.BKGravity.Center;
        } else if (value.equals("top")) {
            return BKGeometry.BKGravity.Top;
        } else if (value.equals("bottom")) {
            return BKGeometry.BKGravity.Bottom;
        } else if (value.equals("left")) {
            return BKGeometry.BKGravity.Left;
        } else if (value.equals("right")) {
            return BKGeometry.BKGravity.Right;
        } else if (value.equals("top-left") || value.equals("left-top")) {
            return BKGeometry.BKGravity.TopLeft;
        } else if (value.equals("top-right") || value.equals("right-top")) {
            return BKGeometry.BKGravity.TopRight;
        } else if (value.equals("bottom-left") || value.equals("left-bottom")) {
            return BKGeometry.BKGravity.BottomLeft;
        } else if (value.equals("bottom-right") || value.equals("right-bottom")) {
            return BKGeometry.BKGravity.BottomRight;
        }
        return BKGeometry.BKGravity.Center;
    }

    // Bit masks: 1 = left margin, 2 = width, 4 = right margin, 8 = top margin, 16 = height, 32 = bottom margin
    public static int autoresizingForValue(String value) {
        // The result is a sum of the mask bits. "flexible-size" is 2+16, width and height.
        // "flexible-margins" is 1+4+8+32, all four margins.
        if (value.equals("flexible-size")) {
            return 18;
        } else if (value.equals("flexible-margins")) {
            return 45;
        } else if (value.equals("width")) {
            return 2;
        } else if (value.equals("height")) {
            return 16;
        } else if (value.equals("top-left") || value.equals("left-top")) {
            // A corner or edge keeps fixed the margins it names and frees the opposite ones.
            // "top-left" is 4+32, so the right and bottom margins are flexible. "bottom-right" is
            // 1+8, so the left and top margins are flexible.
            return 36;
        } else if (value.equals("top-right") || value.equals("right-top")) {
            return 33;
        } else if (value.equals("bottom-left") || value.equals("left-bottom")) {
            return 12;
        } else if (value.equals("bottom-right") || value.equals("right-bottom")) {
            return 9;
        } else if (value.equals("top")) {
            // A single edge frees every other margin. "top" is 1+4+32, so the left, right and
            // bottom margins are flexible. "left" is 4+8+32.
            return 37;
        } else if (value.equals("bottom")) {
            return 13;
        } else if (value.equals("left")) {
            return 44;
        } else if (value.equals("right")) {
            return 41;
        }
        // An unknown name contributes no bits.
        return 0;
    }

    public static int autoresizingForValues(ArrayList<String> names) {
        // ORs the masks together, so ["width", "height"] gives 2|16 = 18, the same as
        // "flexible-size". Repeated names change nothing, and an empty list gives 0.
        int autoresizing = 0;
        for (String name : names) {
            autoresizing |= autoresizingForValue(name);
        }
        return autoresizing;
    }

    public static int orientationsForValues(ArrayList<String> names) {
        int orientations = 0;
        // Each name sets the bit at its orientation's ordinal. An unrecognized name still sets the
        // bit for Unknown, and duplicates collapse into one bit.
        for (String name : names) {
            BKGeometry.BKOrientation orientation = orientationForValue(name);
            int shift = orientation.ordinal();
            orientations |= (1 << shift);
        }
        return orientations;
    }

    public static BKGeometry.BKOrientation orientationForValue(String value) {
        if (value.equals("portrait")) {
            return BKGeometry.BKOrientation.Portrait;
        } else if (value.equals("landscape")) {
            return BKGeometry.BKOrientation.Landscape;
        }
        // Only the exact words "portrait" and "landscape" are recognized.
        return BKGeometry.BKOrientation.Unknown;
    }

    public static PapyrusGutterAlignment gutterAlignmentForValue(String value) {
        if (value.equals("left")) {
            return PapyrusGutterAlignment.Left;
        } else if (value.equals("right")) {
            return PapyrusGutterAlignment.Right;
        }
        // Anything other than "left" or "right" means no gutter.
        return PapyrusGutterAlignment.None;
    }

    public enum PapyrusGutterAlignment {
        Left, Right, None
    }

    public static BKAudioSession.BKAudioSessionType audioSessionTypeForValue(String value) {
        if (value.equals("transient")) {
            return BKAudioSession.BKAudioSessionType.Transient;
        } else if (value.equals("playback")) {
            return BKAudioSession.BKAudioSessionType.Playback;
        } else if (value.equals("record")) {
            return BKAudioSession.BKAudioSessionType.Record;
        } else if (value.equals("play-and-record")) {
            return BKAudioSession.BKAudioSessionType.PlayAndRecord;
        }
        // Unrecognized names map to None.
        return BKAudioSession.BKAudioSessionType.None;
    }

    public static NSParagraphStyle.NSLineBreakMode lineBreakModeForValue(String value) {
        if (value.equals("word-wrap")) {
            return NSParagraphStyle.NSLineBreakMode.WordWrapping;
        } else if (value.equals("character-wrap")) {
            return NSParagraphStyle.NSLineBreakMode.CharWrapping;
        } else if (value.equals("tail-truncation")) {
            return NSParagraphStyle.NSLineBreakMode.TruncatingTail;
        } else if (value.equals("middle-truncation")) {
            return NSParagraphStyle.NSLineBreakMode.TruncatingMiddle;
        } else if (value.equals("head-truncation")) {
            return NSParagraphStyle.NSLineBreakMode.TruncatingHead;
        }
        // The fallback is character wrapping, not word wrapping.
        return NSParagraphStyle.NSLineBreakMode.CharWrapping;
    }

    public static String intentCategoryForValue(String value) {
        if (value.equals("default")) {
            return Intent.CATEGORY_DEFAULT;
        } else if (value.equals("browsable")) {
            return Intent.CATEGORY_BROWSABLE;
        } else if (value.equals("launcher")) {
            return Intent.CATEGORY_LAUNCHER;
        } else if (value.equals("info")) {
            return Intent.CATEGORY_INFO;
        } else if (value.equals("home")) {
            return Intent.CATEGORY_HOME;
        } else if (value.equals("preference")) {
            return Intent.CATEGORY_PREFERENCE;
        }
        // Returns null for unrecognized names, so callers must check for null before adding a
        // category.
        return null;
    }

    public static String intentForValue(String value) {
        if (value.equals("settings")) {
            return Settings.ACTION_SETTINGS;
        } else if (value.equals("details-settings")) {
            return Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        } else if (value.equals("memory-card-settings")) {
            return Settings.ACTION_MEMORY_CARD_SETTINGS;
        } else if (value.equals("locale-settings")) {
            return Settings.ACTION_LOCALE_SETTINGS;
        } else if (value.equals("date-settings")) {
            return Settings.ACTION_DATE_SETTINGS;
        }
        // Returns null for unrecognized names, like intentCategoryForValue.
        return null;
    }

    public static UIControl.UIControlContentHorizontalAlignment contentHorizontalAlignmentForValue(String value) {
        if (value.equals("center")) {
            return UIControl.UIControlContentHorizontalAlignment.Center;
        } else if (value.equals("left")) {
            return UIControl.UIControlContentHorizontalAlignment.Left;
        } else if (value.equals("right")) {
            return UIControl.UIControlContentHorizontalAlignment.Right;
        }
        // Without a match the result is Fill, not Center.
        return UIControl.UIControlContentHorizontalAlignment.Fill;
    }

    public static UIView.UIViewContentMode contentModeForValue(String value) {
        if (value.equals("fit")) {
            return UIView.UIViewContentMode.FIT;
        } else if (value.equals("fill")) {
            return UIView.UIViewContentMode.FILL;
        } else if (value.equals("scale")) {
            return UIView.UIViewContentMode.SCALE;
        } else if (value.equals("stretch")) {
            return UIView.UIViewContentMode.STRETCH;
        } else if (value.equals("auto")) {
            return UIView.UIViewContentMode.AUTOMATIC;
        }
        // Unrecognized names, including "center", give CENTER.
        return UIView.UIViewContentMode.CENTER;
    }

    public static NSText.NSTextAlignment textAlignmentForValue(String value) {
        if (value.equals("left")) {
            return NSText.NSTextAlignment.Left;
        } else if (value.equals("right")) {
            return NSText.NSTextAlignment.Right;
        } else if (value.equals("center")) {
            return NSText.NSTextAlignment.Center;
        } else {
            // Any value other than "left" or "right" gives Center.
            return NSText.NSTextAlignment.Center;
        }
    }

    public static int indicatorStyleForValue(String value) {
        if (value.equals("white")) {
            // "white" maps to the plain progress bar style attribute. "gray" and any unknown value
            // map to the inverse style.
            return android.R.attr.progressBarStyle;
        } else if (value.equals("gray")) {
            return android.R.attr.progressBarStyleInverse;
        }
        return android.R.attr.progressBarStyleInverse;
    }

    public static PapyrusSelectMode selectModeForValue(String value) {
        if (value.equals("single")) {
            return PapyrusSelectMode.Single;
        } else if (value.equals("multiple")) {
            return PapyrusSelectMode.Multiple;
        }
        // Anything other than "single" or "multiple" turns selection off.
        return PapyrusSelectMode.None;
    }

    public enum PapyrusSelectMode {
        Single, Multiple, None
    }

    public static UIApplication.UIStatusBarStyle statusBarStyleForValue(String value) {
        // Both the hyphenated and the camel-case spellings are accepted.
        if (value.equals("dark-content") || value.equals("DarkContent")) {
            return UIApplication.UIStatusBarStyle.DarkContent;
        } else if (value.equals("light-content") || value.equals("LightContent")) {
            return UIApplication.UIStatusBarStyle.LightContent;
        }
        return UIApplication.UIStatusBarStyle.Default;
    }

    public static UIVisualEffect visualEffectForValue(String value) {
        return UIVisualEffect.getVisualEffectFromString(value);
    }
}
