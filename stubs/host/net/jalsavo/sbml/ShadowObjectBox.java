package net.jalsavo.sbml;

/*
 * Stands in for the native methods of ObjectBox in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(ObjectBox.class)
public class ShadowObjectBox extends ShadowBox {

    @Implementation
    protected String nativeGetDeepProperty(long nativeBox, String key) {
        SBox box = box(nativeBox);
        return box != null ? box.node.getDeepProperty(key) : null;
    }

    @Implementation
    protected String nativeGetProperty(long nativeBox, String key) {
        SBox box = box(nativeBox);
        return box != null ? box.node.getProperty(key) : null;
    }
}
