package net.jalsavo.sbml;

/*
 * Stands in for the native methods of ElementNode in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(ElementNode.class)
public class ShadowElementNode extends ShadowNode {

    @Implementation
    protected String nativeGetProperty(long nativeNode, String key) {
        SNode node = node(nativeNode);
        return node != null ? node.getProperty(key) : null;
    }

    @Implementation
    protected String nativeGetTag(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null ? node.tag : null;
    }
}
