/*
 * Writes a response as raw bytes. Items passed to writeItem are ignored, and the only body is the
 * byte array held in the context settings, which is sent when flushOutput is called. Errors go out
 * as text on the same stream, and any IOException is rethrown as an RSBException with code
 * rsb:write_response.
 */
package GalteDex;

import java.io.IOException;

import belvomex.RSBException;

/**
 * The BinaryResponse writes the binary content of the script context
 * to the response stream.
 */

class BinaryResponse implements ResponseWriter {

    public void writeItem(ScriptContext sc, AttributeBag item) {
    }

    public void flushOutput(ScriptContext sc) {
        byte[] buffer = sc.settings.content;
        try {
            if (sc.output != null) {
                // Nothing is written when there is no output stream or no content, so a flush with
                // either of them null ends silently.
                if (buffer != null) {
                    sc.output.write(buffer);
                    sc.output.flush();
                }
            }
        } catch (IOException e) {
            throw new RSBException("rsb:write_response",
                    "The BelvoMex Engine failed to write to the response because of the following error. " + 
                    ConnectionException.getErrorMessage(e));
        }
    }

    public void writeError(ScriptContext sc, RSBException rsbError) {
        try {
            if (sc.output != null && rsbError != null) {
                String errorMessage = "ERROR:" + ConnectionException.getErrorMessage(rsbError);
                sc.output.write(BufferCodec.toBytes(errorMessage));
                sc.output.flush();
            }
        } catch (IOException e) {
            throw new RSBException("rsb:write_response",
                    "The BelvoMex Engine failed to write to the response because of the following error. " + 
                    ConnectionException.getErrorMessage(e));
        }
    }

    public void configure(ScriptContext sc) {
    }

}
