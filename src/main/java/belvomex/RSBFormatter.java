package belvomex;

/**
 * A value formatter: [attr | name(args)].
 */
public interface RSBFormatter {
  public String info();
  public String format(String[] values, String[] args);
}
