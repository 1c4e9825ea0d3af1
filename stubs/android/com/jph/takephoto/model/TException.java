// Stands in for TakePhoto's TException (not served): a crop that cannot be started.
package com.jph.takephoto.model;

public class TException extends Exception {
    public TException(String message) {
        super(message);
    }
}
