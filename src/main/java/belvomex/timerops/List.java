/*
 * Reports every registered timer task. It takes a snapshot of the manager's tasks and, for each
 * one, sets the same outputs as a single lookup would, then pushes an item numbered from one. With
 * no tasks registered, nothing is output.
 */
package belvomex.timerops;

import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class List implements RSBOperation {
    public String info() {
        return "<rsb:info desc='List all timer task.'>"
            + "<ns prefix=timer name=http://www.timerhost.example/ns?TimerOps/v1/>"
            + "<output   name='url'            desc='The url to be requested when the interval elapsed.' />"
            + "<output   name='interval'       desc='The interval, in minutes, at which to request the url.' />"
            + "<output   name='timeout'        desc='The timeout, in seconds, to request the url.' />"
            + "<output   name='sslacceptcert'  desc='The SSL certificate accept mode. Supported values are * (Accepts all certificates), TRUSTED (Accepts certificates trusted by the server machine), [Certificate Filename] and [Certificate Base64 Encoded String].' />"
            + "<output   name='runcount'       desc='The timer will stop automatically if run count. -1 means unlimited.' />"
            + "<output   name='logfile'        desc='Logging timer running messages to this file.' />"
            + "</rsb:info>";
    }
    public void exec(RSBContext cx) {
        // The Vector is a copy, so tasks started or stopped during the loop do not change it; its
        // order follows the table's key enumeration, not the order in which tasks were started.
        Vector tasks = TimerManager.listTasks();
        for (int i = 0; i < tasks.size(); i++) {
            UrlTimerTask task = (UrlTimerTask)tasks.get(i);
            cx.setOutput("url", task.getUrl());
            cx.setOutput("interval", "" + TimerManager.millisToMinutes(task.getIntervalMillis()));
            cx.setOutput("timeout",  "" + task.getTimeout());
            cx.setOutput("sslacceptcert", task.getSslAcceptCert());
            cx.setOutput("runcount", "" + task.getRunCount());
            cx.setOutput("logfile", task.getLogFile());
            // Items are numbered from one, so the first task pushed is Task#1.
            cx.pushItem("Task#" + (i + 1), "Task#" + (i + 1) + " " + task.getUrl());
        }
    }
}
