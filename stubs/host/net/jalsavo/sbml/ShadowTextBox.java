package net.jalsavo.sbml;

/*
 * Stands in for the native methods of TextBox in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(TextBox.class)
public class ShadowTextBox extends ShadowBox {

    @Implementation
    protected String nativeGetText(long nativeBox) {
        SBox box = box(nativeBox);
        return box != null && box.text != null ? box.text : "";
    }
}
