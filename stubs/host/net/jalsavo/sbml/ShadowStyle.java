/*
 * Reads and edits the props map of the SStyle under the handle. With no style, getters give null
 * or an empty PropMap and edits do nothing.
 */
package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Style in the native library libsbml, handing on to SbmlEngine.
 */
import java.util.HashMap;

import net.jalsavo.sbml.SbmlEngine.SStyle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Style.class)
public class ShadowStyle {

    private static SStyle style(long handle) {
        return SbmlEngine.get(handle, SStyle.class);
    }

    @Implementation
    protected String nativeGetName(long nativeStyle) {
        SStyle style = style(nativeStyle);
        return style != null ? style.name : null;
    }

    @Implementation
    protected PropMap nativeGetProperties(long nativeStyle) {
        SStyle style = style(nativeStyle);
        return new PropMap(style != null ? new HashMap<>(style.props) : new HashMap<String, String>());
    }

    @Implementation
    protected String nativeGetProperty(long nativeStyle, String name) {
        SStyle style = style(nativeStyle);
        return style != null ? style.props.get(name) : null;
    }

    @Implementation
    protected void nativeRemoveProperty(long nativeStyle, String name) {
        SStyle style = style(nativeStyle);
        if (style != null)
            style.props.remove(name);
    }

    @Implementation
    protected void nativeSetProperty(long nativeStyle, String name, String value) {
        SStyle style = style(nativeStyle);
        if (style != null)
            style.props.put(name, value);
    }
}
