package GalteDex;

/**
 * Format option names.
 */
public class FormatOptions
{
   /** "@formatparam=value" is kept in RenderState.formatParam. */
   public static String FORMAT_PARAM = "formatparam";
}
