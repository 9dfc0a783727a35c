package belvomex;

class ConsoleOptions {
  public String label;
  public String text;
  final RSBConsole console;
  
  ConsoleOptions(RSBConsole console) {
    this.console = console;
    this.text = "";
  }
}
