package net.jalsavo.basekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.icu.text.Normalizer2;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * BaseKit NSString
 */
@SuppressWarnings("unchecked")
public class NSString {

    /**
     * This matches whole strings of digits with an optional fraction and no sign or exponent. "",
     * ".", "5." and ".5" all match.
     */
    private static final Pattern DECIMAL_NUMBER_PATTERN = Pattern.compile("[0-9]*(\\.[0-9]*)?");

    // String Utils

    public static String getStringWithInteger(long value) {
        return String.valueOf(value);
    }

    public static String getStringWithLongLong(long value) {
        return String.valueOf(value);
    }

    public static String getStringWithDouble(double value) {
        return String.valueOf(value);
    }

    /**
     * Strings are returned as they are and Numbers go through String.valueOf. Anything else is
     * serialized as JSON.
     */
    public static String getStringWithValue(Object value) {
        if (value instanceof String) {
            return (String)value;
        }
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        return BKJsonWriter.stringWithValue(value);
    }

    public static NSRange getRangeOfString(String aString, String aSearchString) {
        //-------------------------------------------------------------
        //  Returns a range containing one of the substring aSearchString
        //  or {NSNotFound, 0} if aSearchString is not found.
        //  For example:
        //    NSRange = getRangeOfString("ab_cd_ef", "cd")
        //    -> {3, 2}
        //    NSRange = getRangeOfString("ab_cd_ef", "gh")
        //    -> {Integer.MAX_VALUE - 1, 0}
        //-------------------------------------------------------------
        int offset = aString.indexOf(aSearchString);
        if (offset < 0) {
            // A miss is reported with location Integer.MAX_VALUE - 1 and length 0, not a negative
            // index. hasSubstring compares against this exact number, so the two must change
            // together.
            return new NSRange(BaseKit.NotFound, 0);
        }
        return new NSRange(offset, aSearchString.length());
    }

    /**
     * Reversal keeps surrogate pairs together, so characters outside the BMP stay intact.
     */
    public static String getReversedString(String aString) {
        //-------------------------------------------------------------
        //  Returns a new string in which the characters in a
        //  reverse order of the specified string object.
        //-------------------------------------------------------------
        return new StringBuffer(aString).reverse().toString();
    }

    /**
     * A null receiver gives false. A null prefix throws.
     */
    public static boolean hasPrefix(String aString, String prefix) {
        //-------------------------------------------------------------
        //  Returns a Boolean value that indicates whether a
        //  given string matches the beginning characters of the receiver.
        //-------------------------------------------------------------
        if (aString == null)    return false;
        return aString.startsWith(prefix);
    }

    /**
     * A null receiver gives false. A null suffix throws.
     */
    public static boolean hasSuffix(String aString, String suffix) {
        //-------------------------------------------------------------
        //  Returns a Boolean value that indicates whether a
        //  given string matches the ending characters of the receiver.
        //-------------------------------------------------------------
        if (aString == null)    return false;
        return aString.endsWith(suffix);
    }

    /**
     * The range must lie inside the string, or substring throws StringIndexOutOfBoundsException.
     */
    public static String getSubstringWithRange(String aString, NSRange aRange) {
        //-------------------------------------------------------------
        //  Returns a string containing the characters of the receiver
        //  that lie within a given range.
        //-------------------------------------------------------------
        return aString.substring((int)aRange.location, (int)aRange.getMax());
    }

    /**
     * Null input or an unknown encoding name ends in an exception, and the method returns null.
     */
    public static byte[] getDataUsingEncoding(String aString, String encoding) {
        //-------------------------------------------------------------
        //  Returns an NSData object containing a representation of
        //  the receiver encoded using a given encoding.
        //-------------------------------------------------------------
        try {
            return aString.getBytes(encoding);
        }
        catch (Exception ex) {
            return  null;
        }
    }

    /**
     * A null receiver is never equal, even to null. Use isEqualToStringIgnoreNull when two nulls
     * should match.
     */
    public static boolean isEqualToString(String aString, String anotherString) {
        //-------------------------------------------------------------
        //  Returns true iff the receiver is not null and equal to a given string.
        //-------------------------------------------------------------
        return ((aString != null) && (aString.equals(anotherString)));
    }

    public static boolean isEqualToStringIgnoreCase(String aString, String anotherString) {
        //-------------------------------------------------------------
        //  Returns true iff the receiver is not null and equal to a given string,
        //  ignoring case.
        //-------------------------------------------------------------
        return ((aString != null) && (aString.equalsIgnoreCase(anotherString)));
    }

    /**
     * Two nulls count as equal. A null paired with a non-null string never does.
     */
    public static boolean isEqualToStringIgnoreNull(String aString, String anotherString) {
        //-------------------------------------------------------------
        //  Returns true iff the receiver is equal to a given string,
        //  or both are null.
        //-------------------------------------------------------------
        return ((aString != null) && (aString.equals(anotherString)) ||
                ((aString == null) && (anotherString == null)));
    }

    public static String getStringByAppendingString(String a, String b) {
        //-------------------------------------------------------------
        //  Returns a new string made by appending a given string to the receiver.
        //-------------------------------------------------------------
        return a.concat(b);
    }

    /**
     * Null or unparseable input gives 0. parseDouble ignores leading and trailing whitespace and
     * accepts forms like "1e3".
     */
    public static double doubleValue(String a) {
        //-------------------------------------------------------------
        //  Returns the double value of the receiver, assuming it is a decimal representation.
        //-------------------------------------------------------------
        try {
            return Double.parseDouble(a);
        }
        catch (Exception ex) {
            return 0.0d;
        }
    }

    public static float floatValue(String a) {
        //-------------------------------------------------------------
        //  Returns the float value of the receiver, assuming it is a decimal representation.
        //-------------------------------------------------------------
        try {
            return Float.parseFloat(a);
        }
        catch (Exception ex) {
            return 0.0f;
        }
    }

