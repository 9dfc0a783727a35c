/*
 * Removes a task from TaskRegistry by name, or by url when name is empty, and reports the outcome
 * as result plus one item.
 */
package belvomex.schedulerops;

import GalteDex.RsbStackTraceException;
import GalteDex.TextUtil;

import belvomex.RSBContext;
import belvomex.RSBOperation;

/**
 * Stop a timer task.
 */
public class Stop implements RSBOperation {

	/**
	 * This method returns operation information.
	 * @return rsb info.
	 */
	public String info() {
	      String info = "<rsb:info desc='Stop a timer task.'>";
	      info += "<ns prefix=scheduler name=http://ns.example/ns?SchedulerOps/v1/>";  
	      info += "<input  name='name'                   desc='The name of this task.' />";
	      info += "<input  name='url'                    desc='The url to be requested when the date time match to the cron expression.' />";
	      info += "<output name='result'                 desc='True if stop task successfully. Otherwise, false.' />";
	      info += "</rsb:info>";
	      return info;
	}

	/**
	 * This method executes the operation.
	 * @param rsb context of this op.
	 */
	public void exec(RSBContext rsb) {
    String url = rsb.getInput("url");
    String name = rsb.getInput("name");
    // With both inputs empty the else branch throws before any output is set.
    if (TextUtil.isEmpty(name)) name = url;    
    if (!TextUtil.isEmpty(name)) {
      boolean success = false;
      try {        
        TaskRegistry.unregisterTask(name);   
        // Set only if unregisterTask returns normally; otherwise the finally block writes false,
        // pushes the item and the exception propagates.
        success = true;
      }
      finally {
        rsb.setOutput("result", TextUtil.booleanToString(success));
        rsb.pushItem("Stop Task", "Stop request "+name);
      }
    }
    else 
      throw new RsbStackTraceException("The url or name must be specified.");
	}

}
