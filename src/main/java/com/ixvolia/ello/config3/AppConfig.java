/*
 * Supplies the MMS library's MmsLibInstance settings for this app. Most answers are read from
 * ConfigStore.Messaging.MmsWifi on each call, while number validation and account state come from
 * the SmartChatEngine singleton and the input stream from AppLibBridge. One shared instance is
 * created lazily by getInstance and reused afterwards.
 */
package com.ixvolia.ello.config3;

import android.content.Context;

import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

import app.mms.MmsLibInstance;

import java.io.InputStream;

public class AppConfig extends MmsLibInstance
{
    /**
     * Set both by the constructor and by getInstance, so it holds the one object handed out on
     * every later call.
     */
    private static AppConfig instance;

    private AppConfig()
    {
        instance = this;
    }

    public static AppConfig getInstance()
    {
        if (instance == null)
        {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Whether or not to disable certificate checks for MMS over WiFi connections.
     */
    @Override
    public boolean isCertCheckDisabled()
    {
        return ConfigStore.Messaging.MmsWifi.isCertCheckDisabled();
    }

    /**
     * Whether or not to disable hostname verification for MMS over WiFi connections.
     */
    @Override
    public boolean isHostnameCheckDisabled()
    {
        return ConfigStore.Messaging.MmsWifi.isHostnameCheckDisabled();
    }

    @Override
    public boolean isRuntimePermissionModel()
    {
        return PhoneUtils.isMarshmallowOrHigher();
    }

    @Override
    public String getMsisdnHeaderName()
    {
        return ConfigStore.Messaging.MmsWifi.getMsisdnHeaderName();
    }

    @Override
    public String getPassword()
    {
        return ConfigStore.Messaging.MmsWifi.getPassword();
    }

    @Override
    public String getUsername()
    {
        return ConfigStore.Messaging.MmsWifi.getUsername();
    }

    @Override
    public boolean isValidNumber(String phoneNumber)
    {
        return SmartChatEngine.getInstance().getNumberValidator().isValid(phoneNumber);
    }

    /**
     * Whether authentication is to be done for the MMS connection.
     *
     * @return True if authentication is enabled and the account is locked, else false
     */
    @Override
    public boolean isAuthEnabled()
    {
        final AccountInfo accountInfo = SmartChatEngine.getInstance().getAccountInfo();
        // Both conditions must hold. With the MmsWifi auth flag off, the result is false and
        // isLocked is never called, though the account info is still fetched first.
        final boolean isAuthEnabled =
                ConfigStore.Messaging.MmsWifi.isAuthEnabled() && accountInfo.isLocked();
        return isAuthEnabled;
    }

    @Override
    public InputStream openInputStream(Context context)
    {
        return AppLibBridge.appInterface.openInputStream(context);
    }

    @Override
    public boolean isTlsProtocol()
    {
        // This is an exact, case-sensitive match, so a stored protocol of "tls" or a null value
        // gives false.
        return "TLS".equals(ConfigStore.Messaging.MmsWifi.getProtocol());
    }

    @Override
    public boolean isEnabled()
    {
        // Reports the MMS integration as on regardless of any configuration.
        return true;
    }

    @Override
    public void saveAck(byte[] ack)
    {
        UiUtils.storeAck(ack);
    }
}
