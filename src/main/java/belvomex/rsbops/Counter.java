package belvomex.rsbops;

/** Simple counter starting at one
 */
class Counter {

  public int count = 1;

  public void increment() {
    count++;
  }
  
}
