package net.jalsavo.sbml.bon;

/*
 * Stands in for the native method of BonParser in libsbml (nativeParseValue), through BonReader.
 */
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(BonParser.class)
public class ShadowBonParser {

    @Implementation
    protected static BonValue nativeParseValue(String json) {
        return BonReader.parse(json);
    }
}
