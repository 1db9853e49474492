package com.ixvolia.ello.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface BadgeProvider {

  /**
   * @return List of packages supported by this provider
   */
  List<String> getSupportedPackages();

  /**
   * Sends the badge count to the launcher. Throws exception if the badge
   * could not be set.
   * @param componentName Component of the activity which should receive the badge icon
   * @param count Unread count
   * @throws BadgeException Thrown if updating the badge fails
   */
   void sendBadgeCount(Context context, ComponentName componentName, int count) throws BadgeException;
}
