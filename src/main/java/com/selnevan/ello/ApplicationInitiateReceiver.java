/*
 * Handles boot and restart-timer broadcasts by starting NativeService or the engine. Each
 * broadcast first reloads RegistrationRules.appDeactivated from the DEACTIVATE_SC_VOLTE_COEXISTS
 * property and stops there when it is true. On boot, NativeService starts only once
 * GENERAL_APPLICATION_INIT_DONE is true. On ALARM_APP_RESTART_TIMER, the process may exit;
 * otherwise the engine is started if it is not yet running.
 */
package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.RegistrationRules;

public class ApplicationInitiateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Logger2.debug("SmartChat:ApplicationInitiateReceiver", "Enter onReceive : Action : " + action);
    // The result is stored in a static field of RegistrationRules, so other code reading
    // appDeactivated sees the value loaded by the latest broadcast.
    RegistrationRules.appDeactivated = SmartChatEngine.getInstance().getPropertyService().getBoolean(
        "DEACTIVATE_SC_VOLTE_COEXISTS", NgnConfig.DEFAULT_DEACTIVATE_SC_VOLTE_COEXISTS);
    if (RegistrationRules.appDeactivated) {
      return;
    }

    // Both boot actions are handled the same way.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
        "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
      if (SmartChatEngine.getInstance()
          .getPropertyService()
          .getBoolean
              ("GENERAL_APPLICATION_INIT_DONE",
                  NgnConfig.DEFAULT_GENERAL_APPLICATION_INIT_DONE)) {
        Logger2.info("SmartChat:ApplicationInitiateReceiver", "Starting NativeService");
        Intent sbcsService = new Intent(context, NativeService.class);
        // Marks this start with a boot_complete extra set to true.
        sbcsService.putExtra("boot_complete", true);
        context.startService(sbcsService);
      } else {
        Logger2.info("SmartChat:ApplicationInitiateReceiver",
            "GENERAL_APPLICATION_INIT_DONE not complete");
      }
    } else if (action.equals("com.selnevan.ello.ALARM_APP_RESTART_TIMER")) {
      Logger2.info("SmartChat:ApplicationInitiateReceiver",
          "Enter onReceive : INTENT_APP_RESTART_TIMER");
      Logger2.debug("SmartChat:ApplicationInitiateReceiver", "AppRestart fired");
      if (AppLibBridge.appInterface.isExitRequired()) {
        Logger2.debug("SmartChat:ApplicationInitiateReceiver", "System exit is called");
        // Ending the process here means the engine check below is not reached.
        System.exit(0);
      }
      // Starting only when isStarted is false keeps repeated alarms from starting the engine a
      // second time.
      if (!SmartChatEngine.getInstance().isStarted()) {
        Logger2.debug("SmartChat:ApplicationInitiateReceiver",
         "Engine not started, start the Engine");
        SmartChatEngine.getInstance().startEngine();
      }
    }
  }
}
