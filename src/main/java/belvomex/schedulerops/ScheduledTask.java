/*
 * Runs a URL on a cron schedule by polling once a minute. The constructors check the URL, build an
 * RSBEngine and a Timer, and store either an @ alias or five cron fields through
 * setCronExpression. start schedules the task on its own timer, which calls run and so execute
 * every 60 seconds. execute asks CronNextTime whether the current minute matches, counts down
 * remainingRuns, calls the engine and appends to the log file. The status string carries state
 * between ticks: execute reads it to skip overlapping runs, to keep errors and to mark finished
 * tasks. "@runnow" sets runNow, which makes start hand the task to a SchedulerThread for a single
 * unscheduled run.
 */
package belvomex.schedulerops;

import core.CoreDateTime;
import GalteDex.RsbStackTraceException;
import GalteDex.TextUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import belvomex.RSBEngine;

class ScheduledTask extends TimerTask
{
	private String taskName = null;
    private String url = null;
    private String minutes = "*";
    private String hours = "*";
    private String daysOfMonth = "*";
    private String months = "*";
    private String daysOfWeek = "?";
    private String alias = "";
    private String expression = "";
    private String rootDir = ".";
    private String libDir = ".";
    private int remainingRuns = -1;
    private String logFile = null;
    private String status = "";
    private String description = "";

    private boolean active = false;
    private CoreDateTime lastFireTime = null;
    private Timer timer = null;
    private RSBEngine engine = null;
    private boolean scheduled = false;
    private boolean runNow = false;

    public ScheduledTask(String taskName,
                         String url,
                         String rootDir,
                         String libDir,
                         int remainingRuns,
                         String logFile,
                         String description)
    {
    	if( TextUtil.isEmpty(url) )
            throw new RsbStackTraceException("The Url of this task can not be empty or null.");

    	if( TextUtil.isEmpty(taskName) )
            this.taskName = url;
        else
            this.taskName = taskName;
        this.url = url;

        this.rootDir = rootDir;
        this.libDir = libDir;
        this.remainingRuns = remainingRuns;
        this.logFile = logFile;
        this.description = description;

        // The engine is bound to this root and lib directory for the task's whole life; later
        // updates cannot change them.
        engine = new RSBEngine(this.rootDir, this.libDir);
        timer = new Timer();
    }

    public ScheduledTask(String taskName,
						 String url,
						 String alias,
						 String rootDir,
						 String libDir,
						 int remainingRuns,
						 String logFile,
						 String description)
    {
    	this(taskName, url, rootDir, libDir, remainingRuns, logFile, description);

    	// An alias without a leading "@" goes down the field path of setCronExpression and must
    	// split into five fields.
    	setCronExpression(alias);
    }

    public ScheduledTask(String taskName,
						 String url,
    					 String minutes,
						 String hours,
						 String daysOfMonth,
						 String months,
						 String daysOfWeek,
						 String rootDir,
						 String libDir,
						 int remainingRuns,
						 String logFile,
						 String description)
    {
    	this(taskName, url, rootDir, libDir, remainingRuns, logFile, description);

    	try
    	{
    		// The five fields are joined with spaces and split again in setCronExpression, so a
    		// field that is empty gives fewer than five parts and is rejected.
    		setCronExpression(minutes + " " + hours + " " + daysOfMonth + " " + months + " " + daysOfWeek);
    	}
    	catch(RuntimeException e)
    	{
    		// A task that fails here is never started or stopped, so its timer thread ends now.
    		timer.cancel();
    		throw e;
    	}
	}

    public void start()
    {
        if( timer == null )
            return;

        // A run-now task is never put on the timer; each start call launches a new thread instead.
        if(runNow)
        {
        	(new SchedulerThread(this)).start();
        	return;
        }

        synchronized( this )
        {
            active = true;
            // A java.util.TimerTask can be scheduled only once, so a repeated start only sets
            // active again.
            if( scheduled )
                return;

            // The first check comes one minute after start, then one each minute, so each minute
            // of the schedule is tested about once.
            timer.schedule(this, 60000, 60000);
            status = "Started";
            scheduled = true;
        }
    }

    public void stop()
    {
        if( timer == null )
            return;

        synchronized( this )
        {
            active = false;
            // cancel() stops this TimerTask, timer.cancel() ends the timer thread, and purge drops
            // cancelled tasks from its queue.
            cancel();
            timer.cancel();
            timer.purge();
            // With timer null, later start, stop and destroy calls return at once, so a stopped
            // task cannot be started again.
            timer = null;
            status = "Stopped";
        }
    }

    public void destroy()
    {
        if( timer == null )
            return;

        synchronized( this )
        {
            // stop takes the same monitor again, which Java allows because the lock is reentrant.
            stop();
            timer = null;
        }
    }

    @Override
    public void run()
    {
        execute();
    }

