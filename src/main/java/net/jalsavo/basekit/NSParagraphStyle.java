package net.jalsavo.basekit;

public class NSParagraphStyle {

    public enum NSLineBreakMode {
        WordWrapping,
        CharWrapping,
        TruncatingHead,
        TruncatingTail,
        TruncatingMiddle;

        /**
         * Reads the keywords of a layout attribute, the same ones PapyrusObject reads:
         * "word-wrap", "character-wrap", "head-truncation", "tail-truncation" and
         * "middle-truncation". Any other value wraps by word.
         */
        public static NSLineBreakMode parseValue(String str) {
            if (str.equals("character-wrap")) {
                return CharWrapping;
            } else if (str.equals("head-truncation")) {
                return TruncatingHead;
            } else if (str.equals("tail-truncation")) {
                return TruncatingTail;
            } else if (str.equals("middle-truncation")) {
                return TruncatingMiddle;
            }
            return WordWrapping;
        }
    }
}
