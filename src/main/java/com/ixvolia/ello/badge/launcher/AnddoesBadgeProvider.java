/*
 * Sends an unread count to one launcher by broadcasting an intent that carries the target
 * component's package and class. It throws BadgeException when no installed receiver matches.
 * getSupportedPackages names that launcher's package.
 */
package com.ixvolia.ello.badge.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.badge.BadgeException;
import com.ixvolia.ello.badge.BadgeProvider;
import com.ixvolia.ello.badge.BroadcastResolver;

import java.util.Arrays;
import java.util.List;

public class AnddoesBadgeProvider implements BadgeProvider {
  @Override
  public void sendBadgeCount(Context context, ComponentName componentName, int count) throws BadgeException {
    final Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
    intent.putExtra("package", componentName.getPackageName());
    intent.putExtra("count", count);
    intent.putExtra("class", componentName.getClassName());
    // The check runs before sending, so a missing receiver surfaces as an exception instead of a
    // broadcast nobody receives.
    if(!BroadcastResolver.canResolveBroadcast(context, intent)) {
      throw new BadgeException("unable to resolve intent: "+intent.toString());
    }
    context.sendBroadcast(intent);
  }

  @Override
  public List<String> getSupportedPackages() {
    return Arrays.asList("com.anddoes.launcher");
  }
}
