/*
 * Fits text into a width and line limit in the way each line-break mode asks, returning a string
 * with explicit newlines. getBoundingText sends each supported mode to its own helper and returns
 * the text unchanged for any other mode. Char wrapping measures with Paint.breakText, while word
 * wrapping and the three truncations take their line breaks from a StaticLayout and ellipsize the
 * last allowed line with TextUtils. The file also capitalizes a first letter and reads a stream
 * into a string.
 */
package net.jalsavo.basekit;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.jalsavo.basekit.graphics.Size;

public class StringUtils {

    /**
     * An empty string stays empty; "abc" becomes "Abc" and "a" becomes "A".
     */
    public static String capitalize(String s) {
        String first = s.length() > 0 ? s.substring(0, 1).toUpperCase() : "";
        return s.length() > 1 ? first + s.substring(1) : first;
    }

    public static String getBoundingText(String text, Size size, TextPaint textPaint, float textSize, NSParagraphStyle.NSLineBreakMode lineBreakMode, int maximumLineCount) {
        // Negative widths clamp to 0, and a maximumLineCount of 0 means no line limit.
        float width = Math.max(size.width, 0f);
        int maxLines = (maximumLineCount == 0) ? Integer.MAX_VALUE : maximumLineCount;

        if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.CharWrapping) {
            text = getCharWrappedText(text, width, textPaint, maxLines);
        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.WordWrapping) {
            text = getWordWrappedText(text, width, textPaint, maxLines);
        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.TruncatingTail) {
            text = getTailTruncatedText(text, width, textPaint, maxLines);
        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.TruncatingHead) {
            text = getHeadTruncatedText(text, width, textPaint, maxLines);
        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.TruncatingMiddle) {
            text = getMiddleTruncatedText(text, width, textPaint, maxLines);
        }
        return text;
    }

    public static String getCharWrappedText(String text, float width, TextPaint textPaint, int maxLines) {
        StringBuilder stringBuilder = new StringBuilder();
        // split drops trailing empty pieces, so trailing newlines vanish, while "a\n\nb" keeps its
        // empty middle line as one empty output line.
        String[] lines = text.split("\n");
        int lineCount = 0;
        for (String line : lines) {
            String remainder = line;

            do {
                // Counts how many leading characters fit within the width, with the width capped
                // at 10000.
                int measured = textPaint.breakText(remainder, true, Math.min(width, 10000), null);
                if (measured == 0 && remainder.length() > 0) {
                    // At least one character goes on each line so the remainder always shrinks.
                    measured = Character.charCount(remainder.codePointAt(0));
                }
                String t = remainder.substring(0, measured);

                if (lineCount > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(t);
                remainder = remainder.substring(measured);
                lineCount += 1;
                // Example: maxLines 2 and three source lines that each fit on one visual line. The
                // first two are appended, this break ends the inner loop, and the outer check
                // stops before the third.
                if (lineCount >= maxLines) {
                    break;
                }
            } while (remainder.length() > 0);
            if (lineCount >= maxLines) {
                break;
            }
        }
        return stringBuilder.toString();
    }

    public static String getHeadTruncatedText(String text, float width, TextPaint textPaint, int maxLines) {
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        StringBuilder builder = new StringBuilder();
        int lineCount = 0;

        for (int i = staticLayout.getLineCount() - 1; i >= 0; i--) {
            int start = staticLayout.getLineStart(i);
            int end = staticLayout.getLineEnd(i);

            String line = text.substring(start, end);

            if (lineCount > 0) {
                builder.insert(0, "\n");
            }
            if (lineCount + 1 == maxLines) {
                line = TextUtils.ellipsize(text.substring(0, end), textPaint, width, TextUtils.TruncateAt.START).toString();
            }
            builder.insert(0, line);

            lineCount += 1;
            if (lineCount >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    public static String getMiddleTruncatedText(String text, float width, TextPaint textPaint, int maxLines) {
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        StringBuilder builder = new StringBuilder();
        int lineCount = 0;

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            int start = staticLayout.getLineStart(i);
            int end = staticLayout.getLineEnd(i);

            String line = text.substring(start, end);

            if (lineCount > 0) {
                builder.append("\n");
            }

            lineCount += 1;

            // On the last allowed line, everything from its start to the end of the text is
            // ellipsized in the middle to one width, so the hidden remainder still shows its
            // ending after the ellipsis.
            if (lineCount == maxLines) {
                line = TextUtils.ellipsize(
                        text.substring(start), textPaint, width, TextUtils.TruncateAt.MIDDLE).toString();
            }
            builder.append(line);

            if (lineCount >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Decodes UTF-8 line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n". Any
     * read error gives null, and closing the reader also closes inputStream.
     */
    public static String getStringFromStream(InputStream inputStream) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            bufferedReader.close();
            return stringBuilder.toString();
        }
        catch (Exception e) {
        }
        return null;
    }

    public static String getTailTruncatedText(String text, float width, TextPaint textPaint, int maxLines) {
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        StringBuilder builder = new StringBuilder();
        int lineCount = 0;

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            int start = staticLayout.getLineStart(i);
            int end = staticLayout.getLineEnd(i);

            String line = text.substring(start, end);

            if (lineCount > 0) {
                builder.append("\n");
            }
            lineCount += 1;

            // On the last allowed line, the rest of the text up to its next newline is ellipsized
            // at the end to one width. If that piece is empty because the rest begins with a
            // newline or is only newlines, an ellipsis alone is written, or nothing when this is
            // the first line.
            if (lineCount == maxLines) {
                String[] lines = text.substring(start).split("\n");
                if (lines.length > 0 && lines[0].length() > 0) {
                    line = TextUtils.ellipsize(
                            lines[0], textPaint, width, TextUtils.TruncateAt.END).toString();
                } else {
                    line = (lineCount > 1) ? "\u2026" : "";
                }
            }
            builder.append(line);

            if (lineCount >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Takes line breaks from a StaticLayout and drops the newline that ends a hard-broken line,
     * because lines are joined with "\n" here; without that step blank lines would double.
     */
    public static String getWordWrappedText(String text, float width, TextPaint textPaint, int maxLines) {
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        StringBuilder builder = new StringBuilder();
        int lineCount = 0;

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            int start = staticLayout.getLineStart(i);
            int end = staticLayout.getLineEnd(i);

            String line = text.substring(start, end);
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }

            if (lineCount > 0) {
                builder.append("\n");
            }
            builder.append(line);

            lineCount += 1;
            if (lineCount >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }
}
