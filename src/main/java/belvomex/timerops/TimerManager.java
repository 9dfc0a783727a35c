/*
 * Keeps the registry of running url timers in a table keyed by url, with one shared
 * java.util.Timer that runs all of them. The timer is created on the first start and cancelled
 * once the last task is stopped, so a later start builds a new one. Starting and stopping are
 * synchronized on the class, while lookups read the Hashtable directly. The other helpers parse
 * operation inputs with defaults, convert between minutes and milliseconds and append lines to the
 * tasks' log files.
 */
package belvomex.timerops;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import belvomex.RSBException;

class TimerManager {
    private final static Hashtable taskTable = new Hashtable();
    private static java.util.Timer timer = null;
    
    public synchronized static void startTask(String url, int millis, int timeout, String sslAcceptCert, int runCount, String logFile, 
                                 String rootDir, String libDir) {
        if (timer == null)
            timer = new java.util.Timer();
        // A run count of 0 means no runs at all, so nothing is registered or changed, although the
        // timer has already been created.
        if (runCount == 0) return;
        UrlTimerTask task = null;
        // Timeout, certificate mode, run count and log file are changed on the live task; run
        // reads them on each tick, so they take effect on the next run.
        if (taskTable.containsKey(url)) {
            task = (UrlTimerTask)taskTable.get(url);
            task.setTimeout(timeout);
            task.setSslAcceptCert(sslAcceptCert);
            task.setRunCount(runCount);
            task.setLogFile(logFile);
            // A scheduled TimerTask cannot change its period, so a new task replaces it.
            if (task.getIntervalMillis() != millis) {
                UrlTimerTask newTask = new UrlTimerTask(url, millis, timeout, sslAcceptCert, runCount, logFile, rootDir, libDir);
                synchronized (taskTable) {
                    taskTable.put(url, newTask);
                }
                UrlTimerTask.stopTask(task);
                UrlTimerTask.scheduleTask(newTask, timer);
            }
        }
        else {
            task = new UrlTimerTask(url, millis, timeout, sslAcceptCert, runCount, logFile, rootDir, libDir);
            synchronized (taskTable) {
                taskTable.put(url, task);
            }
            UrlTimerTask.scheduleTask(task, timer);
        }
    }
    
    public synchronized static void stopTask(String url) {
        if (taskTable.containsKey(url)) {
            UrlTimerTask.stopTask((UrlTimerTask)taskTable.get(url));
            synchronized (taskTable) {
                taskTable.remove(url);
            }
        }
        // A cancelled Timer cannot accept new tasks, which is why the field is reset to null so
        // that startTask recreates it.
        if (taskTable.size() == 0  && timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public static UrlTimerTask getTask(String url) {
        return (UrlTimerTask)taskTable.get(url);
    }
    
    public static Vector listTasks() {
        Enumeration urls = taskTable.keys();
        Vector tasks = new Vector();
        while (urls.hasMoreElements()) {
            String url = (String)urls.nextElement();
            tasks.add(taskTable.get(url));
        }
        return tasks;
    }
    
    /**
     * The result is truncated to an int, e.g. 1.5 minutes gives 90000; anything beyond
     * Integer.MAX_VALUE milliseconds, about 35791 minutes, is clamped by the cast.
     */
    public static int minutesToMillis(double minutes) {
        return (int)(minutes * 60 * 1000);
    }
    
    public static double millisToMinutes(int millis) {
        return millis / (60.0 * 1000);
    }
    
    public static boolean isEmpty(String s) {
        return (s == null || s.length() <= 0);
    }
    
    public static String booleanToString(boolean b) {
        return b ? "True" : "False";
    }

    /**
     * Parsing uses the default locale's number format, which reads the leading number and ignores
     * trailing text, so "2abc" yields 2; text with no leading number raises an RSBException.
     */
    public static double parseDoubleOr(String s, double def) {
        if (isEmpty(s)) return def;
            try {
                return NumberFormat.getInstance().parse(s).doubleValue();
            }
            catch (Throwable e) {
             throw new RSBException("timer", "Error parsing double value [" + s + "].");
        }
    }

    public static int parseIntOr(String s, int def) {
        if (isEmpty(s)) return def;
        try {
            // Fractions are truncated, e.g. "2.7" gives 2.
            return NumberFormat.getInstance().parse(s).intValue();
        }
        catch (Throwable e) {
          throw new RSBException("timer", "Error parsing int value [" + s + "].");
        }
    }
    
    public static String defaultIfEmpty(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static boolean fileExists(String filename) {
        try {
            return new File(filename).exists();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the file in append mode on every call and closes it in the finally block. Write
     * failures become an RSBException, while close failures are ignored.
     */
    public static void appendLine(String line, String logfile) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(logfile, true));
            out.write(line);
            out.write(System.getProperty("line.separator"));
        }
		catch (Exception e) {
            throw new RSBException("timer", e.getMessage());
        }
        finally {
            try {
                if (out != null)
                    out.close();
            }
            catch(Throwable e) {}
        }
    }
    
    public static Date now() {
        return new Date();
    }
}
