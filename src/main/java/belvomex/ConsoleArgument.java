package belvomex;

class ConsoleArgument {
  public String name;
  public String value;
  final RSBConsole console;
  
  ConsoleArgument(RSBConsole console) {
    this.console = console;
    this.value = "";
  }
}
