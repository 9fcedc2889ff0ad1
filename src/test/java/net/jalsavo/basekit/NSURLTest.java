/*
 * Robolectric tests that check NSURL's static helpers against android.net.Uri values. They cover
 * splitting a deep link into path components and decoded query parameters, a URL with no query or
 * no hierarchical path, scheme comparison, file URLs built from plain paths, and null or empty
 * text. Each test makes its Uri with getURLWithString or getFileURLWithPath and reads it back only
 * through other NSURL methods, so they pass only while these helpers agree with one another.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The URL helpers the app's deep links, web commands and downloads are built on.
 */
@RunWith(RobolectricTestRunner.class)
public class NSURLTest {

    @Test
    public void deepLinkGivesRootedPathComponentsAndDecodedParams() {
        Uri url = NSURL.getURLWithString("jjang://event/store/summer%20sale?title=A%26B&n=3&flag");
        // The host "event" is not a path component. The list starts with "/" for the root, and
        // "%20" comes back as a space.
        assertEquals(Arrays.asList("/", "store", "summer sale"), NSURL.getPathComponents(url));

        // The query stays encoded until parseParams decodes each name and value.
        assertEquals("title=A%26B&n=3&flag", NSURL.getQuery(url));
        HashMap<String, Object> params = NSURL.parseParams(NSURL.getQuery(url));
        assertEquals("A&B", params.get("title"));
        assertEquals("3", params.get("n"));
        // A name with no "=" maps to an empty string instead of being dropped, so "flag" is one of
        // the three entries.
        assertEquals("", params.get("flag"));
        assertEquals(3, params.size());
    }

    @Test
    public void missingQueryParsesToAnEmptyMapCallersCanFill() {
        Uri url = NSURL.getURLWithString("jjang://app/store");
        assertNull(NSURL.getQuery(url));
        // A null query is accepted and yields a mutable empty map; the put below would throw on an
        // immutable one.
        HashMap<String, Object> params = NSURL.parseParams(NSURL.getQuery(url));
        assertTrue(params.isEmpty());
        params.put("action", "event");
        assertEquals(Arrays.asList("/", "store"), NSURL.getPathComponents(url));
        // An opaque URI such as mailto has no hierarchical path, so the result is an empty list,
        // not one holding "/".
        assertEquals(new ArrayList<String>(), NSURL.getPathComponents(NSURL.getURLWithString("mailto:a@b.c")));
    }

    @Test
    public void schemesCompareWithoutCaseAndFileURLsComeFromPaths() {
        assertTrue(NSURL.isEqualToScheme(NSURL.getURLWithString("HTTPS://example.com"), "https"));
        assertFalse(NSURL.isEqualToScheme(NSURL.getURLWithString("ftp://example.com"), "http"));
        // A null Uri gives false instead of throwing.
        assertFalse(NSURL.isEqualToScheme(null, "http"));

        Uri fileURL = NSURL.getFileURLWithPath("/data/books/my book.epub");
        assertTrue(NSURL.isFileURL(fileURL));
        assertEquals("/data/books/my book.epub", NSURL.getPath(fileURL));
        assertEquals("epub", NSURL.getPathExtension(fileURL));
        // Only the absolute string percent-encodes the space; getPath above returns it decoded.
        assertEquals("file:///data/books/my%20book.epub", NSURL.getAbsoluteString(fileURL));
        assertFalse(NSURL.isFileURL(NSURL.getURLWithString("http://example.com/a.png")));
    }

    @Test
    public void noTextGivesNoURL() {
        assertNull(NSURL.getURLWithString(null));
        assertNull(NSURL.getURLWithString(""));
        assertNull(NSURL.getAbsoluteString(null));
    }
}
