package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Node (dispose is a no-op: many wrappers share one node) in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Node.class)
public class ShadowNode {

    static SNode node(long handle) {
        return SbmlEngine.get(handle, SNode.class);
    }

    @Implementation
    protected long nativeGetOffset(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null ? node.offset : 0;
    }

    @Implementation
    protected long nativeGetParent(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null && node.parent != null ? node.parent.handle : 0;
    }

    @Implementation
    protected long nativeGetVolume(long nativeNode) {
        SNode node = node(nativeNode);
        return node != null ? node.volume : 0;
    }

    @Implementation
    protected long nativeDisposeNode(long nativeNode) {
        return 0;
    }
}
