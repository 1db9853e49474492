/*
 * Shown when the app lacks some permissions, it lists the denied permission groups and offers two
 * buttons. One opens this app's page in system settings; the other broadcasts the
 * finish-service-activation action and closes the screen. The list is rebuilt on each resume, so
 * if the user grants everything in settings and comes back, the screen finishes itself.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Screen shown to the user when some of the permissions required by the application are denied.
 */
public class AppPermissionsDeniedScreen extends Activity implements OnClickListener {

    /**
     * Holds the explanatory text, whose wording depends on whether messaging is enabled.
     */
    private TextView permissionMessageView = null;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy_policy: {
                // Broadcasts the service activation finish action through the application context,
                // then closes this screen.
                Intent intent = new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START");
                AppContext.getContext().sendBroadcast(intent);
                finish();
                break;
            }

            case R.id.settings:
                // Opens the system app details page for this package, where the user can grant the
                // denied permissions; NEW_TASK starts that page in its own task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        Log2.Logger2.debug("SmartChat:AppPermissionsDeniedScreen", "onCreate Enter");
        super.onCreate(arg0);
        setContentView(R.layout.app_permission_denied_layout);
        Button settingsBtn = (Button)findViewById(R.id.settings);
        Button ppBtn = (Button) findViewById(R.id.privacy_policy);
        settingsBtn.setOnClickListener(this);
        ppBtn.setOnClickListener(this);
        permissionMessageView = (TextView)findViewById(R.id.app_permission_message);
        // Picks the full or the voice-only denial text from the messaging feature flag.
        if (AppLibBridge.getAppLib().isMessagingFeatureEnabled()) {
            permissionMessageView.setText(com.ixvolia.ello.R.string.permission_denial_message);
        }
        else {
            permissionMessageView.setText(com.ixvolia.ello.R.string.permission_denial_message_voice_only);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.Logger2.debug("SmartChat:AppPermissionsDeniedScreen", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.Logger2.debug("SmartChat:AppPermissionsDeniedScreen", "onResume");
        // Queried on every resume so that changes made in system settings show up when the user
        // comes back.
        ListView permissionDeniedList = (ListView)findViewById(R.id.app_permission_denied_list);
        HashSet<String> deniedPermissionsGroups = PhoneUtils.getDeniedGroupPermissions();
        if (deniedPermissionsGroups.size() > 0)    {
            // The set has no defined order, so the order of groups in the list is not fixed.
            ArrayList<String> deniedPermissionGroupsArrayList = new ArrayList<>(deniedPermissionsGroups);
            ArrayAdapter<String> arrayAdapter = new PermissionDeniedListAdapter(this,deniedPermissionGroupsArrayList);
            for (String permission : deniedPermissionGroupsArrayList) {
                arrayAdapter.add(permission);
            }
            permissionDeniedList.setAdapter(arrayAdapter);
        }
        else {
            //All permission are granted. Exit this app screen
            finish();
        }
    }
}
