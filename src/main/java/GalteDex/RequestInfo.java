package GalteDex;

/**
 * What a request tells: its headers, path info (getSource) and query (getTarget), among the SystemInfo values.
 */
public interface RequestInfo extends SystemInfo
{
}
