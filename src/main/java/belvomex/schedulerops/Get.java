/*
 * Looks up one registered task by name, using the url input as the key when name is empty, and
 * copies its settings and run state into one output item. info describes these inputs and outputs;
 * exec reads them from the context, queries TaskRegistry, sets each output and pushes the item.
 */
package belvomex.schedulerops;

import GalteDex.RsbStackTraceException;
import GalteDex.TextUtil;

import belvomex.RSBContext;
import belvomex.RSBOperation;

/**
 * Get a Timer task by name or url.
 */
public class Get implements RSBOperation {

	/**
	 * This method returns operation information.
	 * @return rsb info.
	 */
	public String info() {
	      String info = "<rsb:info desc='Get a timer task by name or url.'>";
	      info += "<ns prefix=scheduler name=http://ns.example/ns?SchedulerOps/v1/>"; 
	      info += "<input  name='name'          desc='The name of this task.' />";
	      info += "<input  name='url'           desc='The url to be requested when the date time match to the cron expression.' />";
	      info += "<output name='name'          desc='The name of this task.' />";
	      info += "<output name='url'           desc='The url to be requested when the date time match to the cron expression.' />";
	      info += "<output name='cron'          desc='The cron expression of this task.' />";
	      info += "<output name='activate'      desc='True if activate this task otherwise false.' />";
	      info += "<output name='runcount'      desc='The task will stop automatically if run count. -1 means unlimited.' />";
	      info += "<output name='logfile'       desc='Logging task running messages to this file.' />";
	      info += "<output name='lastrun'       desc='The last run time of this task.' />";
	      info += "<output name='nextrun'       desc='The next run time of this task.' />";
	      info += "<output name='status'        desc='The status of this task.' />";
	      info += "<output name='description'   desc='The description of this timer task.' />";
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
    if (TextUtil.isEmpty(name)) name = url;
    
    // With neither name nor url set, an RsbStackTraceException is thrown; a key with no registered
    // task pushes no item and throws nothing.
    if (!TextUtil.isEmpty(name)) {
      ScheduledTask task = TaskRegistry.getTask(name);
      if (task!=null) {
        rsb.setOutput("name", task.getTaskName());
        rsb.setOutput("url", task.getUrl());
        rsb.setOutput("cron", task.getExpression());
        rsb.setOutput("activate", TextUtil.booleanToString(task.isActive()));
        // The int is turned into text by concatenation, so a count of -1 is written as -1.
        rsb.setOutput("runcount", ""+task.getRemainingRuns()); 
        rsb.setOutput("logfile", task.getLogFile());
        // When a fire time is null, the output is set to an empty string instead.
        rsb.setOutput("lastrun", task.getLastFireTime()!=null ? task.getLastFireTime().toString() : "");
        rsb.setOutput("nextrun", task.getNextFireTime()!=null ? task.getNextFireTime().toString() : "");
        rsb.setOutput("status", task.getStatus());
        rsb.setOutput("description", task.getDescription());
        // The item title uses the task's own name, which can differ from the key used for the
        // lookup.
        rsb.pushItem("Get Task "+task.getTaskName(), "Task "+task.getUrl()+" found.");
      }
    }
    else 
      throw new RsbStackTraceException("The url or name must be specified.");
	}

}
