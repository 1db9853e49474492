/*
 * An activation step that sends the user to a device vendor's protected-apps settings screen when
 * that activity exists, then continues to the tutorial. On Marshmallow and later, onCreate first
 * checks for permissions, the whitelist and the write-settings need; if any is missing, it hands
 * off to the permission/doze screen and finishes. The settings button probes for the vendor
 * activity. If found, it launches that activity through a shell "am start" command and sets
 * protectedAppsOpened, so the next onResume opens the tutorial and finishes. Otherwise the button
 * goes straight to the tutorial or the main activity.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.PhoneUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class ServiceActivationProtectedScreen extends Activity {
    private Button settingsButton;
    /**
     * Stays false until the settings button launches the vendor screen, so the onResume of first
     * display does not advance the flow.
     */
    private boolean protectedAppsOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen","Enter onCreate()");
        super.onCreate(savedInstanceState);
        // Any missing permission, whitelist entry or write-settings need diverts to the permission
        // screen. finish() plus return keeps the rest of onCreate, including setContentView, from
        // running.
        if(PhoneUtils.isMarshmallowOrHigher() && (!PhoneUtils.areAllPermsGranted() ||
            !PhoneUtils.isAppInWhiteList() ||
            SonusDevice.getInstance().needsWriteSettingsPermission())){
            Log2.Logger2.warn("SmartChat:ServiceActivationProtectedScreen", "All permissions are" +
                " not granted/ App is not in whitelist.");
            UiUtils.showPermissionRequestDozeModeScreen(this, "");
            finish();
            return;
        }
        UiUtils.setStatusBarTint(this, getResources().getColor(R.color
            .ColorPrimary));
        // A width of 480 or less selects the compact layout; for example, 480 uses the compact one
        // and 481 the normal one.
        if(PhoneUtils.getDeviceWidth() <= 480){
            setContentView(R.layout.service_activation_protected_welcome_screen);
        }else{
            setContentView(R.layout.service_activation_protected_welcome_screen_normal);
        }
        settingsButton = (Button) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen","onClick() mSettings");
                openProtectedAppsSettings(ServiceActivationProtectedScreen.this);
            }
        });
    }

    @Override
    public void onResume() {
        Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen", "Enter onResume()");
        super.onResume();
        // Returning from the vendor settings screen lands here with the flag set, so the user
        // moves to the tutorial and this screen closes.
        if (protectedAppsOpened){
            openTutorial();
            finish();
        }

    }

    private void openHuaweiProtectedApps() {
        try {
            Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen","Enter huaweiProtectedApps");
            // Launched as a shell command. On API 17 and above, the current user's serial is
            // appended with --user so that am starts the activity for the same user.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
                String UserSerial = getUserSerial();
                cmd += " --user "+ UserSerial;
            }
            // The flag is set before exec so that returning from the launched screen triggers the
            // tutorial in onResume; if exec throws, the catch opens the tutorial at once instead.
            protectedAppsOpened = true;
            Runtime.getRuntime().exec(cmd);
        }catch (IOException ex) {
            Log2.Logger2.info("SmartChat:ServiceActivationProtectedScreen", "Exception in sending to protected apps "+ex.getMessage());
            openTutorial();
            finish();
        }
    }


    private void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.setAction("action_start_from_activation");
        startActivity(intent);
    }


    /**
     * Resolves the calling user's serial through reflection on Process.myUserHandle and
     * UserManager.getSerialNumberForUser. It returns an empty string when the user service is
     * absent, when the serial is null or when any reflective step throws.
     */
    private String getUserSerial(){
        Object userManager = getSystemService(Context.USER_SERVICE);
        if(null == userManager) return "";
        Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen", "Enter getUserSerial");
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle",
                new Class<?>[0]);
            // myUserHandle is static, so the receiver passed to invoke is ignored.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);

            Method getSerialNumberForUser = userManager.getClass().getMethod
                ("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if(userSerial != null){
                return String.valueOf(userSerial);
            } else{
                return "";
            }
        } catch (Exception e) {
            Log2.Logger2.info("SmartChat:ServiceActivationProtectedScreen","Exception in getting user serial "+e.getMessage());
        }
        return "";
    }

    // Opening Protected Apps Screen based on available conditions
    private void openProtectedAppsSettings(Context context){
        // This explicit component intent serves only as a probe for isIntentCallable; the actual
        // launch goes through openHuaweiProtectedApps.
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");

        if (isIntentCallable(intent)){
            Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen",
                "Activities present for the given intent");
            openHuaweiProtectedApps();
        }else{
            Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen",
                "Activities not present for the given intent");
            // Without the vendor screen, a shown-tutorial flag opens the tutorial, and otherwise
            // ActivationWelcomeFragment launches the main activity. Either way, this screen then
            // finishes.
            if(ConfigStore.Activation.isTutorialShown()){
                openTutorial();
            }else {
                ActivationWelcomeFragment.launchMainActivity(this);
            }
            finish();
        }
    }

    /**
     * Returns true only if the package manager resolves at least one activity with
     * MATCH_DEFAULT_ONLY. An empty list, as on devices without that package, gives false.
     */
    private boolean isIntentCallable(Intent intent) {
        Log2.Logger2.debug("SmartChat:ServiceActivationProtectedScreen","Enter isCallable");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }
}
