package net.jalsavo.sbml;

/*
 * Stands in for the native methods of ObjectHelper in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.basekit.graphics.FontSpec;
import net.jalsavo.sbml.SbmlEngine.SNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@Implements(ObjectHelper.class)
public class ShadowObjectHelper {

    /** The props first, then the node and its ancestors; the size is relative to the base size. */
    @Implementation
    protected static FontSpec makeFontSpec(Node node, PropMap props) {
        SNode sNode = node != null ? SbmlEngine.get((Long) ReflectionHelpers.getField(node, "mNativeNode"), SNode.class) : null;
        return SbmlEngine.fontSpecFor(sNode, props);
    }
}
