package com.ixvolia.android.telecom;

/**
 * Names the account a call is placed through: the component and the account id.
 */
public class PhoneAccountHandle {
    private final String componentName;
    private final String id;

    public PhoneAccountHandle(String componentName, String id) {
        this.componentName = componentName;
        this.id = id;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getId() {
        return id;
    }
}
