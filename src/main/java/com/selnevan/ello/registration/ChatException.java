/*
 * Checked exception that carries only a message string.
 */
package com.selnevan.ello.registration;

public class ChatException extends Exception {
	public ChatException(String str)
	{
		super(str);
	}
}
