/*
 * Runs draft commands on an IntentService worker thread, one intent at a time in arrival order.
 * Each intent's extras carry a command number, an optional ResultReceiver and a parceled
 * DraftsMessageModel. onHandleIntent unpacks these and hands them to a new DraftsMessageHelper,
 * whose handleCommand does the work and, for some commands, answers through the receiver. Any
 * exception raised while doing so is only logged.
 */
package com.ixvolia.ello.message;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import com.selnevan.ello.activation.Log2;

public class DraftHelperService extends IntentService {

    private static final String TAG = "SmartChat:BaseDraftHelperService";

    public DraftHelperService() {
        this("BaseDraftHelperService");
    }

    public DraftHelperService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log2.Logger2.info(TAG, "BaseDraftHelperService service started...");

        // Run at background priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Defaults used when extras are missing; the -1 command matches no case in handleCommand,
        // so such an intent does nothing.
        int command = -1;
        ResultReceiver receiver = null;
        DraftsMessageModel draftsDataModel = null;
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {

                try{

                    // The model is a custom Parcelable, so the bundle needs this class loader
                    // before getParcelable can rebuild it.
                    bundle.setClassLoader(DraftsMessageModel.class.getClassLoader());

                    command = bundle.getInt("command",-1);
                    Log2.Logger2.info(TAG,"command: " + command);
                    receiver = bundle.getParcelable("receiver");
                    draftsDataModel = bundle.getParcelable("draftsDataModel");

                    // The helper is built with new and called directly on this worker thread, not
                    // started as a service.
                    DraftsMessageHelper messageHelper = new DraftsMessageHelper();
                    messageHelper.handleCommand(command, receiver, draftsDataModel);
                    Log2.Logger2.info(TAG, "BaseDraftHelper service ended...");
                }catch(Exception ex){

                    Log2.Logger2.error(TAG,ex.toString());
                }

            } else {

                Log2.Logger2.info(TAG, "BaseDraftHelperService intent bundle is null");
            }
        } else {
            Log2.Logger2.info(TAG,"BaseDraftHelperService service intent is null");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.Logger2.info(TAG,"BaseDraftHelperService onStartCommand called...");
        return super.onStartCommand(intent, flags, startId);
    }
}
