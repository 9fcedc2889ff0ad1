/*
 * Collects all regex matches of a pattern in a string.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class PatternUtils {

    /**
     * Every match of pattern in string, in order of position.
     */
    public static ArrayList<MatchResult> getMatchesInString(Pattern pattern, String string) {
        ArrayList<MatchResult> matches = new ArrayList<>();
        // A string with no match gives an empty list, never null.
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // toMatchResult keeps a fixed copy, so later find() calls leave stored matches
            // unchanged.
            matches.add(matcher.toMatchResult());
        }
        return matches;
    }
}
