package GalteDex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled pattern, and the walk over its matches in a text that match() starts.
 */
class RegexMatch {

    private final Pattern pattern;
    private Matcher matcher = null;
    private boolean found = false;

    RegexMatch(String regex) {
        this(Pattern.compile(regex));
    }

    private RegexMatch(Pattern pattern) {
        this.pattern = pattern;
    }

    /** Finds the first match in the text. */
    RegexMatch match(String text) {
        RegexMatch m = new RegexMatch(pattern);
        m.matcher = m.pattern.matcher(text);
        m.found = m.matcher.find();
        return m;
    }

    boolean found() {
        return found;
    }

    boolean findNext() {
        return found = matcher.find();
    }

    String group(int i) {
        return matcher.group(i);
    }
}
