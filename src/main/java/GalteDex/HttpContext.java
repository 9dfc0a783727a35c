package GalteDex;

/**
 * The HTTP side of a request scope: its response status.
 */
public interface HttpContext
{
   ResponseItem response();
}
