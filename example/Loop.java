/**
 * Prints the running total of 0 to 4 after each step, then prints done.
 */
public class Loop {
  public static void main(String[] args) {
    int total = 0;
    for (int i = 0; i < 5; i++) {
      total += i;
      System.out.println("i=" + i + " total=" + total);
    }
    System.out.println("done");
  }
}
