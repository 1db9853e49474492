package com.selnevan.ello.ngn.services;

/**
 * Checks a phone number for the MMS library (see BaseEngine.getNumberValidator).
 */
public interface NumberValidator {
	boolean isValid(String number);
}