    /**
     * Null, fractional ("1.5"), padded or out-of-range input gives 0, because parseLong accepts
     * only plain integers.
     */
    public static long longValue(String a) {
        //-------------------------------------------------------------
        //  Returns the long value of the receiver, assuming it is a decimal representation.
        //-------------------------------------------------------------
        try {
            return Long.parseLong(a);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Values outside the int range, such as "3000000000", give 0, the same as unparseable text.
     */
    public static int integerValue(String a) {
        //-------------------------------------------------------------
        //  Returns the integer value of the receiver, assuming it is a decimal representation.
        //-------------------------------------------------------------
        try {
            return Integer.parseInt(a);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public static byte[] UTF8String(String aString) {
        //-------------------------------------------------------------
        //  Returns the receiver encoded as UTF-8 bytes,
        //  or null if the encoding fails.
        //-------------------------------------------------------------
        return getDataUsingEncoding(aString, "UTF-8");
    }

    /**
     * Returns null when the pattern is invalid, nothing matches, the group index does not exist,
     * or the group did not take part in the match. The pattern is compiled again on every call.
     */
    public static String searchStringWithPattern(String aString, String pattern, int group) {
        //-------------------------------------------------------------
        //  Returns the substring matching the pattern.
        //-------------------------------------------------------------
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(aString);
            if (m.find()) {
                return m.group(group);
            }
        }
        catch (Exception ex) {
            // ignore
        }
        return null;
    }

    /**
     * The returned matcher is already positioned on the first match, so call group() right away;
     * find() moves on to the next match. Returns null for an invalid pattern or no match.
     */
    public static Matcher searchStringWithPattern(String aString, String pattern) {
        //-------------------------------------------------------------
        //  Returns the Matcher object matching the pattern.
        //-------------------------------------------------------------
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(aString);
            if (m.find()) {
                return m;
            }
        }
        catch (Exception ex) {
            // ignore
        }
        return null;
    }

    /**
     * replaceAll reads replaceString as a regex replacement, so "$" and "\" in it refer to groups
     * or escape characters. Use getStringByReplacingOccurrencesOfString for a literal replacement.
     */
    public static String getStringByReplacingMatchesOfPattern(String aString, String pattern, String replaceString) {
        //-------------------------------------------------------------
        //  Returns a new string in which all matches of a pattern in the receiver
        //  are replaced by a given string.
        // "<tag1><tag2>Hello</tag2></tag1>"
        //  => getStringByReplacingMatchesOfPattern(text, "<[^>]+>", "");
        //  => "Hello"
        //-------------------------------------------------------------
        return aString.replaceAll(pattern, replaceString);
    }

    /**
     * Both target and replacement are taken literally, with no regex meaning.
     */
    public static String getStringByReplacingOccurrencesOfString(String aString, String target, String replacement) {
        return aString.replace(target, replacement);
    }

    public static String getStringWithContentsOfFile(String path) {
        //-------------------------------------------------------------
        //  Returns a string created by reading data from the file named by path.
        //  If the file can't be opened or there's a problem converting the data
        //  to a string, returns nil
        //-------------------------------------------------------------
        try {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(reader);
            String line;
            StringBuilder sb = new StringBuilder();
            // Every line, including the last, gets "\n" appended, so "\r\n" endings become "\n"
            // and a file without a final newline gains one. An empty file gives "". Any I/O error
            // gives null.
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getStringWithContentsOfURL(Uri url) {
        //-------------------------------------------------------------
        //  Returns a string created by reading data from the URL.
        //-------------------------------------------------------------
        try (InputStreamReader reader = new InputStreamReader(URLUtils.getInputStream(url), StandardCharsets.UTF_8)) {
            BufferedReader in = new BufferedReader(reader);
            String line;
            StringBuilder sb = new StringBuilder();
            // The same line handling applies as for files: line endings become "\n" and the result
            // always ends with one. Any failure gives null.
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    //  MARK: - Percent-Encoding Operations

    public static String URLEncodedString(String aString) {
        //-------------------------------------------------------------
        //  Returns a representation of the receiver as a URL encoding.
        //-------------------------------------------------------------
        try {
            // This is form encoding, so a space becomes "+" and not "%20". If encoding fails, the
            // input is returned unchanged.
            return URLEncoder.encode(aString, "UTF-8");
        } catch (Exception ex) {
            return aString;
        }
    }

    public static String URLDecodedString(String aString) {
        //-------------------------------------------------------------
        //  Returns a representation of the receiver as a URL decoding.
        //-------------------------------------------------------------
        try {
            // "+" decodes to a space. A malformed escape such as "%zz" throws, and the input is
            // then returned unchanged.
            return URLDecoder.decode(aString, "UTF-8");
        } catch (Exception ex) {
            return aString;
        }
    }

    //  MARK: HTML tag decoding

    public static String HTMLEncodedString(String aString) {
        //-------------------------------------------------------------
        //  Returns a representation of the receiver as a HTML encoding.
        //-------------------------------------------------------------
        String ans = new String(aString);

        //  Character Entity References in HTML

        ans = ans.replaceAll("&", "&amp;");            //  ampersand, U+0026 ISOnum (first, so later entities are not escaped again)
        ans = ans.replaceAll("\"", "&quot;");            //  quotation mark       = APL quote, U+0022 ISOnum
        ans = ans.replaceAll("'", "&apos;");            //  apostrophe           = apostrophe, U+0027 ISOnum
        ans = ans.replaceAll("<", "&lt;");            //  less-than sign, U+003C ISOnum
        ans = ans.replaceAll(">", "&gt;");            //  greater-than sign, U+003E ISOnum

        //  General Punctuation
        ans = ans.replaceAll("‘", "&lsquo;");    //  left single quotation mark
        ans = ans.replaceAll("’", "&rsquo;");    //  right single quotation mark
        ans = ans.replaceAll("“", "&ldquo;");    //  left double quotation mark
        ans = ans.replaceAll("”", "&rdquo;");    //  right double quotation mark
        ans = ans.replaceAll("•", "&bull;");    //  bullet symbol
        ans = ans.replaceAll("…", "&hellip;");    //  horizontal ellipsis

        //  ISO 8859-1 Symbols

        ans = ans.replaceAll("¡", "&iexcl;");            //  inverted exclamation mark, U+00A1 ISOnum
        ans = ans.replaceAll("¢", "&cent;");            //  cent sign, U+00A2 ISOnum
        ans = ans.replaceAll("£", "&pound;");            //  pound sign, U+00A3 ISOnum
        ans = ans.replaceAll("¤", "&curren;");            //  currency sign, U+00A4 ISOnum
        ans = ans.replaceAll("¥", "&yen;");            //  yen sign = yuan sign, U+00A5 ISOnum
        ans = ans.replaceAll("¦", "&brvbar;");            //  broken bar = broken vertical bar, U+00A6 ISOnum
        ans = ans.replaceAll("§", "&sect;");            //  section sign, U+00A7 ISOnum
        ans = ans.replaceAll("¨", "&uml;");            //  diaeresis = spacing diaeresis, U+00A8 ISOdia
        ans = ans.replaceAll("©", "&copy;");            //  copyright sign, U+00A9 ISOnum
        ans = ans.replaceAll("ª", "&ordf;");            //  feminine ordinal indicator, U+00AA ISOnum
        ans = ans.replaceAll("«", "&laquo;");            //  left-pointing double angle quotation mark = left pointing guillemet, U+00AB ISOnum
        ans = ans.replaceAll("¬", "&not;");            //  not sign, U+00AC ISOnum
        ans = ans.replaceAll("    ", "&shy;");            //  soft hyphen = discretionary hyphen
        ans = ans.replaceAll("®", "&reg;");            //  registered sign = registered trade mark sign, U+00AE ISOnum
        ans = ans.replaceAll("¯", "&macr;");            //  macron = spacing macron = overline = APL overbar, U+00AF ISOdia
        ans = ans.replaceAll("°", "&deg;");            //  degree sign, U+00B0 ISOnum
        ans = ans.replaceAll("±       ", "&plusmn;");            //  plus-minus sign = plus-or-minus sign
        ans = ans.replaceAll("²", "&sup2;");            //  superscript two = superscript digit two = squared, U+00B2 ISOnum
        ans = ans.replaceAll("³", "&sup3;");            //  superscript three = superscript digit three = cubed, U+00B3 ISOnum
        ans = ans.replaceAll("´", "&acute;");            //  acute accent = spacing acute, U+00B4 ISOdia
        ans = ans.replaceAll("µ", "&micro;");            //  micro sign, U+00B5 ISOnum
        ans = ans.replaceAll("¶", "&para;");            //  pilcrow sign = paragraph sign, U+00B6 ISOnum
        ans = ans.replaceAll("·", "&middot;");            //  middle dot = Georgian comma = Greek middle dot, U+00B7 ISOnum
        ans = ans.replaceAll("¸", "&cedil;");            //  cedilla = spacing cedilla, U+00B8 ISOdia
        ans = ans.replaceAll("¹", "&sup1;");            //  superscript one = superscript digit one, U+00B9 ISOnum
        ans = ans.replaceAll("º", "&ordm;");            //  masculine ordinal indicator, U+00BA ISOnum
        ans = ans.replaceAll("»", "&raquo;");            //  right-pointing double angle quotation mark = right pointing guillemet, U+00BB ISOnum
        ans = ans.replaceAll("¼", "&frac14;");            //  vulgar fraction one quarter = fraction one quarter, U+00BC ISOnum
        ans = ans.replaceAll("½", "&frac12;");            //  vulgar fraction one half = fraction one half, U+00BD ISOnum
        ans = ans.replaceAll("¾", "&frac34;");            //  vulgar fraction three quarters = fraction three quarters, U+00BE ISOnum
        ans = ans.replaceAll("¿", "&iquest;");            //  inverted question mark = turned question mark, U+00BF ISOnum
        ans = ans.replaceAll("×", "&times;");            //  multiplication sign, U+00D7 ISOnum
        ans = ans.replaceAll("÷", "&divide;");            //  division sign, U+00F7 ISOnum

        //  ISO 8859-1 Characters

        ans = ans.replaceAll("À", "&Agrave;");            //  capital a, grave accent, U+00C0 ISOlat1?
        ans = ans.replaceAll("Á", "&Aacute;");            //  capital a, acute accent, U+00C1 ISOlat1?
        ans = ans.replaceAll("Â", "&Acirc;");            //  capital a, circumflex accent, U+00C2 ISOlat1?
        ans = ans.replaceAll("Ã", "&Atilde;");            //  capital a, tilde, U+00C3 ISOlat1?
        ans = ans.replaceAll("Ä", "&Auml;");            //  capital a, diaeresis, U+00C4 ISOlat1?
        ans = ans.replaceAll("Å", "&Aring;");            //  capital a, ring, U+00C5 ISOlat1?
        ans = ans.replaceAll("Æ", "&AElig;");            //  capital ae, U+00C6 ISOlat1?
        ans = ans.replaceAll("Ç", "&Ccedil;");            //  capital c, cedilla, U+00C7 ISOlat1?
        ans = ans.replaceAll("È", "&Egrave;");            //  capital e, grave accent, U+00C8 ISOlat1?
        ans = ans.replaceAll("É", "&Eacute;");            //  capital e, acute accent, U+00C9 ISOlat1?
        ans = ans.replaceAll("Ê", "&Ecirc;");            //  capital e, circumflex accent, U+00CA ISOlat1?
        ans = ans.replaceAll("Ë", "&Euml;");            //  capital e, diaeresis, U+00CB ISOlat1?
        ans = ans.replaceAll("Ì", "&Igrave;");            //  capital i, grave accent, U+00CC ISOlat1?
        ans = ans.replaceAll("Í", "&Iacute;");            //  capital i, acute accent, U+00CD ISOlat1?
        ans = ans.replaceAll("Î", "&Icirc;");            //  capital i, circumflex accent, U+00CE ISOlat1?
        ans = ans.replaceAll("Ï", "&Iuml;");            //  capital i, diaeresis, U+00CF ISOlat1?
        ans = ans.replaceAll("Ð", "&ETH;");            //  capital eth, Icelandic, U+00D0 ISOlat1?
        ans = ans.replaceAll("Ñ", "&Ntilde;");            //  capital n, tilde, U+00D1 ISOlat1?
        ans = ans.replaceAll("Ò", "&Ograve;");            //  capital o, grave accent, U+00D2 ISOlat1?
        ans = ans.replaceAll("Ó", "&Oacute;");            //  capital o, acute accent, U+00D3 ISOlat1?
        ans = ans.replaceAll("Ô", "&Ocirc;");            //  capital o, circumflex accent, U+00D4 ISOlat1?
        ans = ans.replaceAll("Õ", "&Otilde;");            //  capital o, tilde, U+00D5 ISOlat1?
        ans = ans.replaceAll("Ö", "&Ouml;");            //  capital o, diaeresis, U+00D6 ISOlat1?
        ans = ans.replaceAll("Ø", "&Oslash;");            //  capital o, slash, U+00D8 ISOlat1?
        ans = ans.replaceAll("Ù", "&Ugrave;");            //  capital u, grave accent, U+00D9 ISOlat1?
        ans = ans.replaceAll("Ú", "&Uacute;");            //  capital u, acute accent, U+00DA ISOlat1?
        ans = ans.replaceAll("Û", "&Ucirc;");            //  capital u, circumflex accent, U+00DB ISOlat1?
        ans = ans.replaceAll("Ü", "&Uuml;");            //  capital u, diaeresis, U+00DC ISOlat1?
        ans = ans.replaceAll("Ý", "&Yacute;");            //  capital y, acute accent, U+00DD ISOlat1?
        ans = ans.replaceAll("Þ", "&THORN;");            //  capital THORN, Icelandic, U+00DE ISOlat1?
        ans = ans.replaceAll("ß", "&szlig;");            //  small sharp s, German (sz ligature), U+00DF ISOlat1?
        ans = ans.replaceAll("à", "&agrave;");            //  small a, grave accent, U+00E0 ISOlat1?
        ans = ans.replaceAll("á", "&aacute;");            //  small a, acute accent, U+00E1 ISOlat1?
        ans = ans.replaceAll("â", "&acirc;");            //  small a, circumflex accent, U+00E2 ISOlat1?
        ans = ans.replaceAll("ã", "&atilde;");            //  small a, tilde, U+00E3 ISOlat1?
        ans = ans.replaceAll("ä", "&auml;");            //  small a, diaeresis, U+00E4 ISOlat1?
        ans = ans.replaceAll("å", "&aring;");            //  small a, ring, U+00E5 ISOlat1?
        ans = ans.replaceAll("æ", "&aelig;");            //  small ae, U+00E6 ISOlat1?
        ans = ans.replaceAll("ç", "&ccedil;");            //  small c, cedilla, U+00E7 ISOlat1?
        ans = ans.replaceAll("è", "&egrave;");            //  small e, grave accent, U+00E8 ISOlat1?
        ans = ans.replaceAll("é", "&eacute;");            //  small e, acute accent, U+00E9 ISOlat1?
        ans = ans.replaceAll("ê", "&ecirc;");            //  small e, circumflex accent, U+00EA ISOlat1?
        ans = ans.replaceAll("ë", "&euml;");            //  small e, diaeresis, U+00EB ISOlat1?
        ans = ans.replaceAll("ì", "&igrave;");            //  small i, grave accent, U+00EC ISOlat1?
        ans = ans.replaceAll("í", "&iacute;");            //  small i, acute accent, U+00ED ISOlat1?
        ans = ans.replaceAll("î", "&icirc;");            //  small i, circumflex accent, U+00EE ISOlat1?
        ans = ans.replaceAll("ï", "&iuml;");            //  small i, diaeresis, U+00EF ISOlat1?
        ans = ans.replaceAll("ð", "&eth;");            //  small eth, Icelandic, U+00F0 ISOlat1?
        ans = ans.replaceAll("ñ", "&ntilde;");            //  small n, tilde, U+00F1 ISOlat1?
        ans = ans.replaceAll("ò", "&ograve;");            //  small o, grave accent, U+00F2 ISOlat1?
        ans = ans.replaceAll("ó", "&oacute;");            //  small o, acute accent, U+00F3 ISOlat1?
        ans = ans.replaceAll("ô", "&ocirc;");            //  small o, circumflex accent, U+00F4 ISOlat1?
        ans = ans.replaceAll("õ", "&otilde;");            //  small o, tilde, U+00F5 ISOlat1?
        ans = ans.replaceAll("ö", "&ouml;");            //  small o, diaeresis, U+00F6 ISOlat1?
        ans = ans.replaceAll("ø", "&oslash;");            //  small o, slash, U+00F8 ISOlat1?
        ans = ans.replaceAll("ù", "&ugrave;");            //  small u, grave accent, U+00F9 ISOlat1?
        ans = ans.replaceAll("ú", "&uacute;");            //  small u, acute accent, U+00FA ISOlat1?
        ans = ans.replaceAll("û", "&ucirc;");            //  small u, circumflex accent, U+00FB ISOlat1?
        ans = ans.replaceAll("ü", "&uuml;");            //  small u, diaeresis, U+00FC ISOlat1?
        ans = ans.replaceAll("ý", "&yacute;");            //  small y, acute accent, U+00FD ISOlat1?
        ans = ans.replaceAll("þ", "&thorn;");            //  small thorn, Icelandic, U+00FE ISOlat1?
        ans = ans.replaceAll("ÿ", "&yuml;");            //  small y, diaeresis, U+00FF ISOlat1?

        return ans;
    }

    public static String HTMLDecodedString(String aString) {
        //-------------------------------------------------------------
        //  Returns a representation of the receiver as a decoded HTML text.
        //-------------------------------------------------------------
        String ans = new String(aString);

        //  Character Entity References in HTML

        ans = ans.replaceAll("&nbsp;", "\u00A0");        //  non-breaking space, U+00A0 ISOnum
        ans = ans.replaceAll("&ensp;", "\u2002");        //  en space, U+2002 ISOnum
        ans = ans.replaceAll("&emsp;", "\u2003");        //  em space, U+2003 ISOnum
        ans = ans.replaceAll("&thinsp;", "\u2009");    //  thin space, U+2009 ISOnum

        ans = ans.replaceAll("&quot;", "\"");            //  quotation mark, U+0022 ISOnum
        ans = ans.replaceAll("&apos;", "'");            //  apostrophe, U+0027 ISOnum
        ans = ans.replaceAll("&lt;", "<");            //  less-than sign, U+003C ISOnum
        ans = ans.replaceAll("&gt;", ">");            //  greater-than sign, U+003E ISOnum

        //  General Punctuation

        ans = ans.replaceAll("&lsquo;", "‘");    //  left single quotation mark
        ans = ans.replaceAll("&rsquo;", "’");    //  right single quotation mark
        ans = ans.replaceAll("&ldquo;", "“");    //  left double quotation mark
        ans = ans.replaceAll("&rdquo;", "”");    //  right double quotation mark
        ans = ans.replaceAll("&bull;", "•");    //  bullet symbol
        ans = ans.replaceAll("&hellip;", "…");    //  horizontal ellipsis

        //  ISO 8859-1 Symbols

        ans = ans.replaceAll("&iexcl;", "¡");            //  inverted exclamation mark, U+00A1 ISOnum
        ans = ans.replaceAll("&cent;", "¢");            //  cent sign, U+00A2 ISOnum
        ans = ans.replaceAll("&pound;", "£");            //  pound sign, U+00A3 ISOnum
        ans = ans.replaceAll("&curren;", "¤");            //  currency sign, U+00A4 ISOnum
        ans = ans.replaceAll("&yen;", "¥");            //  yen sign = yuan sign, U+00A5 ISOnum
        ans = ans.replaceAll("&brvbar;", "¦");            //  broken bar = broken vertical bar, U+00A6 ISOnum
        ans = ans.replaceAll("&sect;", "§");            //  section sign, U+00A7 ISOnum
        ans = ans.replaceAll("&uml;", "¨");            //  diaeresis = spacing diaeresis, U+00A8 ISOdia
        ans = ans.replaceAll("&copy;", "©");            //  copyright sign, U+00A9 ISOnum
        ans = ans.replaceAll("&ordf;", "ª");            //  feminine ordinal indicator, U+00AA ISOnum
        ans = ans.replaceAll("&laquo;", "«");            //  left-pointing double angle quotation mark = left pointing guillemet, U+00AB ISOnum
        ans = ans.replaceAll("&not;", "¬");            //  not sign, U+00AC ISOnum
        ans = ans.replaceAll("&shy;", "    ");            //  soft hyphen = discretionary hyphen
        ans = ans.replaceAll("&reg;", "®");            //  registered sign = registered trade mark sign, U+00AE ISOnum
        ans = ans.replaceAll("&macr;", "¯");            //  macron = spacing macron = overline = APL overbar, U+00AF ISOdia
        ans = ans.replaceAll("&deg;", "°");            //  degree sign, U+00B0 ISOnum
        ans = ans.replaceAll("&plusmn;", "±       ");            //  plus-minus sign = plus-or-minus sign
        ans = ans.replaceAll("&sup2;", "²");            //  superscript two = superscript digit two = squared, U+00B2 ISOnum
        ans = ans.replaceAll("&sup3;", "³");            //  superscript three = superscript digit three = cubed, U+00B3 ISOnum
        ans = ans.replaceAll("&acute;", "´");            //  acute accent = spacing acute, U+00B4 ISOdia
        ans = ans.replaceAll("&micro;", "µ");            //  micro sign, U+00B5 ISOnum
        ans = ans.replaceAll("&para;", "¶");            //  pilcrow sign = paragraph sign, U+00B6 ISOnum
        ans = ans.replaceAll("&middot;", "·");            //  middle dot = Georgian comma = Greek middle dot, U+00B7 ISOnum
        ans = ans.replaceAll("&cedil;", "¸");            //  cedilla = spacing cedilla, U+00B8 ISOdia
        ans = ans.replaceAll("&sup1;", "¹");            //  superscript one = superscript digit one, U+00B9 ISOnum
        ans = ans.replaceAll("&ordm;", "º");            //  masculine ordinal indicator, U+00BA ISOnum
        ans = ans.replaceAll("&raquo;", "»");            //  right-pointing double angle quotation mark = right pointing guillemet, U+00BB ISOnum
        ans = ans.replaceAll("&frac14;", "¼");            //  vulgar fraction one quarter = fraction one quarter, U+00BC ISOnum
        ans = ans.replaceAll("&frac12;", "½");            //  vulgar fraction one half = fraction one half, U+00BD ISOnum
        ans = ans.replaceAll("&frac34;", "¾");            //  vulgar fraction three quarters = fraction three quarters, U+00BE ISOnum
        ans = ans.replaceAll("&iquest;", "¿");            //  inverted question mark = turned question mark, U+00BF ISOnum
        ans = ans.replaceAll("&times;", "×");            //  multiplication sign, U+00D7 ISOnum
        ans = ans.replaceAll("&divide;", "÷");            //  division sign, U+00F7 ISOnum

        //  ISO 8859-1 Characters

        ans = ans.replaceAll("&Agrave;", "À");            //  capital a, grave accent, U+00C0 ISOlat1
        ans = ans.replaceAll("&Aacute;", "Á");            //  capital a, acute accent, U+00C1 ISOlat1
        ans = ans.replaceAll("&Acirc;", "Â");            //  capital a, circumflex accent, U+00C2 ISOlat1
        ans = ans.replaceAll("&Atilde;", "Ã");            //  capital a, tilde, U+00C3 ISOlat1
        ans = ans.replaceAll("&Auml;", "Ä");            //  capital a, diaeresis, U+00C4 ISOlat1
        ans = ans.replaceAll("&Aring;", "Å");            //  capital a, ring, U+00C5 ISOlat1
        ans = ans.replaceAll("&AElig;", "Æ");            //  capital ae, U+00C6 ISOlat1
        ans = ans.replaceAll("&Ccedil;", "Ç");            //  capital c, cedilla, U+00C7 ISOlat1
        ans = ans.replaceAll("&Egrave;", "È");            //  capital e, grave accent, U+00C8 ISOlat1
        ans = ans.replaceAll("&Eacute;", "É");            //  capital e, acute accent, U+00C9 ISOlat1
        ans = ans.replaceAll("&Ecirc;", "Ê");            //  capital e, circumflex accent, U+00CA ISOlat1
        ans = ans.replaceAll("&Euml;", "Ë");            //  capital e, diaeresis, U+00CB ISOlat1
        ans = ans.replaceAll("&Igrave;", "Ì");            //  capital i, grave accent, U+00CC ISOlat1
        ans = ans.replaceAll("&Iacute;", "Í");            //  capital i, acute accent, U+00CD ISOlat1
        ans = ans.replaceAll("&Icirc;", "Î");            //  capital i, circumflex accent, U+00CE ISOlat1
        ans = ans.replaceAll("&Iuml;", "Ï");            //  capital i, diaeresis, U+00CF ISOlat1
        ans = ans.replaceAll("&ETH;", "Ð");            //  capital eth, Icelandic, U+00D0 ISOlat1
        ans = ans.replaceAll("&Ntilde;", "Ñ");            //  capital n, tilde, U+00D1 ISOlat1
        ans = ans.replaceAll("&Ograve;", "Ò");            //  capital o, grave accent, U+00D2 ISOlat1
        ans = ans.replaceAll("&Oacute;", "Ó");            //  capital o, acute accent, U+00D3 ISOlat1
        ans = ans.replaceAll("&Ocirc;", "Ô");            //  capital o, circumflex accent, U+00D4 ISOlat1
        ans = ans.replaceAll("&Otilde;", "Õ");            //  capital o, tilde, U+00D5 ISOlat1
        ans = ans.replaceAll("&Ouml;", "Ö");            //  capital o, diaeresis, U+00D6 ISOlat1
        ans = ans.replaceAll("&Oslash;", "Ø");            //  capital o, slash, U+00D8 ISOlat1
        ans = ans.replaceAll("&Ugrave;", "Ù");            //  capital u, grave accent, U+00D9 ISOlat1
        ans = ans.replaceAll("&Uacute;", "Ú");            //  capital u, acute accent, U+00DA ISOlat1
        ans = ans.replaceAll("&Ucirc;", "Û");            //  capital u, circumflex accent, U+00DB ISOlat1
        ans = ans.replaceAll("&Uuml;", "Ü");            //  capital u, diaeresis, U+00DC ISOlat1
        ans = ans.replaceAll("&Yacute;", "Ý");            //  capital y, acute accent, U+00DD ISOlat1
        ans = ans.replaceAll("&THORN;", "Þ");            //  capital THORN, Icelandic, U+00DE ISOlat1
        ans = ans.replaceAll("&szlig;", "ß");            //  small sharp s, German (sz ligature), U+00DF ISOlat1
        ans = ans.replaceAll("&agrave;", "à");            //  small a, grave accent, U+00E0 ISOlat1
        ans = ans.replaceAll("&aacute;", "á");            //  small a, acute accent, U+00E1 ISOlat1
        ans = ans.replaceAll("&acirc;", "â");            //  small a, circumflex accent, U+00E2 ISOlat1
        ans = ans.replaceAll("&atilde;", "ã");            //  small a, tilde, U+00E3 ISOlat1
        ans = ans.replaceAll("&auml;", "ä");            //  small a, diaeresis, U+00E4 ISOlat1
        ans = ans.replaceAll("&aring;", "å");            //  small a, ring, U+00E5 ISOlat1
        ans = ans.replaceAll("&aelig;", "æ");            //  small ae, U+00E6 ISOlat1
        ans = ans.replaceAll("&ccedil;", "ç");            //  small c, cedilla, U+00E7 ISOlat1
        ans = ans.replaceAll("&egrave;", "è");            //  small e, grave accent, U+00E8 ISOlat1
        ans = ans.replaceAll("&eacute;", "é");            //  small e, acute accent, U+00E9 ISOlat1
        ans = ans.replaceAll("&ecirc;", "ê");            //  small e, circumflex accent, U+00EA ISOlat1
        ans = ans.replaceAll("&euml;", "ë");            //  small e, diaeresis, U+00EB ISOlat1
        ans = ans.replaceAll("&igrave;", "ì");            //  small i, grave accent, U+00EC ISOlat1
        ans = ans.replaceAll("&iacute;", "í");            //  small i, acute accent, U+00ED ISOlat1
        ans = ans.replaceAll("&icirc;", "î");            //  small i, circumflex accent, U+00EE ISOlat1
        ans = ans.replaceAll("&iuml;", "ï");            //  small i, diaeresis, U+00EF ISOlat1
        ans = ans.replaceAll("&eth;", "ð");            //  small eth, Icelandic, U+00F0 ISOlat1
        ans = ans.replaceAll("&ntilde;", "ñ");            //  small n, tilde, U+00F1 ISOlat1
        ans = ans.replaceAll("&ograve;", "ò");            //  small o, grave accent, U+00F2 ISOlat1
        ans = ans.replaceAll("&oacute;", "ó");            //  small o, acute accent, U+00F3 ISOlat1
        ans = ans.replaceAll("&ocirc;", "ô");            //  small o, circumflex accent, U+00F4 ISOlat1
        ans = ans.replaceAll("&otilde;", "õ");            //  small o, tilde, U+00F5 ISOlat1
        ans = ans.replaceAll("&ouml;", "ö");            //  small o, diaeresis, U+00F6 ISOlat1
        ans = ans.replaceAll("&oslash;", "ø");            //  small o, slash, U+00F8 ISOlat1
        ans = ans.replaceAll("&ugrave;", "ù");            //  small u, grave accent, U+00F9 ISOlat1
        ans = ans.replaceAll("&uacute;", "ú");            //  small u, acute accent, U+00FA ISOlat1
        ans = ans.replaceAll("&ucirc;", "û");            //  small u, circumflex accent, U+00FB ISOlat1
        ans = ans.replaceAll("&uuml;", "ü");            //  small u, diaeresis, U+00FC ISOlat1
        ans = ans.replaceAll("&yacute;", "ý");            //  small y, acute accent, U+00FD ISOlat1
        ans = ans.replaceAll("&thorn;", "þ");            //  small thorn, Icelandic, U+00FE ISOlat1
        ans = ans.replaceAll("&yuml;", "ÿ");            //  small y, diaeresis, U+00FF ISOlat1

        //  Char codes

        ArrayList<MatchResult> matches = NSArray.getReversedArray(PatternUtils.getMatchesInString(Pattern.compile("&#([0-9]+);"), ans));
        for(MatchResult match: matches) {
            String t = ans.substring(match.start(1), match.end(1));
            // The code point is narrowed to a single char, so only the low 16 bits survive. For
            // example, "&#65;" becomes "A". Digits that do not parse as a long give 0.
            String u = NSString.getStringWithUnicode(NSString.longValue(t));
            ans = NSString.getStringByReplacingCharactersInRange(ans, new NSRange(match.start(0), match.end(0) - match.start(0)), u);
        }

        ans = ans.replaceAll("&amp;", "&");            //  ampersand, U+0026 ISOnum

        return ans;
    }

    //  MARK: - Text Metrics and Drawing

    public static Size getSizeWithFont(String text, UIFont font) {
        return getSizeWithPaint(text, font.getPaint());
    }

    public static Size getSizeWithPaint(String text, Paint paint) {
        float width = paint.measureText(text);
        // The height is one line's font spacing whatever the text holds. Newlines are neither
        // counted nor measured as breaks.
        float height = paint.getFontSpacing();
        return new Size(width, height);
    }

    public static Size getBoundingSize(String text, Size size, UIFont font, float lineSpacing, NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        return getBoundingSize(text, size, font, lineSpacing, lineBreakMode, 0);
    }

    public static Size getBoundingSize(String text, Size size, UIFont font, float lineSpacing, NSParagraphStyle.NSLineBreakMode lineBreakMode, int numberOfLines) {
        TextPaint textPaint = font.getPaint();
        String boundingText = StringUtils.getBoundingText(text, size, textPaint, lineSpacing, lineBreakMode, numberOfLines);
        // split drops trailing empty strings, so blank lines at the end are not counted. An empty
        // text still yields one line, so the height is never below one font spacing.
        String[] lines = boundingText.split("\n");
        float w = 0, h = 0;
        for(String line: lines) {
            // The width is the widest line and the height is the line count times the font
            // spacing. lineSpacing only affects how the text is broken, not this height.
            w = Math.max(w, textPaint.measureText(line));
            h += textPaint.getFontSpacing();
        }
        return new Size(w, h);
    }

    public static void drawAtPoint(String string, Canvas canvas, Point point, UIFont font, int color) {
        drawAtPoint(string, canvas, point, font, color, 0f);
    }

    public static void drawAtPoint(String string, Canvas canvas, Point point, UIFont font, int color, float lineSpacing) {
        Paint p = font.getPaint();
        // drawText places x according to the paint's alignment, so LEFT makes point.x the left
        // edge. point.y is the baseline. lineSpacing is not used here.
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(color);
        canvas.drawText(string, point.x, point.y, font.getPaint());
    }

    public static void drawInRect(String text, Canvas canvas, Rect rect, UIFont font, int color, float lineSpacing, NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        drawInRect(text, canvas, rect, font, color, lineSpacing, lineBreakMode, NSText.NSTextAlignment.Left, 0);
    }

    public static void drawInRect(String text, Canvas canvas, Rect rect, UIFont font, int color, float lineSpacing, NSParagraphStyle.NSLineBreakMode lineBreakMode, NSText.NSTextAlignment textAlignment, int numberOfLines) {
        TextPaint textPaint = font.getPaint();

        // [0] Get text lines
        String boundingText = StringUtils.getBoundingText(text, rect.size(), textPaint, lineSpacing, lineBreakMode, numberOfLines);
        String[] lines = boundingText.split("\n");

        // [1] Calc text draw position
        float x = 0;
        float y = (rect.height - textPaint.getFontSpacing() * lines.length) / 2f + rect.y;

        // [2] Draw text each lines
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(color);

        for(String line: lines) {
            float lw2 = textPaint.measureText(line) / 2;
            // Left alignment puts the line's centre half its width inside rect.x. For a 40-wide
            // line in a rect at x 10 and width 100, that is 30. Right alignment gives 110 - 20 =
            // 90.
            x = rect.x + lw2;
            // drawText takes a baseline, so the baseline sits one font spacing minus the descent
            // below the line's top.
            float lh = textPaint.getFontSpacing() - textPaint.descent();

            if (textAlignment == NSText.NSTextAlignment.Center)
                x = rect.getMidX();
            if (textAlignment == NSText.NSTextAlignment.Right)
                x = rect.getMaxX() - lw2;

            canvas.drawText(line, x, lh + y, textPaint);
            y += textPaint.getFontSpacing();
        }
    }

    /**
     * The whole string must match, not just a prefix. A null argument throws.
     */
    public static boolean isDecimalNumber(String string) {
        Matcher matcher = DECIMAL_NUMBER_PATTERN.matcher(string);
        return matcher.matches();
    }

    /**
     * This splits on ',', trims each piece and drops empty ones: "a, ,b" gives [a, b]. The
     * elements are always Strings, whatever T is.
     */
    public static <T> ArrayList<T> values(String input) {
        ArrayList<T> values = new ArrayList<>();
        ArrayList<String> lines = getComponentsSeparatedByString(input, ",");
        for(String line: lines) {
            String value = getStringByTrimmingWhitespaces(line);
            if (value.length() > 0)
                values.add((T)value);
        }
        return values;
    }

    /**
     * This works like values() but splits on ';'.
     */
    public static <T> ArrayList<T> options(String input) {
        ArrayList<T> options = new ArrayList<>();
        ArrayList<String> lines = getComponentsSeparatedByString(input, ";");
        for(String line: lines) {
            String value = getStringByTrimmingWhitespaces(line);
            if (value.length() > 0)
                options.add((T)value);
        }
        return options;
    }

    public static <T> HashMap<String, T> params(String input) {
        HashMap<String, T> params = new HashMap<>();
        // Names cannot contain '=', ',' or a space. A quoted value may hold commas. An unquoted
        // value runs to the next comma, trailing spaces included. For example, a=1, b="x, y" gives
        // {a: "1", b: "x, y"}, and a=1 ,b=2 keeps the value "1 ".
        Matcher matcher = Pattern.compile("([^=, ]+)=(\"([^\"]*)\"|[^,]+)").matcher(input);
        while (matcher.find()) {
            String n = matcher.group(1);
            String v = matcher.group(2);
            // For a quoted value, group 3 holds the text without the quotes. An empty pair of
            // quotes gives "". A repeated name keeps its last value.
            if (v.startsWith("\"")) {
                v = matcher.group(3);
            }
            params.put(n, (T)v);
        }
        return params;
    }

    /**
     * A parent of "" leaves the child as it is, so "" with "b" gives "b", as Android's File does
     * (the JVM's File would resolve it against the root, "/b").
     */
    public static String getStringByAppendingPathComponent(String path, String component) {
        return new File("".equals(path) ? null : path, component).getPath();
    }

    /**
     * "/a/b" gives "/a". A bare name such as "file.txt", or "/", has no parent and gives "".
     */
    public static String getStringByDeletingLastPathComponent(String path) {
        File file = new File(path);
        String parent = file.getParent();
        if (parent != null) {
            return parent;
        }
        return "";
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    public static String getStringWithByteArray(ArrayList<Byte> byteArray) {
        int size = byteArray.size();
        byte[] bytes = new byte[size];
        for(int i = 0; i < size; i++) {
            bytes[i] = byteArray.get(i);
        }
        return new String(bytes, 0, size);
    }

    public static String getStringWithData(byte[] data) {
        // The bytes are decoded with the platform default charset.
        return new String(data, 0, data.length);
    }

    /**
     * A null string sorts as "", so compare(null, "") is 0.
     */
    public static int compare(String string1, String string2) {
        return safeString(string1).compareTo(safeString(string2));
    }

    public static String safeString(String string) {
        return (string == null) ? "" : string;
    }

    /**
     * The value is cast to char, so only the low 16 bits are kept.
     */
    public static String getStringWithUnicode(long unicode) {
        return "" + (char)unicode;
    }

    /**
     * The whole string must match. An invalid pattern gives false instead of throwing.
     */
    public static boolean matchesStringWithPattern(String string, String pattern) {
        boolean ans = false;
        try {
            Matcher matcher = Pattern.compile(pattern).matcher(string);
            ans = matcher.matches();
        }
        catch (Exception ex) {
            // invalid pattern: no match
        }
        return ans;
    }

    public static boolean hasSubstring(String aString, String aSearchString) {
        // getRangeOfString reports a miss with the location BaseKit.NotFound.
        return NSString.getRangeOfString(aString, aSearchString).location != BaseKit.NotFound;
    }

    public static String getSubstringFromIndex(String aString, int index) {
        return aString.substring(index);
    }

    public static String getSubstringToIndex(String aString, int index) {
        return aString.substring(0, index);
    }

    /**
     * Unlike the string variant, the character set's pattern is used as a regex. A limit of -1
     * keeps trailing empty components.
     */
    public static ArrayList<String> getComponentsSeparatedByCharactersInSet(String string, NSCharacterSet characterSet) {
        return new ArrayList<>(Arrays.asList(string.split(characterSet.getPattern(), -1)));
    }

    /**
     * The separator is quoted, so it is matched literally and not as a regex. A limit of -1 keeps
     * trailing empty components: "a,,b," gives [a, "", b, ""], and "" gives [""].
     */
    public static ArrayList<String> getComponentsSeparatedByString(String string, String charset) {
        return new ArrayList<>(Arrays.asList(string.split(Pattern.quote(charset), -1)));
    }

    public static ArrayList<String> getNonEmptyComponentsSeparatedByString(String string, String charset) {
        // Only components that are exactly "" are dropped. Whitespace-only pieces stay.
        return NSArray.getArrayByRemovingObjectsInArray(getComponentsSeparatedByString(string, charset), new ArrayList<String>(){{add("");}});
    }

    /**
     * An empty list gives "".
     */
    public static String joinValues(ArrayList<String> values, String delimeter) {
        StringBuilder strb = new StringBuilder();
        for(int i = 0; i < values.size(); i++) {
            if (i > 0)
                strb.append(delimeter);
            strb.append(values.get(i));
        }
        return strb.toString();
    }

    public static String getStringByReplacingCharactersInRange(String string, NSRange range, String replacementString) {
        // The range must lie inside the string, or substring throws.
        return string.substring(0, (int)range.location) +  replacementString + string.substring((int)(range.location + range.length));
    }

    public static long timeInterval(String string) {
        long ans = 0;
        // Group 1 and group 2 are the optional leading "n:" fields and group 3 is the optional
        // fractional part. The date format is chosen from how many colon fields come before the
        // last number and whether a fraction follows. The whole input string, not only the matched
        // part, is passed on.
        Matcher matcher = NSString.searchStringWithPattern(string, "([0-9]+:)?([0-9]+:)?[0-9]+(\\.[0-9]+)?");
        if (matcher != null) {
            String hh = matcher.group(1);
            String mm = matcher.group(2);
            String ss = matcher.group(3);
            if (hh != null) {
                if (ss != null) {
                    if (mm != null)
                        ans = NSDate.getTimeWithString(string, "HH:mm:ss.SSS");
                    else
                        ans = NSDate.getTimeWithString(string, "mm:ss.SSS");
                }
                else {
                    if (mm != null)
                        ans = NSDate.getTimeWithString(string, "HH:mm:ss");
                    else
                        ans = NSDate.getTimeWithString(string, "mm:ss");
                }
            }
            else {
                // With no colon field the input is read as seconds and scaled to milliseconds. For
                // example, "1.5" gives 1500 and "90" gives 90000. Text that does not parse as a
                // float gives 0.
                float v = NSString.floatValue(string);
                ans = (long)(v * 1000f);
            }
        }
        return ans;
    }

    public static boolean isEmailAddress(String string) {
        return Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    /**
     * "." and "name/.." segments are resolved without touching the file system: "a/./b/../c" gives
     * "a/c". A string that is not a valid path throws.
     */
    public static String getStringByStandardizingPath(String path) {
        String ans = "";
        Path p = Paths.get(path);
        if (p != null) {
            ans = p.normalize().toString();
        }
        return ans;
    }

    /**
     * Components are compared numerically from the left, and a missing component counts as 0. So
     * "1.10" is greater than "1.9", and "1.2" equals "1.2.0". A component that is not an integer,
     * including the empty component from "" or "1..2", throws NumberFormatException.
     */
    public static int compareVersion(String a, String b) {
        ArrayList<String> ab = getComponentsSeparatedByString(a, ".");
        ArrayList<String> bb = getComponentsSeparatedByString(b, ".");
        // missing components count as 0
        for(int i = 0; i < Math.max(ab.size(), bb.size()); i++) {
            int av = (i < ab.size()) ? Integer.parseInt(ab.get(i)) : 0;
            int bv = (i < bb.size()) ? Integer.parseInt(bb.get(i)) : 0;
            if (av > bv) {
                return 1;
            }
            if (av < bv) {
                return -1;
            }
        }
        return 0;
    }

    public static String getStringByIgnoringSpace(String string) {
        // Only U+0020 spaces are removed. Tabs and newlines stay.
        return string.replaceAll(" ", "");
    }

    /**
     * Each newline becomes a space instead of being removed, so word breaks are kept.
     */
    public static String getStringByIgnoringNewline(String string) {
        return string.replaceAll("\n", " ");
    }

    public static String getStringByUnescapingNewline(String string) {
        // The pattern matches the two characters backslash and 'n', not a newline.
        return string.replaceAll("\\\\n", "\n");
    }

    /**
     * When atomically is set, the text is written to "<filePath>.tmp" first and then moved over
     * filePath, so the target never holds a half-written file. Any exception, including a failed
     * move, gives false.
     */
    public static boolean writeToFile(String string, String filePath, boolean atomically) {
        try {
            String path = filePath;
            if (atomically) {
                path = String.format("%s.tmp", filePath);
            }

            // The parent directory is created only when the target file does not exist yet. An
            // existing file implies the directory is already there.
            if(!BKFileManager.fileExistsAtPath(filePath)) {
                BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(filePath), true);
            }

            try (FileOutputStream fos = new FileOutputStream(path)) {
                Writer out = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
                out.write(string);
                out.flush();
                out.close();
            }

            if (atomically) {
                BKFileManager.moveItemAtPath(path, filePath);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Whitespace is removed only at the two ends. Inner whitespace is kept.
     */
    public static String getStringByTrimmingWhitespaces(String string) {
        return string.replaceAll("(^\\s+)|(\\s+$)", "");
    }

    public static String getLastPathComponent(String path)
    {
        File file = new File(path);
        return file.getName();
    }

    /**
     * The extension is whatever follows the last '.', unless it contains '/'. For example,
     * "a.tar.gz" gives "gz", "dir.v2/file" gives "", ".bashrc" gives "bashrc", and "file." gives
     * "" because split drops the trailing empty piece.
     */
    public static String getPathExtension(String path) {
        String[] m = path.split("\\.");
        String extension = (m.length > 1) ? m[m.length - 1] : null;
        if (extension == null || extension.contains("/"))   extension = "";
        return extension;
    }

    /**
     * This removes the last extension and its dot, using the same rules as getPathExtension. For
     * example, "a.tar.gz" gives "a.tar". When there is no extension, as with "dir.v2/file" or
     * "file.", the path is returned unchanged.
     */
    public static String getStringByDeletingPathExtension(String path) {
        String[] m = path.split("\\.");
        String extension = (m.length > 1) ? m[m.length - 1] : null;
        return (extension == null || extension.contains("/")) ? path : path.substring(0, path.length() - (extension.length() + 1));
    }

    /**
     * The dot is always added, so an empty extension gives a path ending in ".".
     */
    public static String getStringByAppendingPathExtension(String path, String pathExtension) {
        return String.format("%s.%s", path, pathExtension);
    }

    public static String getStringByReplacingPathExtension(String path, String pathExtension) {
        return getStringByAppendingPathExtension(getStringByDeletingPathExtension(path), pathExtension);
    }

    /**
     * android.icu exists from API 24. Older devices get the string back without NFC composition.
     */
    public static String getPrecomposedStringWithCanonicalMapping(String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Normalizer2.getNFCInstance().normalize(string);
        }
        return string;
    }
    
    /**
     * A length of zero or less gives "". Each character is drawn from the 62 letters and digits.
     */
    public static String getRandomStringWithLength(int length)
    {
        final String alphabets = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder str = new StringBuilder();
        Random rnd = new Random();
        for (int i = 0; i < length; i++) {
            str.append(alphabets.charAt(rnd.nextInt(alphabets.length())));
        }
        return str.toString();
    }

    public static byte[] md5Hash(String string) {
        BKHash hash = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.MD5);
        hash.updateString(string);
        return hash.digest();
    }

    /**
     * Empty input gives null, not the hash of "". Null input throws.
     */
    public static String md5String(String string) {
        String ans = null;
        if (string.length() > 0) {
            ans = NSData.hexString(NSString.md5Hash(string));
        }
        return ans;
    }

    public static byte[] sha256Hash(String string) {
        BKHash hash = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.SHA256);
        hash.updateString(string);
        return hash.digest();
    }

    /**
     * Empty input gives null, not the hash of "". Null input throws.
     */
    public static String sha256String(String string) {
        String ans = null;
        if (string.length() > 0) {
            ans = NSData.hexString(NSString.sha256Hash(string));
        }
        return ans;
    }
}
