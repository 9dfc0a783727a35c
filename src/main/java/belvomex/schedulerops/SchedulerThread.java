/*
 * Runs the given ScheduledTask's execute method on its own thread once started.
 */
package belvomex.schedulerops;

class SchedulerThread extends Thread
{
    final ScheduledTask scheduler;

    SchedulerThread(ScheduledTask scheduler)
    {
        this.scheduler = scheduler;
    }

    @Override
    public void run()
    {
        this.scheduler.execute();
    }
}
