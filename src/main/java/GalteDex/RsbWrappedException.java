/*
 * Wraps RSBException; every constructor passes code, message and optional details to the
 * superclass, and the last copies all three from another instance.
 */
package GalteDex;

import belvomex.RSBException;

/**
 * RSB exception wrapper.
 */
class RsbWrappedException extends RSBException {
    
    public RsbWrappedException(String code, String message) {
        super(code, message);
    }
    
    public RsbWrappedException(String code, String message, String details) {
        super(code, message, details);
    }
    
    public RsbWrappedException(RSBException wrapped) {
        super(wrapped.getCode(), wrapped.getMessage(), wrapped.getDetails());
    }
}
