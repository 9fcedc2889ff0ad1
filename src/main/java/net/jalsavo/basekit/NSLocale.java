package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.Locale;

public class NSLocale {

    /**
     * Returns the current locale.
     * @return Returns the current locale.
     */
    public static NSLocale getCurrentLocale() {

        // The default locale is captured on the first call only, so later changes to
        // Locale.getDefault() are not reflected.
        sCurrentLocaleOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object data) {
                sCurrentLocale = new NSLocale(Locale.getDefault());
            }
        });

        return sCurrentLocale;
    }

    /**
     * Creates a new locale for the given locale identifier.
     * @param name locale identifier
     * @return new NSLocale
     */
    public static NSLocale getLocaleWithIdentifier(String name) {

        // "en_US" becomes language "en" with country "US". Any other token count uses only the
        // first token, so "zh_Hant_TW" becomes just "zh".
        ArrayList<String> tokens = NSString.getComponentsSeparatedByString(name, "_");
        Locale locale;
        
        if (tokens.size() == 2) {
            locale = new Locale(tokens.get(0).trim(), tokens.get(1).trim());
        } else {
            locale = new Locale(tokens.get(0).trim());
        }
        
        return new NSLocale(locale);
    }

    private static DispatchOnce sCurrentLocaleOnce = new DispatchOnce();
    private static NSLocale sCurrentLocale;

    private Locale mLocale;

    private NSLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * Returns the locale's country.
     * 
     * @return the locale's country code
     */
    public String getCountryCode() {
        return mLocale.getCountry();
    }

    /**
     * Returns the locale's language.
     * 
     * @return the locale's language code
     */
    public String getLanguageCode() {
        // Always lowercase, whatever case the Locale holds.
        return mLocale.getLanguage().toLowerCase();
    }

    /**
     * Returns the locale.
     * 
     * @return the locale
     */
    public Locale getLocale() {
        return mLocale;
    }
    
}
