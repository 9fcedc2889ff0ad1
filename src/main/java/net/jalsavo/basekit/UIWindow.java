package net.jalsavo.basekit;

public class UIWindow {
    public static String UIKeyboardWillShowNotification = "KeyboardWillShow";
    public static String UIKeyboardWillHideNotification = "KeyboardWillHide";
    /** Its value in the user info is a graphics.Rect whose height is the keyboard's. */
    public static String UIKeyboardFrameEndUserInfoKey = "KeyboardFrameEnd";
}
