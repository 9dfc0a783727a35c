/*
 * Looks up the timer task registered under the input url and, when one exists, copies its settings
 * to the outputs and pushes a single item that names it. The interval is stored in milliseconds
 * and reported in minutes. An empty or unregistered url sets no outputs and pushes nothing.
 */
package belvomex.timerops;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class Get implements RSBOperation {
    public String info() {
        return "<rsb:info desc='Get a timer task by url.'>"
            + "<ns prefix=timer name=http://www.timerhost.example/ns?TimerOps/v1/>"
            + "<input    name='url'            desc='The url to be requested when the interval elapsed.' required='true' />"
            + "<output   name='url'            desc='The url to be requested when the interval elapsed.' />"
            + "<output   name='interval'       desc='The interval, in minutes, at which to request the url.' />"
            + "<output   name='timeout'        desc='The timeout, in seconds, to request the url.' />"
            + "<output   name='sslacceptcert'  desc='The SSL certificate accept mode. Supported values are * (Accepts all certificates), TRUSTED (Accepts certificates trusted by the server machine), [Certificate Filename] and [Certificate Base64 Encoded String].' />"
            + "<output   name='runcount'       desc='The timer will stop automatically if run count. -1 means unlimited.' />"
            + "<output   name='logfile'        desc='Logging timer running messages to this file.' />"
            + "</rsb:info>";
    }
    /**
     * The lookup is an exact key match in the manager's table, so the url must be given exactly as
     * it was when the task was started.
     */
    public void exec(RSBContext cx) {
        String url = cx.getInput("url");
        if (!TimerManager.isEmpty(url)) {
            UrlTimerTask task = TimerManager.getTask(url);
            if (task!= null) {
                cx.setOutput("url", task.getUrl());
                // Converts the stored milliseconds back to minutes, e.g. 90000 becomes 1.5.
                cx.setOutput("interval", "" + TimerManager.millisToMinutes(task.getIntervalMillis()));
                cx.setOutput("timeout",  "" + task.getTimeout());
                cx.setOutput("sslacceptcert", task.getSslAcceptCert());
                cx.setOutput("runcount", "" + task.getRunCount());
                cx.setOutput("logfile", task.getLogFile());
                cx.pushItem("Timer " + task.getUrl(), "Timer " + task.getUrl() + " found.");
            }
        }
    }
}
