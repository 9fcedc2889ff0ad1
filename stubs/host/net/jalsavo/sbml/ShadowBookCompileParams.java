package net.jalsavo.sbml;

/*
 * Stands in for the native methods of BookCompileParams in the native library libsbml, handing on to SbmlEngine.
 */
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(BookCompileParams.class)
public class ShadowBookCompileParams {

    /** text is the path of book.bon, files the candidate layout names in order. */
    @Implementation
    protected static BookCompileParams nativeLoad(String text, ArrayList<String> files, ScreenSpec screenSpec) {
        return SbmlEngine.loadBookParams(text, files, screenSpec);
    }
}
