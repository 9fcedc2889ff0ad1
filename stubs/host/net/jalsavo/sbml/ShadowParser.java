package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Parser in the native library libsbml, handing on to SbmlEngine.
 */
import java.util.Arrays;

import net.jalsavo.sbml.SbmlEngine.SDoc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Parser.class)
public class ShadowParser {

    @RealObject
    private Parser mRealParser;

    @Implementation
    protected long nativeParseFiles(float sbmlVersion, Parser.Delegate delegate, PropMap globalAttrs, PropMap localAttrs, String[] fileNames) {
        SDoc doc = SbmlEngine.parseFiles(delegate, mRealParser, globalAttrs, localAttrs,
                Arrays.asList(fileNames != null ? fileNames : new String[0]));
        return doc != null ? doc.root.handle : 0;
    }
}
