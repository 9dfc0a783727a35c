package rsbserver;

/**
 * Anything that is known by a name (an operation's info document, for one).
 */
public interface NamedEntity {
  public String getName();
}
