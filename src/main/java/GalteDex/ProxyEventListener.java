/*
 * Callback interface for named messages and for data payloads with their identifiers.
 */
package GalteDex;

public interface ProxyEventListener 
{
  public void onMessage(String name);
  public void onData(byte[] data, String serviceName, String sourceId, String schemaId, boolean[] readReceipt);
}
