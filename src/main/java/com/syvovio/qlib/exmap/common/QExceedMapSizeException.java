/*
 * Checked exception with no message or cause, built only through its no-argument constructor.
 */
package com.syvovio.qlib.exmap.common;

public class QExceedMapSizeException extends Exception {
    public QExceedMapSizeException(){
        super();
    }
}
