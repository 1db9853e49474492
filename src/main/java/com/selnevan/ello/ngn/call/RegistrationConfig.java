/*
 * Holds registration settings (identities, transport, proxy, timers, and PANI/PLANI strings) as
 * plain fields with getters and setters. Only setPublicIdentity alters its input; every other
 * setter stores the value as given, and unset fields keep Java defaults of null, 0 or false.
 */
package com.selnevan.ello.ngn.call;

public class RegistrationConfig {

    /**
     * None of these fields is validated, so range checks on port, expires, timeout or retryCount
     * must happen wherever the values are used.
     */
    private String displayName;
    private String privateIdentity;
    private String publicIdentity;
    private boolean enabled;
    private int expires;
    private int timeout;
    private int retryCount;
    private String transport;
    private int port;
    private String proxyAddress;
    private String userAgent;
    private String localAddress;
    private String username;
    private String identity;
    private String contact;
    private String pani;
    private String plani;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    public void setIdentity(String identity){
        this.identity=identity;
    }
    public void setUsername(String username){
        this.username=username;
    }
    public String getIdentity(){
        return identity;
    }
    public String getUsername(){
        return username;
    }
    public void setUserAgent(String value) {
        this.userAgent = value;
    }

    public void setPrivateIdentity(String value) {
        this.privateIdentity = value;
    }

    /**
     * Adds a "sip:" scheme only when the value has no colon: "user@realm" becomes
     * "sip:user@realm", while "tel:+100" or "sips:user@realm" is kept as is. Null is stored
     * unchanged.
     */
    public void setPublicIdentity(String value) {
        this.publicIdentity = value;
        if((this.publicIdentity != null) && (!this.publicIdentity.contains(":")))
            this.publicIdentity = "sip:" + this.publicIdentity;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContact() {
        return contact;
    }

    public String getPrivateIdentity() {
        return privateIdentity;
    }

    public int getExpires() {
        return expires;
    }

    public String getPublicIdentity() {
        return publicIdentity;
    }

    public String getTransport() {
        return transport;
    }

    public int getPort() {
        return port;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setReserved1(boolean reserved1) {
    }

    public void setReserved2(boolean reserved2) {
    }

    public void setReserved3(boolean reserved3) {
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Stored as given, with no check on content; null is allowed here and for plani.
     */
    public void setPani(String pani) {
        this.pani = pani;
    }

    public void setPlani(String plani) {
        this.plani = plani;
    }

    public String getPani() {
        return pani;
    }

    public String getPlani() {
        return plani;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }
    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }
    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

}
