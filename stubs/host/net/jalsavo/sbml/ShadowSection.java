/*
 * Walks the children list of the in-memory SNode. Child lookups write the child's kind into
 * nodeType[0], section lookups count only KIND_SECTION children, and the text is the document span
 * at the node's offset and volume.
 */
package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Section in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Section.class)
public class ShadowSection extends ShadowElementNode {

    /** Writes 't' for text, 's' for sections and 'o' for objects. */
    @Implementation
    protected long nativeGetChildNodeAt(long nativeNode, int index, char[] nodeType) {
        SNode node = node(nativeNode);
        if (node == null || index < 0 || index >= node.children.size())
            return 0;
        SNode child = node.children.get(index);
        nodeType[0] = child.kind;
        return child.handle;
    }

    @Implementation
    protected int nativeGetChildNodeCount(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null ? node.children.size() : 0;
    }

    @Implementation
    protected long nativeGetChildSectionAt(long nativeNode, int index) {
        SNode node = node(nativeNode);
        if (node == null)
            return 0;
        int i = 0;
        for (SNode child : node.children) {
            if (child.kind == SbmlEngine.KIND_SECTION && i++ == index)
                return child.handle;
        }
        return 0;
    }

    @Implementation
    protected int nativeGetChildSectionCount(long nativeNode) {
        SNode node = node(nativeNode);
        int count = 0;
        if (node != null) {
            for (SNode child : node.children) {
                if (child.kind == SbmlEngine.KIND_SECTION)
                    count++;
            }
        }
        return count;
    }

    @Implementation
    protected String nativeGetText(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null ? SbmlEngine.text(node.doc, node.offset, node.volume) : null;
    }

    @Implementation
    protected boolean nativeIsAncestorOf(long nativeNode, long otherNativeNode) {
        SNode node = node(nativeNode);
        return node != null && node.isAncestorOf(node(otherNativeNode));
    }
}
