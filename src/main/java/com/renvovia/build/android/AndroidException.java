/*
 * A checked error whose message the Android entry points write out as the error text.
 */
package com.renvovia.build.android;

public class AndroidException extends Exception {
	private static final long serialVersionUID = -2300130881315406669L;
	
	public AndroidException() { }
	
    public AndroidException(String err) {
        super(err);
    }
}
