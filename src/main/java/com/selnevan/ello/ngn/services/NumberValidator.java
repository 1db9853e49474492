package com.selnevan.ello.ngn.services;

/**
 * Tells whether a phone number can be messaged or called.
 */
public interface NumberValidator {
	boolean isValid(String number);
}
