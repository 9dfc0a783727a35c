package GalteDex;

import belvomex.RSBException;

/**
 * RSB exception wrapper.
 */
class RsbWrappedException extends RSBException {
    
    public RsbWrappedException(String arg0, String arg1) {
        super(arg0, arg1);
    }
    
    public RsbWrappedException(String arg0, String arg1, String arg2) {
        super(arg0, arg1, arg2);
    }
    
    /**
     * Only the code, message and details are copied; the wrapped exception is not kept as the
     * cause.
     */
    public RsbWrappedException(RSBException wrapped) {
        super(wrapped.getCode(), wrapped.getMessage(), wrapped.getDetails());
    }
}
