package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Box, TextBox and ObjectBox in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.sbml.SbmlEngine.SBox;
import net.jalsavo.sbml.SbmlEngine.SNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Box.class)
public class ShadowBox {

    static SBox box(long handle) {
        return SbmlEngine.get(handle, SBox.class);
    }

    @Implementation
    protected Rect nativeGetRect(long nativeBox) {
        SBox box = box(nativeBox);
        return box != null ? box.rect() : new Rect(0, 0, 0, 0);
    }

    @Implementation
    protected long nativeGetSection(long nativeBox) {
        SBox box = box(nativeBox);
        SNode section = box != null ? box.section() : null;
        return section != null ? section.handle : 0;
    }
}
