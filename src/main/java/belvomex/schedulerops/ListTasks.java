/*
 * Writes every task from TaskRegistry.listTasks as a separate output item with the same fields Get
 * produces. Each task's outputs are set and then pushed before the next task is handled.
 */
package belvomex.schedulerops;

import GalteDex.TextUtil;

import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBOperation;

/**
 * List all timer tasks.
 */
public class ListTasks implements RSBOperation {

	/**
	 * This method returns operation information.
	 * @return rsb info.
	 */
	public String info() {
	      String info = "<rsb:info desc='List all timer tasks.'>";
	      info += "<ns prefix=scheduler name=http://ns.example/ns?SchedulerOps/v1/>";            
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
    // An empty vector pushes no items and sets no outputs.
    Vector tasks = TaskRegistry.listTasks();
    for (int i=0; i<tasks.size(); i++) {
      ScheduledTask task = (ScheduledTask)tasks.get(i);
      rsb.setOutput("name", task.getTaskName());
      rsb.setOutput("url", task.getUrl());
      rsb.setOutput("cron", task.getExpression());
      rsb.setOutput("activate", TextUtil.booleanToString(task.isActive()));
      rsb.setOutput("runcount", ""+task.getRemainingRuns()); 
      rsb.setOutput("logfile", task.getLogFile());
      // A null fire time is written as an empty string rather than skipped.
      rsb.setOutput("lastrun", task.getLastFireTime()!=null ? task.getLastFireTime().toString() : "");
      rsb.setOutput("nextrun", task.getNextFireTime()!=null ? task.getNextFireTime().toString() : "");
      rsb.setOutput("status", task.getStatus());
      rsb.setOutput("description", task.getDescription());
      // Item titles number tasks from 1, so the first task in the vector gets Task#1 in both title
      // and description.
      rsb.pushItem("Task#"+(i+1)+" "+task.getTaskName(), "Task#"+(i+1)+" "+task.getUrl());  
    }		
	}

}
