package net.jalsavo.sbml;

/*
 * Stands in for the native methods of TextNode in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(TextNode.class)
public class ShadowTextNode extends ShadowNode {

    @Implementation
    protected String nativeGetText(long nativeNode) {
        SNode node = node(nativeNode);
        if (node == null)
            return null;
        return node.text != null ? node.text : SbmlEngine.text(node.doc, node.offset, node.volume);
    }
}
