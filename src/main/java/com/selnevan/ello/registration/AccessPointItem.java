/*
 * Holds an access point's name and whether it is secure, both fixed at construction, and logs them
 * when an instance is created.
 */
package com.selnevan.ello.registration;

import com.selnevan.ello.activation.Log2;

public class AccessPointItem {
    private String accessPointName;
    private boolean secure;

    public AccessPointItem(String accessPointName, boolean secure) {
    	Log2.Logger2.info("SmartChat:AccessPointItem",  accessPointName + " : " + secure);
        this.accessPointName = accessPointName;
        this.secure = secure;
    }

    public String getAccessPointName() {
        return accessPointName;
    }

    public boolean isSecure() {
        return secure;
    }

}
