/*
 * Keeps one process-wide table of ScheduledTask objects keyed by task name. getOrCreateTask either
 * updates the task already stored under the name or builds a new one without storing it;
 * registerTask then stores and starts it. unregisterTask removes a task and destroys it. getTask
 * and listTasks read the table.
 */
package belvomex.schedulerops;

import GalteDex.TextUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class TaskRegistry
{
    private static final Hashtable tasks = new Hashtable();

    public static ScheduledTask getOrCreateTask(String taskName,
                                                String url,
                                                String minutes,
                                                String hours,
                                                String daysOfMonth,
                                                String months,
                                                String daysOfWeek,
                                                String alias,
                                                String rootDir,
                                                String libDir,
	                                            int remainingRuns,
	                                            String logFile,
	                                            String description)
    {
        ScheduledTask task = null;

        // This matches ScheduledTask's own default, so the lookup key equals the name getTaskName
        // returns after registration.
        if( TextUtil.isEmpty(taskName) )
            taskName = url;

        // An existing task is updated in place; rootDir and libDir are ignored because its engine
        // was built in the constructor.
        if( tasks.containsKey(taskName) )
        {
            task = (ScheduledTask)tasks.get(taskName);
            // The alias is used only when it starts with "@"; otherwise the five fields are joined
            // into one expression.
            if( !TextUtil.isEmpty(alias) && alias.startsWith("@") )
            	task.setCronExpression(alias);
            else
            	task.setCronExpression(minutes + " " + hours + " " + daysOfMonth + " " + months + " " + daysOfWeek);
            // These setters leave the values unchanged while the task has a run-now request
            // pending.
            task.setRemainingRuns(remainingRuns);
            task.setLogFile(logFile);
            task.setDescription(description);
            task.setUrl(url);
        }
        else
        {
            // The new task is not stored here, so the caller must pass it to registerTask to keep
            // and start it.
            if( !TextUtil.isEmpty(alias) && alias.startsWith("@") )
                task = new ScheduledTask(taskName, url, alias, rootDir, libDir, remainingRuns, logFile, description);
            else
            	task = new ScheduledTask(taskName, url, minutes, hours, daysOfMonth, months, daysOfWeek, rootDir, libDir, remainingRuns, logFile, description);
        }

        return task;
    }

    public static void registerTask(ScheduledTask task)
    {
        synchronized( tasks )
        {
            // A task stored under the same name is replaced in the table.
            tasks.put(task.getTaskName(), task);
        }
        // The task is started outside the lock, and start takes its own lock.
        task.start();
    }

    public static void unregisterTask(String taskName)
    {
        if( tasks.containsKey(taskName) )
        {
            ScheduledTask task = (ScheduledTask)tasks.get(taskName);
            synchronized( tasks )
            {
                // Two callers can both pass the check above, but only one gets the task from
                // remove; the other gets null.
                task = (ScheduledTask)tasks.remove(taskName);
            }
            // The task is destroyed after removal, so getTask no longer returns it; only the caller
            // that removed it destroys it.
            if( task != null )
                task.destroy();
        }
    }

    public static ScheduledTask getTask(String taskName)
    {
        ScheduledTask task = null;

        // Returns null when no task has the name.
        if( tasks.containsKey(taskName) )
            task = (ScheduledTask)tasks.get(taskName);

        return task;
    }

    public static Vector listTasks()
    {
        // The Vector is a snapshot built in Hashtable key order, which is unspecified; later table
        // changes do not affect it.
        Enumeration taskNames = tasks.keys();
        Vector tsks = new Vector();

        while( taskNames.hasMoreElements() )
        {
            String taskName = (String)taskNames.nextElement();
            tsks.add(tasks.get(taskName));
        }

        return tsks;
    }
}
