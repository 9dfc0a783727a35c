/*
 * Makes periodic calls to one url and records each outcome. The constructor validates and stores
 * the settings; scheduleTask registers the task with a shared timer, which runs it after one
 * interval and then repeatedly at that delay; stopTask cancels it. Each run counts down the
 * remaining runs and calls an RSBEngine built from the stored directories, with the timeout as its
 * only input. If a log file is set, the run then appends a success line or the exception message
 * to it.
 */
package belvomex.timerops;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import belvomex.RSBEngine;
import belvomex.RSBException;

class UrlTimerTask extends TimerTask {
    private String url = null;
    private String logFile = null;
    private int intervalMillis = 60 * 1000;
    private int timeoutSeconds = 60;
    private String sslAcceptCert = "*";
    private int runCount = -1;
    private String rootDir = "";
    private String libDir = "";

    public String getUrl() {
        return this.url;
    }

    public int getIntervalMillis() { 
        return this.intervalMillis;
    }
    
    public String getLogFile() {
        return logFile;
    }
    
    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public int getTimeout() {
        return this.timeoutSeconds;
    }
    
    public void setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getSslAcceptCert() {
        return this.sslAcceptCert;
    }
    
    public void setSslAcceptCert(String sslAcceptCert) {
        this.sslAcceptCert = sslAcceptCert;
    }

    public int getRunCount() {
        return this.runCount;
    }
    
    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    /**
     * Rejects an empty url, a non-positive interval or a non-positive timeout with an
     * RSBException; an empty certificate mode becomes *.
     */
    UrlTimerTask(String url, int millis, int timeout, String sslAcceptCert, int runCount,
                 String logFile, 
                 String rootDir, String libDir) {
        if (TimerManager.isEmpty(url)) {
            throw new RSBException("timer", "Url should not be empty or null.");
        }
        if (millis <= 0) {
            throw new RSBException("timer", "Interval should be greater than zero.");
        }
        if (timeout <= 0) {
           throw new RSBException("timer", "Timeout should be greater than zero.");
        }
        this.url = url;
        this.intervalMillis = millis;
        this.timeoutSeconds = timeout;
        this.sslAcceptCert = TimerManager.isEmpty(sslAcceptCert) ? "*" : sslAcceptCert;
        this.runCount = runCount;
        this.logFile = logFile;
        this.rootDir = rootDir;
        this.libDir = libDir;
    }

    public static void scheduleTask(UrlTimerTask task, Timer timer) {
        if (task == null) return;
        synchronized(task) {
            // Both the delay and the period are the interval, so 60000 ms gives runs at one, two
            // and three minutes after scheduling.
            timer.schedule(task, task.intervalMillis, task.intervalMillis);
        }
    }
    
    public static void stopTask(UrlTimerTask task) {
        if (task == null) return;
        synchronized(task) {
            task.cancel();
        }
    }

    /**
     * With a run count of 3, the task makes three calls and on the fourth tick unregisters itself
     * through the manager, which also cancels it.
     */
    public void run() {
        // A run count of zero means no runs are left; a negative count runs forever.
        if (runCount == 0) {
            TimerManager.stopTask(url);
            return;
        }
        else if (runCount > 0)
            runCount--;
        String logLine = "";
        try {
            RSBEngine engine = new RSBEngine(rootDir, libDir);
            Hashtable input = new Hashtable();
            input.put("timeout", "" + timeoutSeconds);
            engine.setInput(input);
            engine.call(url);
            logLine = TimerManager.now() + "  " + url + "\t\tSuccess";
        }
        catch (Exception e) {
            logLine = TimerManager.now() + "  " + url + "\t\t" + e.getMessage();
        }
        finally {
            // Logging failures are swallowed because an exception escaping run would end the Timer
            // thread and stop every other task.
            try {
                if (!TimerManager.isEmpty(logFile)) {
                    // Write a header line when the log file is first created.
                    if (!TimerManager.fileExists(logFile))
                        TimerManager.appendLine("\t\tDatetime\t\t\t\tUrl\t\t\tStatus", logFile);            
                    TimerManager.appendLine(logLine, logFile);
                }
            }
            catch (Exception e) {}
        }
    }
    
}
