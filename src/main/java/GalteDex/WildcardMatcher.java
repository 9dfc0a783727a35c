package GalteDex;

/**
 * This matcher does pattern matching that is more like file
 * globbing matching based on strings. 
 * <p/>
 * Generally the rule is that * denotes multiple characters,
 * ? denotes a single character and &lt;...&gt; a set of characters
 * or ranges.
 */
class WildcardMatcher {

	/** The character used for NOT (^). */
	static char NOT_CHAR = '^';

	/** The character used for the set start (&lt;). */
	static char RANGE_START = '<';

	/** The character used for the set end (&gt;). */
	static char RANGE_END = '>';

	/**
	 * The whole text must match. "*" tries every later start position recursively, "?" takes
	 * exactly one character, and <b-d> takes one character in a set or range. For example,
	 * "a<b-d>" matches "ac".
	 */
	static boolean matches(String text, String pattern) {
		int patternIndex = 0;
		int textIndex = 0;
		nextChar: while (pattern.length() != patternIndex) {
			// Once the text is used up, only "*" can still match, since it matches the empty rest.
			if (text.length() == textIndex &&
				pattern.charAt(patternIndex)!='*') {
				return false;
			}
			if (pattern.charAt(patternIndex) == '*') {
				// Match everything.
				patternIndex++;
				if (pattern.length() == patternIndex) {
					// Pattern ends with *.
					return true;
				}
				// The remaining pattern is tried against each shorter suffix until one matches or
				// the text ends.
				for (; !matches(text.substring (textIndex), pattern.substring (patternIndex)); textIndex++) {
					if (text.length() == textIndex) {
						return false;
					}
				}
				return true;
			}
			if (pattern.charAt(patternIndex) == '?') {
				// Match exactly one character.
				patternIndex++;
				textIndex++;
				continue;
			}
			if (pattern.charAt(patternIndex) == RANGE_START) {
				// Match set of characters.
				patternIndex++;
				while (pattern.length() != patternIndex && pattern.charAt(patternIndex) != RANGE_END) {
					if (pattern.charAt(patternIndex) != text.charAt(textIndex)) {
						if (pattern.length() <= patternIndex+1 || pattern.charAt(patternIndex+1) != '-') {
							patternIndex++;
							continue;
						}
						if (pattern.length() <= patternIndex+2) {
							return false;
						}
						char upperBound = pattern.charAt(patternIndex+2);
						if ((pattern.charAt(patternIndex) > text.charAt(textIndex) || upperBound < text.charAt(textIndex))
								&& (pattern.charAt(patternIndex) < text.charAt(textIndex) || upperBound > text.charAt(textIndex))) {
							patternIndex += 2;
							patternIndex++;
							continue;
						}
					}
					// Matched: skip to the end of the set.
					for (; pattern.length() == patternIndex || pattern.charAt(patternIndex) != RANGE_END; patternIndex++) {
						if (pattern.length() == patternIndex) {
							patternIndex--;
							break;
						}
					}
					patternIndex++;
					textIndex++;
					continue nextChar;
				}
				return false;
			}
			if (pattern.charAt(patternIndex) != text.charAt(textIndex)) {
				return false;
			}
			patternIndex++;
			textIndex++;
		}
		// Leftover text fails the match, so "abc" does not match "ab".
		return text.length() == textIndex;
	}
}
