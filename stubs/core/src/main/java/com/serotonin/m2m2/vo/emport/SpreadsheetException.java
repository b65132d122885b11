package com.serotonin.m2m2.vo.emport;

/** Stand-in core: a row of a spreadsheet that cannot be imported. */
public class SpreadsheetException extends Exception {
    private static final long serialVersionUID = 1L;

    public SpreadsheetException(String message) {
        super(message);
    }
}
