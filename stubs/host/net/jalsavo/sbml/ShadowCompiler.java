package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Compiler in the native library libsbml, handing on to SbmlEngine.
 */
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Compiler.class)
public class ShadowCompiler {

    @RealObject
    private Compiler mRealCompiler;

    @Implementation
    protected long nativeCompileBook(float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory,
            PropMap envVariables, BookCompileParams params) {
        return SbmlEngine.compileBook(mRealCompiler, sbmlVersion, delegate, fontFactory, envVariables, params);
    }

    @Implementation
    protected long nativeCompilePage(float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory,
            PropMap envVariables, PageCompileParams params) {
        return SbmlEngine.compilePage(mRealCompiler, sbmlVersion, delegate, fontFactory, envVariables, params);
    }

    @Implementation
    protected long nativeCompileSection(float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory,
            long nativeSection, Page.Layout layout) {
        return SbmlEngine.compileSection(mRealCompiler, sbmlVersion, delegate, fontFactory, nativeSection, layout);
    }
}
