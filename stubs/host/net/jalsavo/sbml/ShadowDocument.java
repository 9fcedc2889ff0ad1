package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Document in the native library libsbml, handing on to SbmlEngine.
 */
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jalsavo.sbml.SbmlEngine.SDoc;
import net.jalsavo.sbml.SbmlEngine.SNode;
import net.jalsavo.sbml.SbmlEngine.SStyle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Document.class)
public class ShadowDocument extends ShadowSection {

    private static SDoc doc(long handle) {
        SNode node = node(handle);
        return node != null ? node.doc : null;
    }

    @Implementation
    protected long nativeFindSectionById(long nativeNode, String value) {
        SDoc doc = doc(nativeNode);
        return doc != null && value != null ? SbmlEngine.findSection(doc, "id", value) : 0;
    }

    @Implementation
    protected long nativeFindSectionForKey(long nativeNode, String key, String value) {
        SDoc doc = doc(nativeNode);
        return doc != null && key != null && value != null ? SbmlEngine.findSection(doc, key, value) : 0;
    }

    /** Anchor name to the offsets of the elements that carry anchor="name". */
    @Implementation
    protected Map<String, long[]> nativeGetAnchorMap(long nativeNode) {
        SDoc doc = doc(nativeNode);
        return doc != null ? SbmlEngine.offsetsByAttribute(doc, "anchor") : new HashMap<String, long[]>();
    }

    @Implementation
    protected Map<String, long[]> nativeGetIndexMap(long nativeNode) {
        SDoc doc = doc(nativeNode);
        return doc != null ? SbmlEngine.offsetsByAttribute(doc, "index") : new HashMap<String, long[]>();
    }

    @Implementation
    protected String[] nativeGetOrderedStyleNames(long nativeNode) {
        SDoc doc = doc(nativeNode);
        return doc != null ? doc.styles.keySet().toArray(new String[0]) : new String[0];
    }

    @Implementation
    protected long nativeGetStyleLocation(long nativeNode, String style) {
        SDoc doc = doc(nativeNode);
        return doc != null ? SbmlEngine.styleLocation(doc, style) : -1;
    }

    @Implementation
    protected Map<String, Style> nativeGetStyleMap(long nativeNode) {
        SDoc doc = doc(nativeNode);
        LinkedHashMap<String, Style> map = new LinkedHashMap<>();
        if (doc != null) {
            for (SStyle style : doc.styles.values())
                map.put(style.name, new Style(style.handle));
        }
        return map;
    }

    @Implementation
    protected String nativeGetText(long nativeNode, long offset, long length) {
        SDoc doc = doc(nativeNode);
        return doc != null ? SbmlEngine.text(doc, offset, length) : "";
    }

    @Implementation
    protected long nativeGetVolume(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null ? node.volume : 0;
    }
}
