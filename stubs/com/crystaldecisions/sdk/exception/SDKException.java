// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {
	public SDKException(String message) {
		super(message);
	}
}
