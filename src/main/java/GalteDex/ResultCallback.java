/*
 * Single-method callback that receives a Vector of results.
 */
package GalteDex;

import java.util.Vector;

interface ResultCallback
{
	public abstract void onResult(Vector results);
}
