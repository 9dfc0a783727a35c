/*
 * Pairs a request's name, text and parameters with the callback that receives its results.
 */
package GalteDex;

class PendingRequest
{
	public String name;
	public AttributeBag params;
	public ResultCallback callback;
	public String text = "";
	
	public PendingRequest(String name, String text, AttributeBag params, ResultCallback callback)
	{
		this.name = name;
		this.params = params;
		this.text = text;
		this.callback = callback;
	}
}
