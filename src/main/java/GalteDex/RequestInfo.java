package GalteDex;

/**
 * What a request tells: its headers, path info (getPathInfo) and query (getQueryString), among the SystemInfo values.
 */
public interface RequestInfo extends SystemInfo
{
}
