package GalteDex;

/**
 * The running JDK's feature version, and the GUI event pump (none outside a GUI).
 */
class Platform {
  static final int jdkVersion = Runtime.version().feature();

  static void processEvents(Object session) {
  }
}
