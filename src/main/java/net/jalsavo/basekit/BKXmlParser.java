/*
 * Turns XML from a string, a file or a URL's contents into nested HashMaps, using a
 * namespace-aware pull parser. Each element becomes a map with its attributes under "__attrs__",
 * its trimmed text under "__text__" and its children under their element names. A child's name
 * gets a prefix when its namespace URI appears in the namespaces map. A stack of maps tracks the
 * open elements: a start tag pushes, an end tag stores buffered text and pops, and text events
 * feed a buffer shared by these handlers. Any exception stops the parse, and the result is then
 * null.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BKXmlParser {
    private HashMap<String, Object> mXmlDom;
    /**
     * Bottom entry is the root DOM map; the top entry is the map of the element that is currently
     * open.
     */
    private ArrayList<HashMap<String, Object>> mDictStack;
    /**
     * Maps a namespace URI to the prefix put before matching element names.
     */
    private HashMap<String, String> mNamespcases;
    /**
     * Text collected since the last start or end tag; null when there is none.
     */
    private StringBuilder mTextInProgress;
    private Exception mParseError;

    private XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    private void didEndDocument() {
        mTextInProgress = null;
    }

    /**
     * Joins text stored before child elements with text buffered since the last child, then trims
     * only the ends. For <a>x <b/> y</a>, "x " is stored when b starts and " y" is buffered later,
     * so a's text becomes "x  y", keeping both inner spaces.
     */
    private void didEndElement(String elementName, String namespaceURI, HashMap<String, Object> namespaces) {
        //
        // 현재 dictionary를 가져온다.
        //
        HashMap<String, Object> elementDict = (HashMap<String, Object>) NSArray.getLastObject(mDictStack);

        //
        // 텍스트의 앞뒤 공백을 삭제한 후 dictionary의 __text__에 텍스트를 추가한다.
        //
        Object leading = elementDict.get("__text__");
        // An element with no text gets no "__text__" key; whitespace-only text still creates the
        // key, holding whatever trimming leaves.
        if (mTextInProgress != null || leading != null) {
            String text = (leading != null ? leading : "") + (mTextInProgress != null ? mTextInProgress.toString() : "");
            text = NSString.getStringByTrimmingWhitespaces(text);
            elementDict.put("__text__", text);
        }

        //
        // mDictStack에서 현재 dictionary를 삭제한다.
        //
        NSArray.removeLastObject(mDictStack);

        //
        // 텍스트 버퍼를 지운다.
        //
        mTextInProgress = null;
    }

    /**
     * Text can arrive in more than one TEXT event before the next tag, so the pieces are appended
     * to one buffer.
     */
    private void didFoundCharacters(String text) {
        //
        // 텍스트 버퍼를 새로 만든다.
        //
        if (mTextInProgress == null) {
            mTextInProgress = new StringBuilder();
        }

        //
        // 텍스트를 텍스트 버퍼에 누적시킨다.
        //
        mTextInProgress.append(text);
    }

    /**
     * The last argument holds the element's attributes. Text buffered before this child is moved
     * into the parent's "__text__" untrimmed; trimming happens when the parent ends.
     */
    private void didStartElement(String elementName, String namespaceURI, HashMap<String, Object> namespaces) {
        //
        // 마지막 dictionary를 가져온다.
        //
        HashMap<String, Object> dict = (HashMap<String, Object>) NSArray.getLastObject(mDictStack);
        if (mTextInProgress != null) {
            Object leading = dict.get("__text__");
            dict.put("__text__", (leading != null ? leading : "") + mTextInProgress.toString());
            mTextInProgress = null;
        }

        //
        // 새로운 dictionary를 생성한다.
        //
        HashMap<String, Object> dict2 = new HashMap<String, Object>();

        //
        // elementName의 값을 변경한다.
        //
        if (mNamespcases != null && namespaceURI != null) {
            // With namespace "urn:x" mapped to "x", the element item is stored under "x:item"; an
            // unmapped namespace leaves the plain name.
            String namespaceAbbr = NSDictionary.getStringForKey(mNamespcases, namespaceURI);
            if (namespaceAbbr != null) {
                elementName = String.format("%s:%s", namespaceAbbr, elementName);
            }
        }

        //
        // 새로 생성한 dictionary에 attribute dictionary를 추가한다.
        //
        dict2.put("__attrs__", namespaces);

        //
        // 새로 생성한 dictionary를 부모 dictionary에 추가한다.
        //
        ArrayList<HashMap<String, Object>> elements;
        // A stack size above one means the parent is an element, so children go into a list per
        // name and repeated siblings keep their order. Otherwise the parent is the root DOM map
        // and holds the root element's map directly. For <r><i/><i/></r> the result is {r:
        // {__attrs__: {}, i: [{__attrs__: {}}, {__attrs__: {}}]}}.
        if (mDictStack.size() > 1) {
            elements = (ArrayList<HashMap<String, Object>>) dict.get(elementName);
            if (elements == null) {
                elements = new ArrayList<HashMap<String, Object>>();
                dict.put(elementName, elements);
            }
            elements.add(dict2);
        } else {
            dict.put(elementName, dict2);
        }

        //
        // 새로 생성한 dictionary를 mDictStack에 추가한다.
        //
        mDictStack.add(dict2);
    }

    private HashMap<String, Object> getAttributeDict(XmlPullParser parser) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        // Keys are the names the parser reports, so two attributes that report the same name keep
        // only the later value.
        for (int i=0; i<parser.getAttributeCount(); i++) {
            dict.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return dict;
    }

    /**
     * Each call uses a new instance; name prefixing reads the namespaces stored by setNamespaces.
     */
    public static Object parseContentsOfFile(String path, HashMap<String, String> namespaces) {
        BKXmlParser parser = new BKXmlParser();
        parser.setNamespaces(namespaces);
        return parser.parseContentsOfFile_(path, namespaces);
    }

    private Object parseContentsOfFile_(String path, HashMap<String, String> namespaces) {
        String contents = NSString.getStringWithContentsOfFile(path);
        // A file that yields no contents returns null, the same result as a parse error.
        if (contents != null) {
            return parseText_(contents, namespaces);
        } else {
            return null;
        }
    }

    public static Object parseContentsOfURL(Uri url, HashMap<String, String> namespaces) {
        BKXmlParser parser = new BKXmlParser();
        parser.setNamespaces(namespaces);
        return parser.parseContentsOfURL_(url, namespaces);
    }

    private Object parseContentsOfURL_(Uri url, HashMap<String, String> namespaces) {
        String contents = NSString.getStringWithContentsOfURL(url);
        // Contents that cannot be fetched give null, the same as a parse error.
        if (contents != null) {
            return parseText_(contents, namespaces);
        } else {
            return null;
        }
    }

    private Object parseStream(InputStream stream, HashMap<String, String> namespaces) {
        //
        // DOM dictionary를 생성한다.
        //
        mXmlDom = new HashMap<String, Object>();

        //
        // dictionary stack을 생성하고 현재 dictionary를 DOM dictionary로 지정한다.
        //
        mDictStack = new ArrayList<HashMap<String, Object>>(NSArray.getArrayWithObjects(mXmlDom));

        //
        // 파싱 에러를 초기화한다.
        //
        mParseError = null;

        //
        // 파싱한다.
        //
        try {
            //
            // pull parser를 생성한다.
            //
            XmlPullParser parser = createParser();

            //
            // 파서의 입력을 지정한다.
            //
            parser.setInput(stream, "UTF-8");

            //
            // 파서를 이동하면서 event를 분리한다.
            //
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        didStartElement(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
                        break;
                    case XmlPullParser.END_TAG:
                        didEndElement(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
                        break;
                    case XmlPullParser.TEXT:
                        didFoundCharacters(parser.getText());
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        didEndDocument();
                        break;
                }

                // Get the next event
                event = parser.next();
            }
        } catch (Exception e) {
            // Any failure, whether malformed XML or an unexpected value in a map, is recorded
            // here, and the partly built DOM is dropped in favour of null.
            mParseError = e;
        }

        //
        // dictionary stack을 삭제한다.
        //
        mDictStack = null;

        //
        // DOM dictionary를 반환한다. 에러가 있으면 null을 반환한다.
        //
        if (mParseError != null) {
            return null;
        } else {
            return mXmlDom;
        }
    }

    public static Object parseText(String text, HashMap<String, String> namespaces) {
        BKXmlParser parser = new BKXmlParser();
        parser.setNamespaces(namespaces);
        return parser.parseText_(text, namespaces);
    }

    private Object parseText_(String text, HashMap<String, String> namespaces) {
        // The bytes use UTF-8, and the parser is given UTF-8 as the input encoding.
        InputStream stream = new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
        return parseStream(stream, namespaces);
    }

    public HashMap<String, String> getNamespaces() {
        return mNamespcases;
    }

    /**
     * Both static entry points call this first, before parsing starts.
     */
    public void setNamespaces(HashMap<String, String> mNamespaces) {
        this.mNamespcases = mNamespaces;
    }
}
