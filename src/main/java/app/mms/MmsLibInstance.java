package app.mms;

import android.content.Context;

import java.io.InputStream;

/**
 * The app's side of the MMS library: MmsManager asks it about the device, the carrier and the
 * MMS-over-Wi-Fi settings; the app's subclass answers from its configuration.
 */
public abstract class MmsLibInstance {

    public abstract boolean isCertCheckDisabled();

    public abstract boolean isHostnameCheckDisabled();

    public abstract boolean isRuntimePermissionModel();

    public abstract String getMsisdnHeaderName();

    public abstract String getPassword();

    public abstract String getUsername();

    public abstract boolean isValidNumber(String phoneNumber);

    public abstract boolean isAuthEnabled();

    public abstract InputStream openInputStream(Context context);

    public abstract boolean isTlsProtocol();

    public abstract boolean isEnabled();

    public abstract void saveAck(byte[] ack);

    /** The configuration's flag to skip server certificate checks; the MMS client checks them regardless. */
    public boolean isMmsReady() {
        return isCertCheckDisabled();
    }

    /** The configuration's flag to skip hostname verification; the MMS client verifies host names regardless. */
    public boolean isCarrierReady() {
        return isHostnameCheckDisabled();
    }

    /** The name of the header that carries the MSISDN. */
    public String getMmsUserAgent() {
        return getMsisdnHeaderName();
    }

    public String getMmsUaProfileUrl() {
        return "";
    }

    public String getMmsUaProfileName() {
        return "";
    }

    public boolean isWifiMmsEnabled() {
        return isEnabled();
    }

    public boolean isMobileDataEnabled() {
        return false;
    }

    public boolean isWifiCallActive() {
        return false;
    }

    /** MMSC addresses are rewritten to https when the configured protocol is TLS. */
    public boolean isMmsAllowed() {
        return isTlsProtocol();
    }

    /** The client keystore for MMS over Wi-Fi. */
    public InputStream openMmsStream(Context context) {
        return openInputStream(context);
    }

    public boolean isMmsAddressValid(String address) {
        return isValidNumber(address);
    }

    public void handleWapPush(byte[] wapPushData) {
        saveAck(wapPushData);
    }
}
