/*
 * Creates or updates a scheduled task from cron-style inputs and registers it with TaskRegistry.
 * info lists the inputs and their defaults, including special shortcuts that replace the five cron
 * fields. exec checks url, gathers the inputs, builds the task with directories from the wrapped
 * context's state and registers it. Once url is present, the result output and one item are set
 * even if building or registering throws.
 */
package belvomex.schedulerops;

import GalteDex.ContextAdapter;
import GalteDex.RsbStackTraceException;
import GalteDex.TextUtil;

import belvomex.RSBContext;
import belvomex.RSBOperation;

/**
 * Start or update a timer task.
 */
public class Start implements RSBOperation {

	/**
	 * This method returns operation information.
	 * @return rsb info.
	 */
	public String info() {
	      String info = "<rsb:info desc='Start or update a timer task.'>";
	      info += "<ns prefix=scheduler name=http://ns.example/ns?SchedulerOps/v1/>";
	      info += "<input   name='name'                           desc='The name of this task.' />";
	      info += "<input   name='url'            required='true' desc='The url to be requested when the date time match to the cron expression.' />";
	      info += "<input   name='minutes'        default='*'     desc='Minutes of cron expression. Allowed values 0-59. Allowed special characters * / , -. Default *.' />";
	      info += "<input   name='hours'          default='*'     desc='Hours of cron expression. Allowed values 0-23. Allowed special characters * / , -. Default *.' />";
	      info += "<input   name='daysofmonth'    default='*'     desc='Days of month of the cron expression. Allowed values 1-31. Allowed special characters * / , - ? L W. Default *.' />";
	      info += "<input   name='months'         default='*'     desc='Months of the cron expression. Allowed values 1-12 or JAN-DEC. Allowed special characters * / , -. Default *.' />";
	      info += "<input   name='daysofweek'     default='?'     desc='Days of week of the cron expression. Allowed values 0-7 or SUN-SAT, 0 and 7 are both equal to SUN. Allowed special characters * / , - ? L #. Default ?.' />";
	      info += "<input   name='special'        default='None'  desc='These special cron string to instead of other cron inputs like: minutes, hours, etc. If this input be specified other cron inputs will be ignored. @reboot: run at boot and reboot only, @monthly: run at midnight on the first day of each month, @weekly: run at midnight each Sunday, @daily: run at midnight each day, @hourly: run on the first second of every hour.' values='None,@reboot,@monthly,@weekly,@daily,@hourly,@runnow' />";
	      info += "<input   name='runcount'       default='-1'    desc='The task will stop automatically if run count. -1 means unlimited.' />";
	      info += "<input   name='logfile'                        desc='Logging task running messages to this file.' />";
	      info += "<input   name='approot'                        desc='The app root path to find ops.' />";
	      info += "<input   name='appbin'                         desc='The app bin path to find ops.' />";
	      info += "<input   name='description'                    desc='The description of this timer task.' />";
	      info += "<output  name='result'                         desc='True if start task successfully. Otherwise, false.' />";
	      info += "</rsb:info>";
	      return info;
	}

	/**
	 * This method executes the operation.
	 * @param rsb context of this op.
	 */
	public void exec(RSBContext rsb) {
    boolean success = false;
    String url = rsb.getInput("url");
    // This check comes before the try, so a missing url throws without setting result or pushing
    // an item.
    if (TextUtil.isEmpty(url))
      throw new RsbStackTraceException("The url must be specified."); 
    try {
      String name = rsb.getInput("name");
      String mins = rsb.getInput("minutes"); 
      String hours = rsb.getInput("hours"); 
      String daysOfMonth = rsb.getInput("daysofmonth"); 
      String months = rsb.getInput("months");
      String daysOfWeek = rsb.getInput("daysofweek"); 
      String special = rsb.getInput("special");
      // -1 is given to parseInt as its fallback, matching the default that info declares for
      // runcount.
      int runCount = TextUtil.parseInt(rsb.getInput("runcount"), -1);
      String logFile = rsb.getInput("logfile");
      // A missing description becomes an empty string, while name, logfile and the cron fields are
      // passed on as read.
      String desc = TextUtil.defaultIfEmpty(rsb.getInput("description"), "");
          
      // The base and output directories come from the wrapped context's state; a context that is
      // not a ContextAdapter makes the cast throw ClassCastException, and result is then reported
      // false.
      ScheduledTask task = TaskRegistry.getOrCreateTask(name, url, mins, hours, 
                                  daysOfMonth, months, daysOfWeek, special, 
                                  ((ContextAdapter)rsb).getContext().state.baseDir, 
                                  ((ContextAdapter)rsb).getContext().state.outputDir, 
                                  runCount, logFile, desc);
      
      TaskRegistry.registerTask(task);
      
      // Reached only if both calls return normally; otherwise the finally block reports false and
      // the exception still propagates after the item is pushed.
      success = true;
    }
    finally {
      rsb.setOutput("result", TextUtil.booleanToString(success));
      rsb.pushItem("Start Task", "Request "+url+".");
    }
	}

}
