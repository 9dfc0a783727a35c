package rsbserver;

/**
 * Named objects shared by every request of the application.
 */
public interface ScopeStore {
  Object get(String name);
  void put(String name, Object value);
}
