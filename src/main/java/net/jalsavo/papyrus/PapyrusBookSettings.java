/*
 * Reads and writes the reader's book preferences in the standard user defaults, a
 * SharedPreferences store, under keys prefixed "Book:". The object keeps no fields of its own:
 * every getter reads the store afresh and supplies its own fallback when the key is absent, and
 * every setter writes one key through an editor with apply(). Any instance, including the one
 * returned by getSharedSettings, therefore sees the same values, and a value set in one place is
 * read back at once elsewhere.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;

import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;

public class PapyrusBookSettings {
    private static DispatchOnce sSharedSettingsOnce = new DispatchOnce();
    private static PapyrusBookSettings sSharedSettings = null;

    public static PapyrusBookSettings getSharedSettings() {
        // The block stores the new instance in sSharedSettings, and the field is then returned, so
        // callers share whichever instance that block created.
        sSharedSettingsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                sSharedSettings = new PapyrusBookSettings();
            }
        });
        return sSharedSettings;
    }

    /**
     * Public construction is allowed alongside the shared instance; since all state lives in the
     * preferences store, extra instances behave the same.
     */
    public PapyrusBookSettings() {
        registerDefaults();
    }

    private void registerDefaults() {

    }

    public float getAudioRate() {
        // Scale and rate values fall back to 1.0 when never set; no range is checked on read or
        // write, so a stored 0 or negative value comes back unchanged.
        return NSUserDefaults.getStandardUserDefaults().getFloat("Book:audioRate", 1.0f);
    }

    public float getBrightness() {
        return NSUserDefaults.getStandardUserDefaults().getFloat("Book:brightness", 1.0f);
    }

    public float getFontScale() {
        return NSUserDefaults.getStandardUserDefaults().getFloat("Book:fontScale", 1.0f);
    }

    public float getMarginScale() {
        return NSUserDefaults.getStandardUserDefaults().getFloat("Book:marginScale", 1.0f);
    }

    public float getSpacingScale() {
        return NSUserDefaults.getStandardUserDefaults().getFloat("Book:spacingScale", 1.0f);
    }

    public String getTheme() {
        // Theme and turn effect are free strings defaulting to "White" and "Slide"; the setters
        // store whatever string they are given without checking it against a known set.
        return NSUserDefaults.getStandardUserDefaults().getString("Book:theme", "White");
    }

    public String getTurnEffect() {
        return NSUserDefaults.getStandardUserDefaults().getString("Book:turnEffect", "Slide");
    }

    public boolean isAutoPageTurn() {
        // Auto page turn and auto sync default to on, while blind mode and rotation lock default
        // to off.
        return NSUserDefaults.getStandardUserDefaults().getBoolean("Book:autoPageTurn", true);
    }

    public boolean isAutoSync() {
        return NSUserDefaults.getStandardUserDefaults().getBoolean("Book:autoSync", true);
    }

    public boolean isBlindMode() {
        return NSUserDefaults.getStandardUserDefaults().getBoolean("Book:blindMode", false);
    }

    public boolean isRotateLocked() {
        return NSUserDefaults.getStandardUserDefaults().getBoolean("Book:rotateLocked", false);
    }

    public void setAudioRate(float audioRate) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putFloat("Book:audioRate", audioRate);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getter sees the new value even before the write finishes.
        editor.apply();
    }

    public void setAutoPageTurn(boolean value) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putBoolean("Book:autoPageTurn", value);
        editor.apply();
    }

    public void setAutoSync(boolean value) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putBoolean("Book:autoSync", value);
        editor.apply();
    }

    public void setBlindMode(boolean value) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putBoolean("Book:blindMode", value);
        editor.apply();
    }

    public void setBrightness(float brightness) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putFloat("Book:brightness", brightness);
        editor.apply();
    }

    public void setFontScale(float fontScale) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putFloat("Book:fontScale", fontScale);
        editor.apply();
    }

    public void setMarginScale(float marginScale) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putFloat("Book:marginScale", marginScale);
        editor.apply();
    }

    public void setRotateLocked(boolean rotateLocked) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putBoolean("Book:rotateLocked", rotateLocked);
        editor.apply();
    }

    public void setSpacingScale(float spacingScale) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putFloat("Book:spacingScale", spacingScale);
        editor.apply();
    }

    public void setTheme(String theme) {
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putString("Book:theme", theme);
        editor.apply();
    }

    public void setTurnEffect(String turnEffect) {
        // Each setter edits a single key, so changing two settings back to back means two separate
        // apply() calls.
        SharedPreferences.Editor editor = NSUserDefaults.getStandardUserDefaults().edit();
        editor.putString("Book:turnEffect", turnEffect);
        editor.apply();
    }
}
