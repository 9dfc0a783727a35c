/*
 * Runs RSBConsole.startConsole with the stored arguments on its own thread.
 */
package belvomex;

class ConsoleRunner extends Thread {
  final String []args;
  
  ConsoleRunner(String []args) {
    this.args = args;
  }
  
  @Override
  public void run() {
    RSBConsole.startConsole(args);
  }
}
