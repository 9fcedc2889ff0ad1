package net.jalsavo.sbml;

/*
 * Stands in for the native methods of LengthResolver (a resolver made in Java hands each unit back to its delegate) in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SNode;
import net.jalsavo.sbml.SbmlEngine.SResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@Implements(LengthResolver.class)
public class ShadowLengthResolver {

    @RealObject
    private LengthResolver mRealResolver;

    /** "<number><unit>" times the unit; "%" is of the content width (horizontal names) or height. */
    @Implementation
    protected float resolveLength(Node contextNode, String name, String lengthSpec) {
        if (lengthSpec == null || lengthSpec.trim().isEmpty())
            return 0;
        String[] parts = SbmlEngine.splitLength(lengthSpec);
        float number = SbmlEngine.parseFloat(parts[0], 0);
        String unit = parts[1];
        long nativeResolver = ReflectionHelpers.getField(mRealResolver, "mNativeLengthResolver");

        if (nativeResolver != 0) {
            SResolver resolver = SbmlEngine.get(nativeResolver, SResolver.class);
            SNode node = contextNode != null ? SbmlEngine.get((Long) ReflectionHelpers.getField(contextNode, "mNativeNode"), SNode.class) : null;
            return resolver != null ? number * resolver.resolveUnit(node, name, unit) : number;
        }

        LengthResolver.Delegate delegate = ReflectionHelpers.getField(mRealResolver, "mDelegate");
        if (delegate == null)
            return number;
        if (unit.equals("%"))
            return number / 100.0f * delegate.resolveLengthUnit(mRealResolver, contextNode, name, SbmlEngine.isHorizontal(name) ? "cw" : "ch");
        return number * delegate.resolveLengthUnit(mRealResolver, contextNode, name, unit.isEmpty() ? "px" : unit);
    }
}
