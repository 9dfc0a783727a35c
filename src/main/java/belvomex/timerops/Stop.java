/*
 * Stops and unregisters the timer for the input url and reports the outcome. The result is True
 * whenever stopTask returns normally, including for a url with no timer, and False only if it
 * throws; the item is pushed in either case.
 */
package belvomex.timerops;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class Stop implements RSBOperation {
    public String info() {
        return "<rsb:info desc='Stop a timer task.'>"
            + "<ns prefix=timer name=http://www.timerhost.example/ns?TimerOps/v1/>"
            + "<input   name='url'            required='true' desc='The url to be requested when the interval elapsed.' />"
            + "<output  name='result'         desc='True if stop timer successfully. Otherwise, false.' />"
            + "</rsb:info>";
    }
    public void exec(RSBContext cx) {
        String url = cx.getInput("url");
        boolean result = false;
        try {
            TimerManager.stopTask(url);
            result = true;
        }
        finally {
            cx.setOutput("result", TimerManager.booleanToString(result));
            cx.pushItem("Stop Timer", "Stop gets " + url + ".");
        }
    }
}
