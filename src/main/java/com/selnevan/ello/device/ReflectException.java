/*
 * Unchecked wrapper that lets reflective lookup failures carry a message and cause without checked
 * throws clauses.
 */
package com.selnevan.ello.device;

/**
 * Reflect Exception Class class
 *
 */
public class ReflectException extends RuntimeException {

	public ReflectException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public ReflectException(Throwable throwable) {
		super(throwable);
	}
}
