/*
 * Starts a timer for the input url, or updates the one already running for it, after filling in
 * defaults for missing inputs. The interval in minutes is turned into milliseconds and passed to
 * the manager together with the base and output directories of the underlying context. The result
 * output and an item are written in a finally block, so they appear even when starting fails, with
 * the result then False.
 */
package belvomex.timerops;

import GalteDex.ContextAdapter;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class Start implements RSBOperation {
    public String info() {
        return "<rsb:info desc='Start or update a timer task.'>"
            + "<ns prefix=timer name=http://www.timerhost.example/ns?TimerOps/v1/>"
            + "<input   name='url'            required='true' desc='The url to be requested when the interval elapsed.' />"
            + "<input   name='interval'       default='1'    desc='The interval, in minutes, at which to request the url. Default 1 minute.' />"
            + "<input   name='timeout'        default='60'    desc='The timeout, in seconds, to request the url.' />"
            + "<input   name='sslacceptcert'  default='*'     desc='The SSL certificate accept mode. Supported values are * (Accepts all certificates), TRUSTED (Accepts certificates trusted by the server machine), [Certificate Filename] and [Certificate Base64 Encoded String].' style='multiline' />"
            + "<input   name='runcount'       default='-1'    desc='The timer will stop automatically if run count. -1 means unlimited.' />"
            + "<input   name='logfile'                        desc='Logging timer running messages to this file.' />"
            + "<output  name='result'         desc='True if start timer successfully. Otherwise, false.' />"
            + "</rsb:info>";
    }
    public void exec(RSBContext cx) {
        String url = cx.getInput("url");
        boolean result = false;
        String logFile = cx.getInput("logfile");
        // The context must be a ContextAdapter for the directory lookups. Empty inputs take
        // defaults of 1 minute, 60 seconds, * and -1 runs; for example, an interval of 2.5 becomes
        // 150000 milliseconds.
        try {
            TimerManager.startTask(url,
                                TimerManager.minutesToMillis(TimerManager.parseDoubleOr(cx.getInput("interval"), 1.0)),
                                TimerManager.parseIntOr(cx.getInput("timeout"), 60),
                                TimerManager.defaultIfEmpty(cx.getInput("sslacceptcert"), "*"),
                                TimerManager.parseIntOr(cx.getInput("runcount"), -1),
                                logFile,
                                ((ContextAdapter)cx).getContext().state.baseDir,
                                ((ContextAdapter)cx).getContext().state.outputDir);
            // Reached only if startTask returns normally, which includes a run count of 0, where
            // nothing is scheduled.
            result = true;
        }
        finally {
            cx.setOutput("result", TimerManager.booleanToString(result));
            cx.pushItem("Start Timer", "Gets " + url + " each " + TimerManager.parseDoubleOr(cx.getInput("interval"), 1.0)+ " minutes.");
        }
    }
}
