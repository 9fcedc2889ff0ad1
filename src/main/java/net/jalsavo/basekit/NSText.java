package net.jalsavo.basekit;

public class NSText {

    public enum NSTextAlignment {
        Left,
        Center,
        Right;

        /**
         * Reads the keywords of a layout attribute: "left", "center" or "right". Any other value
         * is left-aligned.
         */
        public static NSTextAlignment parseValue(String str) {
            if (str.equals("center")) {
                return Center;
            } else if (str.equals("right")) {
                return Right;
            }
            return Left;
        }
    }
}