    final void execute()
    {
    	if( !runNow )
    	{
	        // remainingRuns is only decremented while positive, so the default -1 never reaches
	        // zero and means unlimited. For example, 2 gives two fires, then the next tick finds 0
	        // and ends the task.
	        if( remainingRuns == 0 || !active )
	        {
	            active = false;
	            // An error status is left in place so it stays visible after the task finishes.
	            if( status.equals("Success") || status.equals("Scheduled") )
	                status = "Done";
	            return;
	        }
    	}

        // If the previous call is still running, this tick does nothing and also drops a pending
        // run-now request.
        if( status.equals("Running...") )
        {
            runNow = false;
            return;
        }

        CoreDateTime currentTime = CoreDateTime.now();
        // An error status is kept until the next run ends in success or a new error.
        if( !status.startsWith("Task Error:") )
            status = "Scheduled";

        // Will it be triggered at this time
        try
        {
        	// A run-now call skips both the schedule match and the run countdown.
        	if( runNow )
        	{
        		lastFireTime = currentTime;
                status = "Running...";
        	}
        	else
        	{
            	// Setting the five fields clears alias, so a set alias is the task's schedule.
            	if( !TextUtil.isEmpty(alias) )
    			{
    	            // The check succeeds when the next fire time computed from one minute earlier
    	            // is not later than now. At 10:05:30 with "5 10 * * *", the search from
    	            // 10:04:30 gives 10:05:00, so the task fires.
    	            if( CronNextTime.matchesDate(currentTime.toDate(), alias) )
    	            {
    	            	if( remainingRuns > 0 )
    	                    remainingRuns--;
    	            	lastFireTime = currentTime;
    	                status = "Running...";
    	            }
    	            else
    	            	return;
    			}
            	else
            	{
            		if( CronNextTime.matchesDateFields(currentTime.toDate(),
	                		                           minutes, hours, daysOfMonth, months, daysOfWeek) )
                    {
                        if( remainingRuns > 0 )
                            remainingRuns--;
                        lastFireTime = currentTime;
                        status = "Running...";
                    }
            		else
            			return;
            	}
        	}
        }
        catch(Exception e)  // If exception occurs, set status and abort the task
        {
        	// Catches Exception because CronNextTime throws parse errors as checked exceptions it
        	// does not declare.
        	try
        	{
                if( !TextUtil.isEmpty(logFile) )
                {
                    // A log line is the time, two spaces, the URL, two tabs, then the message; a
                    // successful run uses "Success" as the message.
                    TextUtil.appendLine(currentTime.toString() + "  " + url + "\t\t" + e.getMessage(), logFile);
                }
                engine.logException(e.getMessage(), e);
        	}
        	catch(Exception se) {}
            // Deactivates the task; only start sets active again.
            active = false;
            status = "Task Error: " + e.getMessage();
            return;
        }

        String logText = "";
        try
        {
            // Runs on the calling thread, the timer thread or a SchedulerThread, so a slow call
            // delays that timer's later ticks.
            engine.logMessage(url, "info", "Executing scheduled task: " + url);
            engine.call(url);
			logText = currentTime.toString() + "  " + url + "\t\tSuccess";
			status = "Success";
        }
        catch(Exception e)
        {
        	logText = currentTime.toString() + "  " + url + "\t\t" + e.getMessage();
            status = "Task Error: " + e.getMessage();
        }
        finally
        {
        	try
        	{
                if( !TextUtil.isEmpty(logFile) )
                {
                    // The header row is written only when the log file does not exist yet.
                    if( !TextUtil.fileExists(logFile) )
                        TextUtil.appendLine("\t\tData time\t\t\t\tUrl\t\t\t\tHttpMethod\t\tHttpStatus", logFile);
                    TextUtil.appendLine(logText, logFile);
                }
            }
            catch(Exception e) {}
    	}

        // Clearing runNow lets setLogFile, setRemainingRuns and setDescription take effect again.
        runNow = false;
    }
    
    public String getTaskName()
    {
    	return taskName;
    }
    
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public void setLogFile(String logFile)
    {
        // While runNow is set, the log file, run count and description keep their current
        // values.
        if( !runNow )
            this.logFile = logFile;
    }

    public int getRemainingRuns()
    {
        return remainingRuns;
    }

    public void setRemainingRuns(int remainingRuns)
    {
        if( !runNow )
        	this.remainingRuns = remainingRuns;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setCronExpression(String cron)
    {
        if( TextUtil.isEmpty(cron) )
            throw new RsbStackTraceException("The cron expression must be specified.");

        if(cron.equals("@runnow"))
        	runNow = true;
        else if(cron.startsWith("@"))
        	alias = cron;
        else
        {
        	// Parts after the fifth are ignored.
        	String[] fields = TextUtil.split2(cron, true, " ");
        	if( fields.length < 5)
        		throw new RsbStackTraceException("The cron expression missed some required fields, please check and try it again.");

            alias = "";
            minutes = fields[0];
            hours = fields[1];
            daysOfMonth = fields[2];
            months = fields[3];
            daysOfWeek = fields[4];
        }

        // "@runnow" is recorded only when no expression is stored yet, so a task on "0 * * * *"
        // keeps that text after a run-now request.
        if( TextUtil.isEmpty(expression) || !runNow )
            expression = cron;
    }

    /**
     * @return a boolean value that indicates whether the timer has been
     * started and hasn't been stopped already.
     */
    public boolean isActive()
    {
        return active;
    }

    public CoreDateTime getLastFireTime()
    {
        return lastFireTime;
    }

    public CoreDateTime getNextFireTime()
    {
        // A stopped, never-started or run-now task reports no next fire time.
        if( !active || runNow )
            return null;

        try
        {
            // A set alias is the task's schedule, as in execute.
            Date nd = !TextUtil.isEmpty(alias) ? CronNextTime.nextRunTime(alias)
                                               : CronNextTime.nextRunTime(minutes, hours, daysOfMonth, months, daysOfWeek);
            CoreDateTime ncf = new CoreDateTime(nd);
            // nextRunTime gives 1970-01-01 00:00:00 when no next time can be computed, and that
            // value becomes null here.
            return (ncf.compareWith(new CoreDateTime(1970, 1, 1, 0, 0, 0)) == 0) ? null : ncf;
        }
        catch(Exception e)  // If exception occurs, set status and abort the task
        {
            // A schedule that fails to parse deactivates the task here, as it does in execute.
            active = false;
            status = "Task Error: " + e.getMessage();
        }

        return null;
    }

    public String getStatus()
    {
        return status;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        if( !runNow )
            this.description = description;
    }

}
