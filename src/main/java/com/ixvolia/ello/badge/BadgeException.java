/*
 * Checked exception carrying a message when a badge update fails.
 */
package com.ixvolia.ello.badge;

public class BadgeException extends Exception {
  public BadgeException(String message) {
    super(message);
  }
}
