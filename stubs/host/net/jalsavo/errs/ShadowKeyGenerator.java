package net.jalsavo.errs;

/*
 * Stands in for the native method of KeyGenerator in the native library liberrs. The key
 * derivation is the maker's and can't be had: no key is derived (null), so protected (p-code)
 * books stay unreadable.
 */
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(KeyGenerator.class)
public class ShadowKeyGenerator {

    @Implementation
    protected byte[] nativeGenerateKey(String seed, HashMap<String, String> query) {
        return null;
    }
}
