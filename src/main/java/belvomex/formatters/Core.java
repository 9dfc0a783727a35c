/*
 * Declares an empty public class with no members.
 */
package belvomex.formatters;

public class Core {
}
