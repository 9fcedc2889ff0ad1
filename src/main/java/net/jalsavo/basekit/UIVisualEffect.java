/*
 * Maps "blur-light", "blur-dark" and "blur" to a blur effect with the Light, Dark or Regular
 * style; any other string returns null, and a null string throws.
 */
package net.jalsavo.basekit;

public class UIVisualEffect {

    public static UIVisualEffect getVisualEffectFromString(String param) {
        UIBlurEffect.Style style;
        if (param.equals("blur-light")) {
            style = UIBlurEffect.Style.Light;
        } else if (param.equals("blur-dark")) {
            style = UIBlurEffect.Style.Dark;
        } else if (param.equals("blur")) {
            style = UIBlurEffect.Style.Regular;
        } else {
            return null;
        }
        return UIBlurEffect.getEffectWithStyle(style);
    }

}
