package com.tallaren.mango.io.serial;

/** Stand-in core: a serial port could not be opened or closed. */
public class SerialPortException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerialPortException(String message) {
        super(message);
    }

    public SerialPortException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
