package net.jalsavo.sbml;

/*
 * Stands in for the engine inside the native library libsbml (its sources are not in the project):
 * SBML parsing, styles, block layout, pagination, drawing and the page/book/document queries that
 * the shadows in this folder hand on to. Plain: it lets the project's code run on real markup.
 *
 * Native state lives in Java maps keyed by long handles (never 0). Markup as this stand-in reads it:
 *   - XML-like elements, attributes quoted or not, entities &amp; &lt; &gt; &quot; &apos; &#N;.
 *   - <object src="TYPE" .../> is an object element of that type (the registered object names, or
 *     sbml:*); <img filename="..."/> is the built-in object "sbml:image".
 *   - span, b, i, u, a, em, strong, font, sub, sup are inline; br breaks the line; every other
 *     element is a section (a block). An object is inline when its parent holds text.
 *   - <style> text and .sbss files are style sheets: name { key: value; ... }. An element's
 *     style="name [name2]" attribute takes properties of those named styles.
 *   - Properties read by layout: font-family, font-size (relative, em compounds), font-weight,
 *     font-style, font-no-scale, color, background-color, background-image, background-type,
 *     text-align, padding-*, margin-top/bottom, width, height, display (none), line-spacing,
 *     paragraph-spacing, page-break-before (always: a book page starts at the section).
 * A book's pages take the screen's width, or half of it (one side of a spread) where its book.bon
 * layout says two-sided: yes.
 * Offsets: each character of text is one location, an object one, and the end of each block that
 * holds text one ("\n").
 */
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jalsavo.basekit.graphics.Font;
import net.jalsavo.basekit.graphics.FontSpec;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.drawable.Drawable;
import net.jalsavo.sbml.drawable.DrawableFactory;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class SbmlEngine {

    private SbmlEngine() {}

    // handles ////////////////////////////////////////////////////////////////////////////////////

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, java.lang.Object> sHandles = new ConcurrentHashMap<>();

    static long register(java.lang.Object object) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, object);
        return handle;
    }

    static <T> T get(long handle, Class<T> cls) {
        java.lang.Object object = sHandles.get(handle);
        return cls.isInstance(object) ? cls.cast(object) : null;
    }

    static void release(long handle) {
        sHandles.remove(handle);
    }

    // model //////////////////////////////////////////////////////////////////////////////////////

    static final char KIND_SECTION = 's';
    static final char KIND_TEXT = 't';
    static final char KIND_OBJECT = 'o';

    static final String OBJECT_CHAR = "\uFFFC";

    static final class SNode {
        final long handle;
        final char kind;
        final String tag;
        final LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        final ArrayList<SNode> children = new ArrayList<>();
        String text;
        SNode parent;
        SDoc doc;
        long offset;
        long volume;
        boolean inline;

        SNode(char kind, String tag) {
            this.kind = kind;
            this.tag = tag;
            this.handle = register(this);
        }

        boolean isBlock() {
            return kind == KIND_SECTION && !inline;
        }

        boolean isAncestorOf(SNode other) {
            for (SNode node = other != null ? other.parent : null; node != null; node = node.parent) {
                if (node == this)
                    return true;
            }
            return false;
        }

        /** The attribute, else the property of a named style, else null. */
        String getProperty(String key) {
            String value = attrs.get(key);
            if (value != null || doc == null)
                return value;
            String styles = attrs.get("style");
            if (styles != null) {
                for (String name : styles.trim().split("\\s+")) {
                    SStyle style = doc.styles.get(name);
                    if (style != null && style.props.get(key) != null)
                        return style.props.get(key);
                }
            }
            return null;
        }

        String getDeepProperty(String key) {
            for (SNode node = this; node != null; node = node.parent) {
                String value = node.getProperty(key);
                if (value != null)
                    return value;
            }
            return doc != null ? doc.getGlobal(key) : null;
        }

        SNode getSection() {
            SNode node = parent;
            while (node != null && !node.isBlock())
                node = node.parent;
            return node;
        }

        boolean isHiddenBy(java.util.Set<String> hiddenIds) {
            if (hiddenIds == null || hiddenIds.isEmpty())
                return false;
            for (SNode node = this; node != null; node = node.parent) {
                String id = node.attrs.get("id");
                if (id != null && hiddenIds.contains(id))
                    return true;
            }
            return false;
        }
    }

    static final class SStyle {
        final long handle;
        final String name;
        final LinkedHashMap<String, String> props = new LinkedHashMap<>();

        SStyle(String name) {
            this.name = name;
            this.handle = register(this);
        }
    }

    static final class SDoc {
        SNode root;
        final StringBuilder text = new StringBuilder();
        final LinkedHashMap<String, SStyle> styles = new LinkedHashMap<>();
        final HashMap<String, String> globals = new HashMap<>();
        final HashMap<String, String> vars = new HashMap<>();

        String getGlobal(String key) {
            return globals.get(key);
        }
    }

    static final class SBox {
        final long handle;
        final char type;
        final SNode node;
        float x, y, width, height;
        String text;
        long offset;
        Font font;
        int color;
        boolean inlineObject;
        String type_;
        SPage page;

        SBox(char type, SNode node) {
            this.type = type;
            this.node = node;
            this.handle = register(this);
        }

        Rect rect() {
            return new Rect(x, y, width, height);
        }

        SNode section() {
            return type == KIND_SECTION ? node : node.getSection();
        }
    }

    static final class SPage {
        final long handle;
        final SDoc doc;
        final SNode top;
        final float[] layout;
        final ArrayList<SBox> boxes = new ArrayList<>();
        final ArrayList<SBox> objects = new ArrayList<>();
        FontFactory fontFactory;
        SBook book;
        long start = Long.MAX_VALUE;
        long end = -1;
        float fitWidth;
        float fitHeight;

        SPage(SDoc doc, SNode top, float[] layout) {
            this.doc = doc;
            this.top = top;
            this.layout = layout;
            this.handle = register(this);
        }

        void cover(long offset, long length) {
            start = Math.min(start, offset);
            end = Math.max(end, offset + Math.max(length, 1));
        }
    }

    static final class SBook {
        final long handle;
        final SDoc doc;
        final Book.Layout layout;
        final ArrayList<SPage> pages = new ArrayList<>();

        SBook(SDoc doc, Book.Layout layout) {
            this.doc = doc;
            this.layout = layout;
            this.handle = register(this);
        }
    }

    /** A length resolver made by this engine: units come from the layout in progress. */
    static final class SResolver {
        final float[] layout;
        final float dpFactor;
        final FontFactory fontFactory;
        final Rect bounds;

        SResolver(float[] layout, float dpFactor, FontFactory fontFactory, Rect bounds) {
            this.layout = layout;
            this.dpFactor = dpFactor;
            this.fontFactory = fontFactory;
            this.bounds = bounds;
        }

        float resolveUnit(SNode node, String name, String unit) {
            switch (unit) {
                case "": case "px": return 1.0f;
                case "dp": case "pt": return dpFactor;
                case "em": return lineHeight(fontFor(node, null, fontFactory));
                case "pw": return layout[0];
                case "ph": return layout[1];
                case "cw": return layout[0] - layout[4] - layout[5];
                case "ch": return layout[1] - layout[2] - layout[3];
                case "mt": return layout[2];
                case "mb": return layout[3];
                case "ml": return layout[4];
                case "mr": return layout[5];
                case "sbh": return layout[6];
                case "eb": return layout[7];
                case "%": return (isHorizontal(name) ? bounds.width : bounds.height) / 100.0f;
                default: return 1.0f;
            }
        }
    }

    static boolean isHorizontal(String name) {
        return name != null && (name.contains("width") || name.contains("left") || name.contains("right") || name.equals("x"));
    }

    /** Splits "12.5em" into {"12.5", "em"}; a missing number is "0". */
    static String[] splitLength(String spec) {
        String s = spec.trim();
        int i = 0;
        while (i < s.length() && ("+-.0123456789".indexOf(s.charAt(i)) >= 0 || (i > 0 && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))))
            i++;
        String number = s.substring(0, i);
        return new String[] { number.isEmpty() ? "0" : number, s.substring(i).trim().toLowerCase(Locale.ROOT) };
    }

    static float parseFloat(String s, float defaultValue) {
        try {
            return Float.parseFloat(s);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    static float resolveWith(SResolver resolver, SNode node, String name, String spec) {
        if (spec == null || spec.trim().isEmpty())
            return 0;
        String[] parts = splitLength(spec);
        return parseFloat(parts[0], 0) * resolver.resolveUnit(node, name, parts[1]);
    }

    // colours ////////////////////////////////////////////////////////////////////////////////////

    static int parseColor(String value) {
        if (value == null)
            return 0;
        String s = value.trim().toLowerCase(Locale.ROOT);
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() == 3 || hex.length() == 4) {
                    StringBuilder sb = new StringBuilder();
                    for (char c : hex.toCharArray())
                        sb.append(c).append(c);
                    hex = sb.toString();
                }
                long v = Long.parseLong(hex, 16);
                if (hex.length() == 6)
                    return (int) (0xFF000000L | v);
                if (hex.length() == 8) // #RRGGBBAA
                    return (int) (((v & 0xFF) << 24) | (v >>> 8));
                return 0;
            }
            if (s.startsWith("rgb")) {
                String[] parts = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                int a = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
        } catch (RuntimeException e) {
            return 0;
        }
        switch (s) {
            case "black": return 0xFF000000;
            case "white": return 0xFFFFFFFF;
            case "red": return 0xFFFF0000;
            case "green": return 0xFF008000;
            case "blue": return 0xFF0000FF;
            case "gray": case "grey": return 0xFF808080;
            case "yellow": return 0xFFFFFF00;
            default: return 0;
        }
    }

    // fonts //////////////////////////////////////////////////////////////////////////////////////

    static float relativeFontSize(SNode node) {
        for (SNode n = node; n != null; n = n.parent) {
            String value = n.getProperty("font-size");
            if (value != null) {
                String[] parts = splitLength(value);
                float number = parseFloat(parts[0], 1.0f);
                switch (parts[1]) {
                    case "em": return number * relativeFontSize(n.parent);
                    case "%": return number / 100.0f * relativeFontSize(n.parent);
                    case "px": case "pt": return number / 14.0f;
                    default: return number;
                }
            }
        }
        return 1.0f;
    }

    static FontSpec fontSpecFor(SNode node, PropMap props) {
        String family = props != null ? props.get("font-family", null) : null;
        if (family == null && node != null)
            family = node.getDeepProperty("font-family");
        float size = node != null ? relativeFontSize(node) : 1.0f;
        if (props != null && props.get("font-size", null) != null) {
            String[] parts = splitLength(props.get("font-size"));
            float number = parseFloat(parts[0], 1.0f);
            size = parts[1].equals("em") || parts[1].equals("%") ? size * (parts[1].equals("%") ? number / 100 : number) : number;
        }
        String weight = props != null ? props.get("font-weight", null) : null;
        if (weight == null && node != null)
            weight = node.getDeepProperty("font-weight");
        String style = props != null ? props.get("font-style", null) : null;
        if (style == null && node != null)
            style = node.getDeepProperty("font-style");
        String noScale = props != null ? props.get("font-no-scale", null) : null;
        if (noScale == null && node != null)
            noScale = node.getDeepProperty("font-no-scale");
        int w = Font.WEIGHT_NORMAL;
        if (weight != null) {
            if (weight.equals("bold"))
                w = Font.WEIGHT_BOLD;
            else
                w = (int) parseFloat(weight, Font.WEIGHT_NORMAL);
        }
        int st = (style != null && (style.equals("italic") || style.equals("oblique"))) ? Font.STYLE_ITALIC : 0;
        return new FontSpec(family, size, w, st, "yes".equals(noScale));
    }

    static Font fontFor(SNode node, PropMap props, FontFactory fontFactory) {
        if (fontFactory == null)
            return null;
        FontSpec spec = fontSpecFor(node, props);
        return fontFactory.createFont(spec.family, spec.size, spec.weight, spec.style, spec.noScale);
    }

    /** Text measurement through the Java font; a font that reports nothing gets a plain estimate. */
    static float measure(Font font, String text) {
        float width = font != null ? font.measureText(text) : 0;
        if (!(width > 0) && !text.isEmpty())
            width = text.length() * 8.0f;
        return width;
    }

    static float lineHeight(Font font) {
        float height = font != null ? font.lineHeight() : 0;
        return height > 0 ? height : 16.0f;
    }

    static float ascent(Font font) {
        float ascent = font != null ? font.ascent() : 0;
        return ascent > 0 ? ascent : lineHeight(font) * 0.8f;
    }

    // parsing ////////////////////////////////////////////////////////////////////////////////////

    private static final java.util.Set<String> INLINE_TAGS = new java.util.HashSet<>(java.util.Arrays.asList(
            "span", "b", "i", "u", "a", "em", "strong", "font", "sub", "sup", "br"));

    /** Parses the named files into one document: style sheets and markup, in the given order. */
    static SDoc parseFiles(Parser.Delegate delegate, Parser parser, PropMap globals, PropMap vars, List<String> fileNames) {
        SDoc doc = new SDoc();
        putAll(doc.globals, globals);
        putAll(doc.vars, vars);
        doc.root = new SNode(KIND_SECTION, "sbml");
        doc.root.doc = doc;
        boolean parsedMarkup = false;

        for (String fileName : fileNames) {
            String text = delegate != null ? delegate.getTextWithContentsOfFileNamed(parser, fileName) : null;
            if (text == null) {
                log(delegate, "file not found: " + fileName, "WARNING");
                continue;
            }
            if (fileName.endsWith(".sbss") || !text.trim().startsWith("<")) {
                parseStyleSheet(doc, text);
            }
            else {
                new MarkupParser(doc, text).parseInto(doc.root);
                parsedMarkup = true;
            }
        }
        if (!parsedMarkup)
            return null;

        assignOffsets(doc, doc.root);
        return doc;
    }

    static void putAll(Map<String, String> map, PropMap props) {
        if (props == null)
            return;
        java.util.Iterator<String> it = props.keyIterator();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, props.get(key));
        }
    }

    static void log(Logger.Delegate delegate, String message, String level) {
        // PapyrusCompiler, the delegate in the project, reads (sender, message, level).
        if (delegate != null)
            delegate.writeLogMessage("sbml", message, level);
    }

    static void parseStyleSheet(SDoc doc, String text) {
        String s = text.replaceAll("(?s)/\\*.*?\\*/", "");
        int i = 0;
        while (true) {
            int open = s.indexOf('{', i);
            if (open < 0)
                break;
            int close = s.indexOf('}', open);
            if (close < 0)
                close = s.length();
            String selectors = s.substring(i, open).trim();
            String body = s.substring(open + 1, close);
            for (String selector : selectors.split(",")) {
                String name = selector.trim();
                if (name.startsWith("."))
                    name = name.substring(1);
                if (name.isEmpty())
                    continue;
                SStyle style = doc.styles.get(name);
                if (style == null) {
                    style = new SStyle(name);
                    doc.styles.put(name, style);
                }
                for (String decl : body.split(";")) {
                    int colon = decl.indexOf(':');
                    if (colon <= 0)
                        continue;
                    String key = decl.substring(0, colon).trim();
                    String value = unquote(decl.substring(colon + 1).trim());
                    if (!key.isEmpty())
                        style.props.put(key, value);
                }
            }
            i = close + 1;
            if (i >= s.length())
                break;
        }
    }

    static String unquote(String value) {
        if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'') && value.charAt(value.length() - 1) == value.charAt(0))
            return value.substring(1, value.length() - 1);
        return value;
    }

    static final class MarkupParser {
        private final SDoc mDoc;
        private final String mText;
        private int mPos;

        MarkupParser(SDoc doc, String text) {
            mDoc = doc;
            mText = text;
        }

        void parseInto(SNode root) {
            SNode current = root;
            boolean rootTagSeen = false;
            while (mPos < mText.length()) {
                int lt = mText.indexOf('<', mPos);
                if (lt < 0)
                    lt = mText.length();
                if (lt > mPos)
                    addText(current, decode(mText.substring(mPos, lt)));
                mPos = lt;
                if (mPos >= mText.length())
                    break;

                if (mText.startsWith("<!--", mPos)) {
                    int end = mText.indexOf("-->", mPos);
                    mPos = end < 0 ? mText.length() : end + 3;
                }
                else if (mText.startsWith("<![CDATA[", mPos)) {
                    int end = mText.indexOf("]]>", mPos);
                    String data = mText.substring(mPos + 9, end < 0 ? mText.length() : end);
                    addText(current, data);
                    mPos = end < 0 ? mText.length() : end + 3;
                }
                else if (mText.startsWith("<?", mPos) || mText.startsWith("<!", mPos)) {
                    int end = mText.indexOf('>', mPos);
                    mPos = end < 0 ? mText.length() : end + 1;
                }
                else if (mText.startsWith("</", mPos)) {
                    int end = mText.indexOf('>', mPos);
                    String name = mText.substring(mPos + 2, end < 0 ? mText.length() : end).trim().toLowerCase(Locale.ROOT);
                    mPos = end < 0 ? mText.length() : end + 1;
                    for (SNode node = current; node != null && node != root; node = node.parent) {
                        if (node.tag.equals(name)) {
                            current = node.parent;
                            break;
                        }
                    }
                }
                else {
                    mPos++;
                    String name = readName().toLowerCase(Locale.ROOT);
                    LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
                    boolean selfClosing = readAttributes(attrs);
                    if (name.isEmpty())
                        continue;

                    if (name.equals("style")) {
                        if (attrs.containsKey("name")) {
                            String styleName = attrs.remove("name");
                            SStyle style = mDoc.styles.get(styleName);
                            if (style == null) {
                                style = new SStyle(styleName);
                                mDoc.styles.put(styleName, style);
                            }
                            style.props.putAll(attrs);
                        }
                        if (!selfClosing) {
                            int end = mText.indexOf("</style", mPos);
                            if (end < 0)
                                end = mText.length();
                            parseStyleSheet(mDoc, mText.substring(mPos, end));
                            int gt = mText.indexOf('>', end);
                            mPos = gt < 0 ? mText.length() : gt + 1;
                        }
                        continue;
                    }
                    if ((name.equals("sbml") || name.equals("body")) && !rootTagSeen && current == root) {
                        rootTagSeen = true;
                        root.attrs.putAll(attrs);
                        continue;
                    }

                    SNode node;
                    if (name.equals("object") || name.equals("img")) {
                        node = new SNode(KIND_OBJECT, name);
                    }
                    else {
                        node = new SNode(KIND_SECTION, name);
                        node.inline = INLINE_TAGS.contains(name);
                    }
                    node.attrs.putAll(attrs);
                    append(current, node);
                    if (name.equals("br")) {
                        SNode text = new SNode(KIND_TEXT, "#text");
                        text.text = "\n";
                        append(node, text);
                    }
                    else if (!selfClosing && node.kind == KIND_SECTION) {
                        current = node;
                    }
                    else if (!selfClosing) {
                        // An object element's content is skipped up to its end tag.
                        int end = mText.indexOf("</" + name, mPos);
                        if (end >= 0) {
                            int gt = mText.indexOf('>', end);
                            mPos = gt < 0 ? mText.length() : gt + 1;
                        }
                    }
                }
            }
        }

        private void append(SNode parent, SNode node) {
            node.parent = parent;
            node.doc = mDoc;
            parent.children.add(node);
        }

        private void addText(SNode parent, String text) {
            String collapsed = text.replaceAll("[ \\t\\r\\n\\f]+", " ");
            if (collapsed.trim().isEmpty())
                return;
            SNode node = new SNode(KIND_TEXT, "#text");
            node.text = collapsed;
            append(parent, node);
        }

        private String readName() {
            int start = mPos;
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos);
                if (Character.isWhitespace(c) || c == '>' || c == '/')
                    break;
                mPos++;
            }
            return mText.substring(start, mPos);
        }

        /** Reads attributes up to '>' and tells whether the tag closes itself. */
        private boolean readAttributes(Map<String, String> attrs) {
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos);
                if (Character.isWhitespace(c)) {
                    mPos++;
                    continue;
                }
                if (c == '>') {
                    mPos++;
                    return false;
                }
                if (c == '/') {
                    mPos++;
                    if (mPos < mText.length() && mText.charAt(mPos) == '>') {
                        mPos++;
                        return true;
                    }
                    continue;
                }
                int start = mPos;
                while (mPos < mText.length() && !Character.isWhitespace(mText.charAt(mPos)) && "=>/".indexOf(mText.charAt(mPos)) < 0)
                    mPos++;
                String key = mText.substring(start, mPos);
                while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
                    mPos++;
                String value = "yes";
                if (mPos < mText.length() && mText.charAt(mPos) == '=') {
                    mPos++;
                    while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
                        mPos++;
                    if (mPos < mText.length() && (mText.charAt(mPos) == '"' || mText.charAt(mPos) == '\'')) {
                        char quote = mText.charAt(mPos);
                        int end = mText.indexOf(quote, mPos + 1);
                        if (end < 0)
                            end = mText.length();
                        value = decode(mText.substring(mPos + 1, end));
                        mPos = Math.min(end + 1, mText.length());
                    }
                    else {
                        int vs = mPos;
                        while (mPos < mText.length() && !Character.isWhitespace(mText.charAt(mPos)) && mText.charAt(mPos) != '>')
                            mPos++;
                        value = decode(mText.substring(vs, mPos));
                    }
                }
                if (!key.isEmpty())
                    attrs.put(key, value);
            }
            return false;
        }

        static String decode(String s) {
            if (s.indexOf('&') < 0)
                return s;
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                int semi = c == '&' ? s.indexOf(';', i) : -1;
                if (semi > i && semi - i <= 10) {
                    String entity = s.substring(i + 1, semi);
                    String decoded = null;
                    switch (entity) {
                        case "amp": decoded = "&"; break;
                        case "lt": decoded = "<"; break;
                        case "gt": decoded = ">"; break;
                        case "quot": decoded = "\""; break;
                        case "apos": decoded = "'"; break;
                        case "nbsp": decoded = "\u00A0"; break;
                        default:
                            try {
                                if (entity.startsWith("#x") || entity.startsWith("#X"))
                                    decoded = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                                else if (entity.startsWith("#"))
                                    decoded = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                            } catch (RuntimeException e) {
                                decoded = null;
                            }
                    }
                    if (decoded != null) {
                        sb.append(decoded);
                        i = semi + 1;
                        continue;
                    }
                }
                sb.append(c);
                i++;
            }
            return sb.toString();
        }
    }

    /** Objects are inline when their parent holds text or inline elements. */
    static boolean holdsInlineContent(SNode node) {
        for (SNode child : node.children) {
            if (child.kind == KIND_TEXT || (child.kind == KIND_SECTION && child.inline))
                return true;
        }
        return false;
    }

    static void assignOffsets(SDoc doc, SNode node) {
        node.offset = doc.text.length();
        if (node.kind == KIND_TEXT) {
            doc.text.append(node.text);
        }
        else if (node.kind == KIND_OBJECT) {
            doc.text.append(OBJECT_CHAR);
        }
        else {
            for (SNode child : node.children)
                assignOffsets(doc, child);
            if (node.isBlock() && holdsInlineContent(node))
                doc.text.append('\n');
        }
        node.volume = doc.text.length() - node.offset;
    }

    // layout /////////////////////////////////////////////////////////////////////////////////////

    /** What a layout pass needs to call back into Java. */
    static final class Context {
        Compiler compiler;
        Compiler.Delegate delegate;
        FontFactory fontFactory;
        float dpFactor = 1.0f;
        float spacingScale = 1.0f;
    }

    /** One item of a line: a run of a text node, or an inline object. */
    static final class Item {
        SNode node;
        String text;
        long offset;
        Font font;
        int color;
        float width;
        float height;
        float ascent;
        boolean lineBreak;
    }

    static final class Layouter {
        final SDoc doc;
        final Context ctx;
        final float[] layout;
        final boolean paginate;
        final ArrayList<SPage> pages = new ArrayList<>();
        final SNode top;
        SPage page;
        float y;
        final HashMap<SNode, SBox> sectionBoxes = new HashMap<>();

        Layouter(SDoc doc, SNode top, Context ctx, float[] layout, boolean paginate) {
            this.doc = doc;
            this.top = top;
            this.ctx = ctx;
            this.layout = layout;
            this.paginate = paginate;
        }

        float contentTop() {
            return layout[2];
        }

        float contentBottom() {
            return layout[1] - layout[3];
        }

        SResolver resolver(Rect bounds) {
            return new SResolver(layout, ctx.dpFactor, ctx.fontFactory, bounds);
        }

        void newPage() {
            page = new SPage(doc, top, layout.clone());
            page.fontFactory = ctx.fontFactory;
            pages.add(page);
            sectionBoxes.clear();
            y = contentTop();
            SBox rootBox = new SBox(KIND_SECTION, doc.root);
            rootBox.page = page;
            rootBox.x = layout[4];
            rootBox.y = contentTop();
            rootBox.width = layout[0] - layout[4] - layout[5];
            page.boxes.add(rootBox);
            sectionBoxes.put(doc.root, rootBox);
        }

        /** Starts a new page when the next piece does not fit and the page already holds content. */
        void ensureRoom(float height) {
            if (paginate && y + height > contentBottom() && page.end >= 0)
                newPage();
        }

        void run() {
            newPage();
            layoutBlock(top, layout[4], layout[0] - layout[4] - layout[5], true);
            for (SPage p : pages)
                finishPage(p);
            if (pages.size() > 1 && pages.get(pages.size() - 1).end < 0)
                pages.remove(pages.size() - 1);
        }

        /** Section boxes span the content of their section on the page, widened to the block. */
        void finishPage(SPage p) {
            float maxRight = 0, maxBottom = contentTop();
            for (SBox box : p.boxes) {
                if (box.type != KIND_SECTION) {
                    maxRight = Math.max(maxRight, box.x + box.width);
                    maxBottom = Math.max(maxBottom, box.y + box.height);
                }
            }
            for (SBox box : p.boxes) {
                if (box.type == KIND_SECTION && box.node == doc.root)
                    box.height = Math.max(0, maxBottom - box.y);
            }
            p.fitWidth = Math.max(maxRight + layout[5], 0);
            p.fitHeight = maxBottom + layout[3];
            if (p.start == Long.MAX_VALUE) {
                p.start = top.offset;
                p.end = top.offset;
            }
        }

        SBox sectionBoxFor(SNode section, float x, float width) {
            SBox box = sectionBoxes.get(section);
            if (box == null) {
                box = new SBox(KIND_SECTION, section);
                box.page = page;
                box.x = x;
                box.y = y;
                box.width = width;
                page.boxes.add(box);
                sectionBoxes.put(section, box);
            }
            return box;
        }

        void extendSectionBox(SNode section, float bottom) {
            for (SNode node = section; node != null; node = node.parent) {
                SBox box = sectionBoxes.get(node);
                if (box != null)
                    box.height = Math.max(box.height, bottom - box.y);
            }
        }

        float spacing(SNode node, String name) {
            String value = node.getDeepProperty(name);
            if (value == null)
                return 0;
            return resolveWith(resolver(new Rect(0, 0, layout[0], layout[1])), node, name, value) * ctx.spacingScale;
        }

        void layoutBlock(SNode section, float x, float width, boolean isTop) {
            if (!isTop && "none".equals(section.getProperty("display")))
                return;
            if (paginate && !isTop && "always".equals(section.getProperty("page-break-before")) && page.end >= 0)
                newPage();
            SResolver res = resolver(new Rect(x, y, width, layout[1]));
            float padLeft = resolveWith(res, section, "padding-left", section.getProperty("padding-left"));
            float padRight = resolveWith(res, section, "padding-right", section.getProperty("padding-right"));
            float padTop = resolveWith(res, section, "padding-top", section.getProperty("padding-top"));
            float padBottom = resolveWith(res, section, "padding-bottom", section.getProperty("padding-bottom"));
            float marginTop = resolveWith(res, section, "margin-top", section.getProperty("margin-top"));
            float marginBottom = resolveWith(res, section, "margin-bottom", section.getProperty("margin-bottom"));

            y += marginTop;
            if (section != doc.root)
                sectionBoxFor(section, x, width);
            y += padTop;
            float innerX = x + padLeft;
            float innerWidth = Math.max(width - padLeft - padRight, 0);

            if (holdsInlineContent(section)) {
                layoutParagraph(section, innerX, innerWidth);
                y += spacing(section, "paragraph-spacing");
            }
            else {
                for (SNode child : section.children) {
                    if (child.kind == KIND_OBJECT)
                        layoutBlockObject(child, innerX, innerWidth);
                    else if (child.kind == KIND_SECTION)
                        layoutBlock(child, innerX, innerWidth, false);
                }
            }
            y += padBottom;
            extendSectionBox(section, y);
            y += marginBottom;
        }

        Size objectSize(SNode object, Rect bounds) {
            PropMap props = new PropMap(new HashMap<>(object.attrs));
            String type = objectType(object);
            SResolver res = resolver(bounds);
            LengthResolver lengthResolver = new LengthResolver(register(res));
            Node wrapper = object.parent != null && holdsInlineContent(object.parent)
                    ? new TextNode(object.handle) : new ObjectNode(object.handle);
            Size size = null;
            if (ctx.delegate != null)
                size = ctx.delegate.getObjectSize(ctx.compiler, bounds, lengthResolver, wrapper, type, props);
            if (size == null)
                size = new Size(0, 0);

            String widthSpec = object.attrs.get("width");
            String heightSpec = object.attrs.get("height");
            float width = widthSpec != null ? resolveWith(res, object, "width", widthSpec) : size.width;
            float height = heightSpec != null ? resolveWith(res, object, "height", heightSpec) : size.height;
            if (widthSpec != null && heightSpec == null && size.width > 0 && size.height > 0)
                height = width * size.height / size.width;
            if (heightSpec != null && widthSpec == null && size.width > 0 && size.height > 0)
                width = height * size.width / size.height;
            if (widthSpec == null && !(size.width > 0) && !holdsInlineContent(object.parent))
                width = bounds.width;
            return new Size(Math.max(width, 0), Math.max(height, 0));
        }

        void layoutBlockObject(SNode object, float x, float width) {
            if ("none".equals(object.getProperty("display")))
                return;
            // A book page measures against a whole page's content height, so a height in % does
            // not shrink to what is left of the page; an object that does not fit starts a page.
            float room = paginate ? contentBottom() - contentTop() : contentBottom() - y;
            Size size = objectSize(object, new Rect(x, y, width, room));
            ensureRoom(size.height);
            if (object.parent != null && object.parent != doc.root)
                sectionBoxFor(object.parent, x, width);
            SBox box = new SBox(KIND_OBJECT, object);
            box.page = page;
            box.type_ = objectType(object);
            String align = object.getDeepProperty("text-align");
            float offsetX = "center".equals(align) ? (width - size.width) / 2 : "right".equals(align) ? width - size.width : 0;
            box.x = x + Math.max(offsetX, 0);
            box.y = y;
            box.width = size.width;
            box.height = size.height;
            box.offset = object.offset;
            page.boxes.add(box);
            page.objects.add(box);
            page.cover(object.offset, 1);
            y += size.height;
            extendSectionBox(object.parent, y);
        }

        void collectItems(SNode node, ArrayList<Item> items, float lineWidth) {
            for (SNode child : node.children) {
                if (child.kind == KIND_TEXT) {
                    Font font = fontFor(node, null, ctx.fontFactory);
                    int color = parseColor(node.getDeepProperty("color"));
                    if (child.text.equals("\n")) {
                        Item item = new Item();
                        item.node = child;
                        item.text = "\n";
                        item.offset = child.offset;
                        item.font = font;
                        item.lineBreak = true;
                        item.height = lineHeight(font);
                        item.ascent = ascent(font);
                        items.add(item);
                        continue;
                    }
                    // Words keep their trailing space; a word wider than the line is cut per character.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S+\\s*|\\s+").matcher(child.text);
                    while (m.find()) {
                        String word = m.group();
                        float w = measure(font, word);
                        if (w > lineWidth && word.trim().length() > 1) {
                            for (int i = 0; i < word.length(); i++)
                                items.add(textItem(child, String.valueOf(word.charAt(i)), child.offset + m.start() + i, font, color));
                        }
                        else {
                            items.add(textItem(child, word, child.offset + m.start(), font, color));
                        }
                    }
                }
                else if (child.kind == KIND_OBJECT) {
                    if ("none".equals(child.getProperty("display")))
                        continue;
                    Size size = objectSize(child, new Rect(0, y, lineWidth, contentBottom() - y));
                    Item item = new Item();
                    item.node = child;
                    item.offset = child.offset;
                    item.width = size.width;
                    item.height = size.height;
                    item.ascent = size.height;
                    items.add(item);
                }
                else if (child.kind == KIND_SECTION) {
                    if ("none".equals(child.getProperty("display")))
                        continue;
                    collectItems(child, items, lineWidth);
                }
            }
        }

        Item textItem(SNode node, String text, long offset, Font font, int color) {
            Item item = new Item();
            item.node = node;
            item.text = text;
            item.offset = offset;
            item.font = font;
            item.color = color;
            item.width = measure(font, text);
            item.height = lineHeight(font);
            item.ascent = ascent(font);
            return item;
        }

        void layoutParagraph(SNode section, float x, float width) {
            ArrayList<Item> items = new ArrayList<>();
            collectItems(section, items, width);
            float lineSpacing = spacing(section, "line-spacing");
            String align = section.getDeepProperty("text-align");

            ArrayList<Item> line = new ArrayList<>();
            float lineWidth = 0;
            for (Item item : items) {
                if (item.lineBreak) {
                    line.add(item);
                    placeLine(line, x, width, align, lineSpacing);
                    line.clear();
                    lineWidth = 0;
                    continue;
                }
                float trimmed = item.text != null ? measure(item.font, item.text.replaceAll("\\s+$", "")) : item.width;
                if (!line.isEmpty() && lineWidth + trimmed > width) {
                    placeLine(line, x, width, align, lineSpacing);
                    line.clear();
                    lineWidth = 0;
                }
                line.add(item);
                lineWidth += item.width;
            }
            if (!line.isEmpty())
                placeLine(line, x, width, align, lineSpacing);
        }

        void placeLine(ArrayList<Item> line, float x, float width, String align, float lineSpacing) {
            // The items stand on one baseline: the line holds the tallest part above it and below it.
            float descent = 0, ascent = 0, total = 0;
            for (Item item : line) {
                descent = Math.max(descent, item.height - item.ascent);
                ascent = Math.max(ascent, item.ascent);
                if (!item.lineBreak)
                    total += item.width;
            }
            float height = ascent + descent;
            ensureRoom(height);
            float cx = x;
            if ("center".equals(align))
                cx += Math.max((width - total) / 2, 0);
            else if ("right".equals(align))
                cx += Math.max(width - total, 0);

            SBox fragment = null;
            for (Item item : line) {
                SNode section = item.node.getSection();
                if (section != null && section != doc.root)
                    sectionBoxFor(section, x, width);
                if (item.text == null) {
                    SBox box = new SBox(KIND_OBJECT, item.node);
                    box.page = page;
                    box.type_ = objectType(item.node);
                    box.inlineObject = true;
                    box.x = cx;
                    box.y = y + ascent - item.height;
                    box.width = item.width;
                    box.height = item.height;
                    box.offset = item.offset;
                    page.boxes.add(box);
                    page.objects.add(box);
                    page.cover(item.offset, 1);
                    fragment = null;
                }
                else if (item.lineBreak) {
                    page.cover(item.offset, 1);
                }
                else {
                    if (fragment != null && fragment.node == item.node && fragment.offset + fragment.text.length() == item.offset) {
                        fragment.text += item.text;
                        fragment.width += item.width;
                    }
                    else {
                        fragment = new SBox(KIND_TEXT, item.node);
                        fragment.page = page;
                        fragment.text = item.text;
                        fragment.offset = item.offset;
                        fragment.font = item.font;
                        fragment.color = item.color;
                        fragment.x = cx;
                        fragment.y = y + ascent - item.ascent;
                        fragment.width = item.width;
                        fragment.height = item.height;
                        page.boxes.add(fragment);
                    }
                    page.cover(item.offset, item.text.length());
                }
                cx += item.lineBreak ? 0 : item.width;
            }
            // The paragraph's closing "\n" belongs to the page that holds its last line.
            Item last = line.get(line.size() - 1);
            SNode block = last.node.getSection();
            if (block != null && last.offset + (last.text != null ? last.text.length() : 1) >= block.offset + block.volume - 1)
                page.cover(block.offset + block.volume - 1, 1);
            y += height + lineSpacing;
            for (Item item : line) {
                SNode section = item.node.getSection();
                if (section != null)
                    extendSectionBox(section, y);
            }
        }
    }

    static String objectType(SNode object) {
        if (object.tag.equals("img"))
            return "sbml:image";
        String src = object.attrs.get("src");
        return src != null ? src : "";
    }

    static float[] pageLayout(float width, float height, float top, float bottom, float left, float right, float statusBar, float edgeBottom) {
        return new float[] { width, height, top, bottom, left, right, statusBar, edgeBottom };
    }

    // compile ////////////////////////////////////////////////////////////////////////////////////

    static long compileBook(Compiler compiler, float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory,
                            PropMap env, BookCompileParams params) {
        if (params == null || params.files == null)
            return 0;
        PropMap globals = params.props != null ? params.props : new PropMap();
        SDoc doc = parseFiles(delegate, new Parser(delegate, sbmlVersion), globals, env, params.files);
        if (doc == null)
            return 0;
        Book.Layout l = params.layout;
        Context ctx = new Context();
        ctx.compiler = compiler;
        ctx.delegate = delegate;
        ctx.fontFactory = fontFactory;
        ctx.dpFactor = params.density > 0 ? params.density / 160.0f : 1.0f;
        ctx.spacingScale = params.spacingScale;
        float[] layout = pageLayout(l.pageWidth, l.pageHeight, l.pageMarginTop, l.pageMarginBottom,
                l.pageMarginLeft + l.pageGutterLeft, l.pageMarginRight + l.pageGutterRight, l.statusBarHeight, l.edgeBottom);
        Layouter layouter = new Layouter(doc, doc.root, ctx, layout, true);
        layouter.run();

        SBook book = new SBook(doc, l);
        for (SPage page : layouter.pages) {
            page.book = book;
            book.pages.add(page);
        }
        return book.handle;
    }

    static long compilePage(Compiler compiler, float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory,
                            PropMap env, PageCompileParams params) {
        if (params == null || params.files == null)
            return 0;
        PropMap globals = params.props != null ? params.props : new PropMap();
        SDoc doc = parseFiles(delegate, new Parser(delegate, sbmlVersion), globals, env, params.files);
        if (doc == null)
            return 0;
        Page.Layout l = params.layout;
        Context ctx = new Context();
        ctx.compiler = compiler;
        ctx.delegate = delegate;
        ctx.fontFactory = fontFactory;
        ctx.dpFactor = params.density > 0 ? params.density / 160.0f : 1.0f;
        return layoutSinglePage(doc, doc.root, ctx, l);
    }

    static long compileSection(Compiler compiler, float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory,
                               long nativeSection, Page.Layout l) {
        SNode section = get(nativeSection, SNode.class);
        if (section == null || section.doc == null || l == null)
            return 0;
        Context ctx = new Context();
        ctx.compiler = compiler;
        ctx.delegate = delegate;
        ctx.fontFactory = fontFactory;
        return layoutSinglePage(section.doc, section, ctx, l);
    }

    static long layoutSinglePage(SDoc doc, SNode top, Context ctx, Page.Layout l) {
        float[] layout = pageLayout(l.width, l.height, l.marginTop, l.marginBottom, l.marginLeft, l.marginRight, l.statusBarHeight, l.edgeBottom);
        Layouter layouter = new Layouter(doc, top, ctx, layout, false);
        layouter.run();
        return layouter.pages.get(0).handle;
    }

    // book.bon ///////////////////////////////////////////////////////////////////////////////////

    /** Reads the book.bon at the path (a file, else an asset) and picks the first listed layout it has. */
    @SuppressWarnings("unchecked")
    static BookCompileParams loadBookParams(String path, ArrayList<String> layoutNames, ScreenSpec screen) {
        String text = readFileOrAsset(path);
        if (text == null)
            return null;
        net.jalsavo.sbml.bon.BonValue value = net.jalsavo.sbml.bon.BonReader.parse(text);
        java.lang.Object info = value != null ? value.toNative() : null;
        if (!(info instanceof HashMap))
            return null;
        HashMap<String, java.lang.Object> dict = (HashMap<String, java.lang.Object>) info;
        java.lang.Object layoutsValue = dict.get("layouts");
        HashMap<String, java.lang.Object> layouts = layoutsValue instanceof HashMap ? (HashMap<String, java.lang.Object>) layoutsValue : new HashMap<>();

        java.lang.Object chosen = null;
        for (String name : layoutNames != null ? layoutNames : new ArrayList<String>()) {
            if (layouts.get(name) != null) {
                chosen = layouts.get(name);
                break;
            }
        }
        if (chosen == null)
            return null;
        HashMap<String, java.lang.Object> def = chosen instanceof HashMap ? (HashMap<String, java.lang.Object>) chosen : new HashMap<>();

        java.lang.Object files = def.get("files") != null ? def.get("files") : dict.get("files");
        if (!(files instanceof ArrayList))
            return null;
        ArrayList<String> fileNames = new ArrayList<>();
        for (java.lang.Object file : (ArrayList<java.lang.Object>) files) {
            if (file instanceof String)
                fileNames.add((String) file);
        }

        float dpFactor = screen != null && screen.dpFactor > 0 ? screen.dpFactor : 1.0f;
        float width = screen != null ? screen.width / ("yes".equals(def.get("two-sided")) ? 2 : 1) : 0;
        float height = screen != null ? screen.height : 0;
        SResolver res = new SResolver(pageLayout(width, height, 0, 0, 0, 0, 0, 0), dpFactor, null, new Rect(0, 0, width, height));
        Book.Layout layout = new Book.Layout();
        layout.pageWidth = width;
        layout.pageHeight = height;
        layout.pageMarginTop = lengthOf(def, "margin-top", res);
        layout.pageMarginBottom = lengthOf(def, "margin-bottom", res);
        layout.pageMarginLeft = lengthOf(def, "margin-left", res);
        layout.pageMarginRight = lengthOf(def, "margin-right", res);
        layout.pageGutterLeft = lengthOf(def, "gutter-left", res);
        layout.pageGutterRight = lengthOf(def, "gutter-right", res);
        layout.isTwoSided = "yes".equals(def.get("two-sided"));
        java.lang.Object direction = def.get("page-direction");
        layout.pageDirection = ("rtl".equals(direction) || "r2l".equals(direction) || "right-to-left".equals(direction))
                ? Book.PAGE_DIRECTION_R2L : Book.PAGE_DIRECTION_L2R;
        layout.statusBarHeight = screen != null ? screen.statusBarHeight : 0;
        layout.edgeBottom = screen != null ? screen.edgeBottom : 0;

        BookCompileParams params = org.robolectric.util.ReflectionHelpers.callConstructor(BookCompileParams.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(ArrayList.class, fileNames),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Book.Layout.class, layout),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(PropMap.class, new PropMap()),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(float.class, screen != null ? screen.density : 0f));
        return params;
    }

    static float lengthOf(Map<String, java.lang.Object> def, String key, SResolver res) {
        java.lang.Object value = def.get(key);
        return value instanceof String ? resolveWith(res, null, key, (String) value) : 0;
    }

    static String readFileOrAsset(String path) {
        if (path == null)
            return null;
        try {
            File file = new File(path);
            if (file.isFile())
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(path)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // queries ////////////////////////////////////////////////////////////////////////////////////

    static java.util.Set<String> idSet(String[] ids) {
        java.util.HashSet<String> set = new java.util.HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null)
                    set.add(id);
            }
        }
        return set;
    }

    static float charX(SBox fragment, long location) {
        int index = (int) Math.max(0, Math.min(location - fragment.offset, fragment.text.length()));
        return fragment.x + (index == 0 ? 0 : measure(fragment.font, fragment.text.substring(0, index)));
    }

    static TextRect[] textRects(SPage page, long location, long length) {
        ArrayList<TextRect> rects = new ArrayList<>();
        long end = location + length;
        for (SBox box : page.boxes) {
            if (box.type == KIND_TEXT) {
                long a = Math.max(location, box.offset);
                long b = Math.min(end, box.offset + box.text.length());
                if (a < b) {
                    float x0 = charX(box, a);
                    float x1 = charX(box, b);
                    rects.add(new TextRect(x0, box.y, x1 - x0, box.height, a, b - a, false));
                }
            }
            else if (box.type == KIND_OBJECT && box.inlineObject && box.offset >= location && box.offset < end) {
                rects.add(new TextRect(box.x, box.y, box.width, box.height, box.offset, 1, false));
            }
        }
        return rects.toArray(new TextRect[0]);
    }

    static TextRect[] wordRects(SPage page, long location) {
        String text = page.doc.text.toString();
        if (location < 0 || location >= text.length() || Character.isWhitespace(text.charAt((int) location)))
            return null;
        int start = (int) location, end = (int) location;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1)) && text.charAt(start - 1) != OBJECT_CHAR.charAt(0))
            start--;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != OBJECT_CHAR.charAt(0))
            end++;
        TextRect[] rects = textRects(page, start, end - start);
        return rects.length > 0 ? rects : null;
    }

    static SBox fragmentAt(SPage page, float x, float y, float tolerance) {
        SBox best = null;
        for (SBox box : page.boxes) {
            if (box.type == KIND_TEXT && x >= box.x - tolerance && x <= box.x + box.width + tolerance
                    && y >= box.y - tolerance && y <= box.y + box.height + tolerance) {
                if (best == null || (x >= box.x && x <= box.x + box.width && y >= box.y && y <= box.y + box.height))
                    best = box;
            }
        }
        return best;
    }

    static long locationForPoint(SPage page, float x, float y, float tolerance) {
        SBox box = fragmentAt(page, x, y, tolerance);
        if (box == null)
            return -1;
        for (int i = 0; i < box.text.length(); i++) {
            float right = charX(box, box.offset + i + 1);
            if (x < right)
                return box.offset + i;
        }
        return box.offset + Math.max(box.text.length() - 1, 0);
    }

    static long styleForProperty(SPage page, String property, float x, float y, float tolerance) {
        ArrayList<SNode> hits = new ArrayList<>();
        SBox fragment = fragmentAt(page, x, y, tolerance);
        if (fragment != null)
            hits.add(fragment.node);
        for (SBox box : page.boxes) {
            if (box.type == KIND_OBJECT && x >= box.x - tolerance && x <= box.x + box.width + tolerance
                    && y >= box.y - tolerance && y <= box.y + box.height + tolerance)
                hits.add(box.node);
        }
        for (SNode hit : hits) {
            for (SNode node = hit; node != null; node = node.parent) {
                String styles = node.attrs.get("style");
                if (styles == null)
                    continue;
                for (String name : styles.trim().split("\\s+")) {
                    SStyle style = page.doc.styles.get(name);
                    if (style != null && style.props.get(property) != null)
                        return style.handle;
                }
            }
        }
        return 0;
    }

    /**
     * The first section of the page (in order) that carries the property, then the section that holds the page's
     * first box (a chapter the page goes on with) and its ancestors.
     */
    static SNode sectionForProperty(SPage page, String property, int options) {
        ArrayList<SNode> sections = new ArrayList<>();
        SNode first = null;
        for (SBox box : page.boxes) {
            if (box.type == KIND_SECTION)
                sections.add(box.node);
            else if (first == null)
                first = box.section();
        }
        if (options == Page.PROPGET_DEPTH_FIRST)
            java.util.Collections.reverse(sections);
        for (SNode section : sections) {
            if (section.attrs.get(property) != null)
                return section;
        }
        for (SNode node = first != null ? first : page.top; node != null; node = node.parent) {
            if (node.attrs.get(property) != null)
                return node;
        }
        return null;
    }

    static PageBackgroundContext backgroundContext(SPage page) {
        SNode root = page.doc.root;
        String color = root.getProperty("background-color");
        String image = root.getProperty("background-image");
        String type = root.getProperty("background-type");
        return new PageBackgroundContext(parseColor(color), image, type != null ? type : "pattern");
    }

    static net.jalsavo.sbml.Object[] objects(SPage page) {
        ArrayList<net.jalsavo.sbml.Object> result = new ArrayList<>();
        for (SBox box : page.objects) {
            Node node = box.inlineObject ? new TextNode(box.node.handle) : new ObjectNode(box.node.handle);
            result.add(new net.jalsavo.sbml.Object(box.type_, box.rect(), node, new PropMap(new HashMap<>(box.node.attrs))));
        }
        return result.toArray(new net.jalsavo.sbml.Object[0]);
    }

    static Drawable[] drawables(SPage page, DrawableFactory factory, boolean drawBackground, Selection[] selections, String[] hiddenIds,
                                String marker, int titleColor, int markerColor) {
        ArrayList<Drawable> result = new ArrayList<>();
        java.util.Set<String> hidden = idSet(hiddenIds);
        float[] l = page.layout;

        if (drawBackground) {
            int color = backgroundContext(page).color;
            if (color != 0)
                result.add(factory.createRectDrawable(0, 0, l[0], l[1], color, null));
        }
        for (SBox box : page.boxes) {
            if (box.type == KIND_SECTION && box.node != page.doc.root && !box.node.isHiddenBy(hidden)) {
                int color = parseColor(box.node.getProperty("background-color"));
                if (color != 0)
                    result.add(factory.createRectDrawable(box.x, box.y, box.width, box.height, color, null));
            }
        }
        for (SBox box : page.boxes) {
            if (box.node.isHiddenBy(hidden))
                continue;
            if (box.type == KIND_TEXT) {
                // A style's highlight-color (the reader sets it on the read-along block playing) backs its text.
                int highlight = parseColor(box.node.getDeepProperty("highlight-color"));
                if (highlight != 0)
                    result.add(factory.createRectDrawable(box.x, box.y, box.width, box.height, highlight, null));
                drawFragment(box, factory, selections, result);
            }
            else if (box.type == KIND_OBJECT && "sbml:image".equals(box.type_)) {
                String name = box.node.attrs.get("filename");
                if (name == null)
                    name = box.node.attrs.get("image");
                result.add(factory.createImageDrawable(box.x, box.y, box.width, box.height, name, "stretch", 0));
            }
        }
        if (page.book != null) {
            SNode titled = sectionForProperty(page, "title", Page.PROPGET_ORDER_FIRST);
            Font font = fontFor(page.doc.root, null, page.fontFactory);
            if (titled != null && font != null) {
                String title = titled.attrs.get("title");
                float w = measure(font, title);
                result.add(factory.createTextDrawable((l[0] - w) / 2, Math.max((l[2] - lineHeight(font)) / 2, 0), w, lineHeight(font), title, font, 0, titleColor, null));
            }
            if (marker != null && font != null) {
                float w = measure(font, marker);
                float y = l[1] - l[3] + Math.max((l[3] - lineHeight(font)) / 2, 0);
                result.add(factory.createTextDrawable((l[0] - w) / 2, y, w, lineHeight(font), marker, font, 0, markerColor, null));
            }
        }
        return result.toArray(new Drawable[0]);
    }

    /** Draws a line fragment in runs split at the selection edges: highlight, text, underline. */
    static void drawFragment(SBox box, DrawableFactory factory, Selection[] selections, ArrayList<Drawable> out) {
        long start = box.offset, end = box.offset + box.text.length();
        java.util.TreeSet<Long> cuts = new java.util.TreeSet<>();
        cuts.add(start);
        cuts.add(end);
        if (selections != null) {
            for (Selection s : selections) {
                if (s == null)
                    continue;
                if (s.offset > start && s.offset < end)
                    cuts.add(s.offset);
                if (s.offset + s.length > start && s.offset + s.length < end)
                    cuts.add(s.offset + s.length);
            }
        }
        Long[] points = cuts.toArray(new Long[0]);
        for (int i = 0; i + 1 < points.length; i++) {
            long a = points[i], b = points[i + 1];
            Selection selection = null;
            if (selections != null) {
                for (Selection s : selections) {
                    if (s != null && s.offset <= a && s.offset + s.length >= b)
                        selection = s;
                }
            }
            float x0 = charX(box, a), x1 = charX(box, b);
            String text = box.text.substring((int) (a - start), (int) (b - start));
            if (selection != null && selection.highlightColor != 0)
                out.add(factory.createRectDrawable(x0, box.y, x1 - x0, box.height, selection.highlightColor, null));
            int color = selection != null && selection.textColor != 0 ? selection.textColor : box.color;
            out.add(factory.createTextDrawable(x0, box.y, x1 - x0, box.height, text, box.font, 0, color, null));
            if (selection != null && selection.textDecoration != null && selection.textDecoration.contains("underline")) {
                float baseline = box.y + ascent(box.font) + 1;
                out.add(factory.createLinesDrawable(new float[] { x0, baseline, x1, baseline }, color, 1.0f, false));
            }
        }
    }

    static long[] sectionsWithAttribute(SDoc doc, String attribute) {
        ArrayList<Long> handles = new ArrayList<>();
        collectSections(doc.root, attribute, null, handles);
        long[] result = new long[handles.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = handles.get(i);
        return result;
    }

    static void collectSections(SNode node, String key, String value, ArrayList<Long> out) {
        if (node.kind == KIND_SECTION) {
            String v = node.attrs.get(key);
            if (v != null && (value == null || v.equals(value)))
                out.add(node.handle);
            for (SNode child : node.children)
                collectSections(child, key, value, out);
        }
    }

    static long findSection(SDoc doc, String key, String value) {
        ArrayList<Long> found = new ArrayList<>();
        collectSections(doc.root, key, value, found);
        return found.isEmpty() ? 0 : found.get(0);
    }

    static Map<String, long[]> offsetsByAttribute(SDoc doc, String attribute) {
        LinkedHashMap<String, ArrayList<Long>> map = new LinkedHashMap<>();
        collectOffsets(doc.root, attribute, map);
        HashMap<String, long[]> result = new HashMap<>();
        for (Map.Entry<String, ArrayList<Long>> entry : map.entrySet()) {
            long[] offsets = new long[entry.getValue().size()];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = entry.getValue().get(i);
            result.put(entry.getKey(), offsets);
        }
        return result;
    }

    static void collectOffsets(SNode node, String attribute, Map<String, ArrayList<Long>> out) {
        String value = node.attrs.get(attribute);
        if (value != null)
            out.computeIfAbsent(value, k -> new ArrayList<>()).add(node.offset);
        for (SNode child : node.children)
            collectOffsets(child, attribute, out);
    }

    static long styleLocation(SDoc doc, String style) {
        return styleLocation(doc.root, style);
    }

    static long styleLocation(SNode node, String style) {
        String styles = node.attrs.get("style");
        if (styles != null && java.util.Arrays.asList(styles.trim().split("\\s+")).contains(style))
            return node.offset;
        for (SNode child : node.children) {
            long location = styleLocation(child, style);
            if (location >= 0)
                return location;
        }
        return -1;
    }

    static String text(SDoc doc, long offset, long length) {
        int start = (int) Math.max(0, Math.min(offset, doc.text.length()));
        int end = (int) Math.max(start, Math.min(offset + Math.max(length, 0), doc.text.length()));
        return doc.text.substring(start, end);
    }

    static long searchText(SDoc doc, String text, long offset) {
        if (text == null || text.isEmpty())
            return 2147483646L;
        String haystack = doc.text.toString().toLowerCase(Locale.ROOT);
        int index = haystack.indexOf(text.toLowerCase(Locale.ROOT), (int) Math.max(0, offset));
        return index >= 0 ? index : 2147483646L;
    }

    static int pageIndexForOffset(SBook book, long offset) {
        if (offset < 0)
            return -1;
        for (int i = 0; i < book.pages.size(); i++) {
            SPage page = book.pages.get(i);
            if (offset >= page.start && offset < page.end)
                return i;
        }
        if (!book.pages.isEmpty() && offset == book.doc.text.length())
            return book.pages.size() - 1;
        return -1;
    }
}
