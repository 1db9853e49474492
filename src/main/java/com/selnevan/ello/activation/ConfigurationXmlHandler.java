/*
 * Turns a provisioning XML document into one ConfigurationDetails object through SAX callbacks.
 * startDocument creates a fresh details object and empties the shared parsedParams list.
 * startElement then reads each parm element's name attribute, copies or converts its value
 * attribute into the matching field, and records the name in parsedParams. endElement clears the
 * characteristic flags that decide which field a validity parm fills. The branches write into the
 * object startDocument creates, so startDocument must run first, and getConfiguration gives a
 * complete result only after the parse returns; the MMI, USSD and supplementary-service routing
 * parms share two flags so explicitly given routes are not overwritten by the MMI route.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.CallController;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only the document and element callbacks are overridden, so character data and whitespace go to
 * DefaultHandler's empty methods and every value this class stores comes from element attributes,
 * never from element text.
 */
public class ConfigurationXmlHandler extends DefaultHandler {
    /**
     * Replaced by startDocument and filled in place by startElement; it is null until the first
     * document starts and keeps the last document's values once parsing ends.
     */
    private ConfigurationDetails configuration;
    /**
     * True between the start of a characteristic whose type is VERS and the next characteristic
     * end tag; while set, a validity parm is stored as text in activationValidity.
     */
    private boolean versionCharacteristic = false;
    /**
     * True between the start of a TOKEN characteristic and the next characteristic end tag; while
     * set, a validity parm is parsed as a long into tokenValidity. The version branch is tested
     * first, so if both flags are set the version branch takes the parm.
     */
    private boolean tokenCharacteristic = false;
    /**
     * Set once a USSDCommandRouting parm is handled; from then on an MMICommandRouting parm leaves
     * ussdRouting alone.
     */
    private boolean ussdRouteSet = false;
    /**
     * Set once a SuppServCommandRouting parm is handled; from then on an MMICommandRouting parm
     * leaves suppServRouting alone.
     */
    private boolean suppServRouteSet = false;
    /**
     * Route codes written into mmiRouting, ussdRouting and suppServRouting: 0 when the value is
     * neither routing keyword, 1 for routeOverCellular and 2 for routeOverIP.
     */
    public static int defaultRoute = 0;
    public static int cellularRoute = 1;
    public static int ipRoute = 2;
    /**
     * Names of the parms handled during the current parse, in document order. It is static, so
     * every handler instance shares this one list, and startDocument clears it. Duplicates are
     * kept: a version validity and a token validity both add validity, and MMICommandRouting adds
     * three names at once.
     */
    public static List<String> parsedParams = new ArrayList<>();

    /**
     * Returns the object the parse writes into, not a snapshot. Fields arrive one element at a
     * time, so read it after the parse has returned.
     */
    public ConfigurationDetails getConfiguration() {
        return this.configuration;
    }

    /**
     * Only the local name is checked, and only characteristic end tags matter. The flag that gets
     * cleared is not tied to the element that set it, so the first characteristic end tag after a
     * VERS or TOKEN start clears that flag, even one that closes a nested child characteristic.
     */
    @Override
    public void endElement(String str, String str2, String str3) throws SAXException {
        // When both flags are set, one end tag clears only the version flag; the token flag stays
        // until a second characteristic end tag.
        if (str2.equals("characteristic") && this.versionCharacteristic) {
            Logger2.log("SmartChat:ConfigurationXmlHandler", "version validity reset");
            this.versionCharacteristic = false;
        } else if (str2.equals("characteristic") && this.tokenCharacteristic) {
            Logger2.log("SmartChat:ConfigurationXmlHandler", "token validity reset");
            this.tokenCharacteristic = false;
        }
    }

    /**
     * Nothing is left to finish at the end, because each field is written as soon as its element
     * starts.
     */
    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
        // A new object for each document means fields absent from this document keep
        // ConfigurationDetails' initial values rather than values from an earlier parse.
        this.configuration = new ConfigurationDetails();
        // Clearing the list here makes it describe only the document now being parsed.
        parsedParams.clear();
    }

    /**
     * The branches are tested in order and only the first match acts, so order decides overlaps.
     * Each parm branch needs the element to be parm, a non-null name attribute and a name match.
     * The earlier names are compared exactly and most later ones ignoring case. A parm with an
     * unknown name, or one whose extra guard fails, changes nothing and is not recorded. Matching
     * uses the local name, which SAX reports as an empty string when namespace processing is off;
     * then no branch matches.
     */
    @Override
    public void startElement(String str, String str2, String str3, Attributes attributes) throws SAXException {
        // The version parm is accepted wherever it appears, inside or outside a VERS
        // characteristic, because this test comes before any characteristic test and does not
        // check a flag.
        if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("version")) {
            this.configuration.activationVersion = attributes.getValue("value");
            parsedParams.add("version");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.version : " + this.configuration.activationVersion);
        } else if (str2.equals("characteristic") && "VERS".equals(attributes.getValue("type"))) {
            this.versionCharacteristic = true;
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("validity") && this.versionCharacteristic) {
            this.configuration.activationValidity = attributes.getValue("value");
            parsedParams.add("validity");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.validity : " + this.configuration.activationValidity);
        } else if (str2.equals("characteristic") && "TOKEN".equals(attributes.getValue("type"))) {
            this.tokenCharacteristic = true;
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("token")) {
            this.configuration.activationToken = attributes.getValue("value");
            parsedParams.add("token");
            // Logs the token's hash code, or null when the value attribute is absent, not the
            // token text.
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.token : " + (this.configuration.activationToken != null ? this.configuration.activationToken.hashCode() : null));
            // The details object is passed to its own saveActivationToken, with the engine
            // singleton's context, as soon as the token parm is read. Any field whose parm comes
            // later in the document is still unset on that object when the call is made.
            ConfigurationDetails configurationDetails = this.configuration;
            configurationDetails.saveActivationToken(SmartChatEngine.getInstance().getContext(), configurationDetails);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("validity") && this.tokenCharacteristic) {
            // The value must be decimal text that fits a long, because there is no empty check
            // before Long.parseLong.
            this.configuration.tokenValidity = Long.parseLong(attributes.getValue("value"));
            // Records the name validity, the same name the version validity branch records, so
            // parsedParams cannot tell the two apart.
            parsedParams.add("validity");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.tokenValidity : " + attributes.getValue("value"));
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("AppID")) {
            // A plain copy: the attribute text is stored as given, and is null if the value
            // attribute is missing. Most string branches below work the same way.
            this.configuration.elloCallingServiceFlag = attributes.getValue("value");
            parsedParams.add("AppID");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.appId : " + this.configuration.elloCallingServiceFlag);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("Name")) {
            this.configuration.sipServiceId = attributes.getValue("value");
            parsedParams.add("Name");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.name : " + this.configuration.sipServiceId);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("AppRef")) {
            this.configuration.sipRegistrarUri = attributes.getValue("value");
            parsedParams.add("AppRef");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.appRef : " + this.configuration.sipRegistrarUri);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("Private_User_Identity")) {
            this.configuration.privateUserIdentity = attributes.getValue("value");
            parsedParams.add("Private_User_Identity");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.impi : " + this.configuration.privateUserIdentity);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("Public_User_Identity")) {
            this.configuration.publicUserIdentity = attributes.getValue("value");
            parsedParams.add("Public_User_Identity");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.impu : " + this.configuration.publicUserIdentity);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("Home_network_domain_name")) {
            this.configuration.localNetworkInfo = attributes.getValue("value");
            parsedParams.add("Home_network_domain_name");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.domain : " + this.configuration.localNetworkInfo);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("Address")) {
            this.configuration.pcscfAddress = attributes.getValue("value");
            parsedParams.add("Address");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.pcscfAddress : " + this.configuration.pcscfAddress);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("AddressType")) {
            // The address type is kept as text; nothing here checks it against the pcscfAddress
            // stored by the Address branch.
            this.configuration.pcscfAddressType = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.pcscfAddressType : " + this.configuration.pcscfAddressType);
            parsedParams.add("AddressType");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("AuthType")) {
            this.configuration.authType = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.authType : " + this.configuration.authType);
            parsedParams.add("AuthType");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("Realm")) {
            this.configuration.realm = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.realm : " + this.configuration.realm);
            parsedParams.add("Realm");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("UserName")) {
            this.configuration.userName = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.userName : " + this.configuration.userName);
            parsedParams.add("UserName");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("UserPwd")) {
            this.configuration.userPassword = attributes.getValue("value");
            // Only the hash code of the password goes to the log.
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.userPwd : " + this.configuration.userPassword.hashCode());
            parsedParams.add("UserPwd");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("PCSCFPort")) {
            // Ports are kept as strings in this branch and in the TLSPort branch, so no number
            // check is made while parsing.
            this.configuration.pcscfPort = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.pcscfport : " + this.configuration.pcscfPort);
            parsedParams.add("PCSCFPort");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("TLSPort")) {
            this.configuration.tlsPort = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.tlsPort : " + this.configuration.tlsPort);
            parsedParams.add("TLSPort");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("conf-fcty-uri")) {
            // The conf-fcty-uri value goes to confFactUri. The later Conference_Factory_URI parm
            // fills a separate field, wifiConferenceFactUri.
            this.configuration.confFactUri = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.confFacUri : " + this.configuration.confFactUri);
            parsedParams.add("conf-fcty-uri");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("wifiSignalling")) {
            String value = attributes.getValue("value");
            // Keeps the text from index 4 onward, so a seven-character value keeps only its last
            // three characters. The value must be at least four characters long for substring(4).
            this.configuration.sipTransport = value.substring(4);
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiSignalling : " + this.configuration.sipTransport);
            parsedParams.add("wifiSignalling");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("wifiRTMedia")) {
            // The wifiRTMedia text is stored in srtpMode unchanged.
            this.configuration.srtpMode = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiRTMedia : " + this.configuration.srtpMode);
            parsedParams.add("wifiRTMedia");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("SecondaryIMSI")) {
            this.configuration.secondaryImsi = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.secondaryImsi : " + this.configuration.secondaryImsi);
            parsedParams.add("SecondaryIMSI");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("ChatAuth")) {
            String value = attributes.getValue("value");
            // Only 1 and 0 change chatAuth. Any other text, such as true, leaves the field at the
            // value the new object started with, yet ChatAuth is still added to parsedParams.
            if (value.equalsIgnoreCase("1")) {
                this.configuration.chatAuth = true;
            } else if (value.equalsIgnoreCase("0")) {
                this.configuration.chatAuth = false;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isChatServiceEnb : " + this.configuration.chatAuth);
            parsedParams.add("ChatAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("GroupChatAuth")) {
            String value = attributes.getValue("value");
            // Same rule as ChatAuth: 1 sets true, 0 sets false, and other text leaves
            // groupChatAuth unchanged.
            if (value.equalsIgnoreCase("1")) {
                this.configuration.groupChatAuth = true;
            } else if (value.equalsIgnoreCase("0")) {
                this.configuration.groupChatAuth = false;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isGroupChatServiceEnb : " + this.configuration.groupChatAuth);
            parsedParams.add("GroupChatAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("rcsIPVoiceCallAuth")) {
            // Unlike ChatAuth, this authorisation value is kept as text and not converted to a
            // boolean.
            this.configuration.elloCallingService = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.elloCallingService : " + this.configuration.elloCallingService);
            parsedParams.add("rcsIPVoiceCallAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("VoiceCallAuth")) {
            this.configuration.wifiCallingService = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiCallingService : " + this.configuration.wifiCallingService);
            parsedParams.add("VoiceCallAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("discoveryServer")) {
            this.configuration.discoveryUrl = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.discoverserver : " + this.configuration.discoveryUrl);
            parsedParams.add("discoveryServer");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("discoveryPwd")) {
            // The discovery password is stored without any log line.
            this.configuration.discoveryPassword = attributes.getValue("value");
            parsedParams.add("discoveryPwd");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("NetworkName")) {
            // This and most later branches compare the name ignoring case, so networkname and
            // NETWORKNAME both land here. The name recorded in parsedParams is the fixed spelling,
            // not the document's spelling.
            this.configuration.networkName = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.networkName : " + this.configuration.networkName);
            parsedParams.add("NetworkName");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SMS_Over_IP_Networks_Indication")) {
            String value = attributes.getValue("value");
            // Uses the ChatAuth rule: only 1 or 0 change smsOverIp.
            if (value.equalsIgnoreCase("1")) {
                this.configuration.smsOverIp = true;
            } else if (value.equalsIgnoreCase("0")) {
                this.configuration.smsOverIp = false;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isWifiSMS : " + this.configuration.smsOverIp);
            parsedParams.add("SMS_Over_IP_Networks_Indication");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("DiscoveryAuth")) {
            String value = attributes.getValue("value");
            // Also the ChatAuth rule: only 1 or 0 change serviceDiscoveryPrefs.
            if (value.equalsIgnoreCase("1")) {
                this.configuration.serviceDiscoveryPrefs = true;
            } else if (value.equalsIgnoreCase("0")) {
                this.configuration.serviceDiscoveryPrefs = false;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isDiscovery : " + this.configuration.serviceDiscoveryPrefs);
            parsedParams.add("DiscoveryAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SM-SC_Uri")) {
            this.configuration.smsScUri = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mSMS_service_centre_uri : " + this.configuration.smsScUri);
            parsedParams.add("SM-SC_Uri");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("Timer_TR1M") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // The isEmpty check is part of the branch test. If Timer_TR1M has an empty value, the
            // test fails, the chain goes on through the later names, none match, and the parm is
            // skipped without being recorded.
            this.configuration.rpAckTimer = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mRP_Ack_timer : " + this.configuration.rpAckTimer);
            parsedParams.add("Timer_TR1M");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("roveInWiFiRSSI") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // Integer.parseInt accepts a leading minus, so a value such as -75 is stored as -75.
            // The same empty-value guard as Timer_TR1M applies.
            this.configuration.roveInWifiRssi = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mroveInWiFiRSSI : " + this.configuration.roveInWifiRssi);
            parsedParams.add("roveInWiFiRSSI");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MaxUsers") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // The value is guarded against emptiness and then stored as an int, with no range
            // check.
            this.configuration.maxUsers = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mMaxUsers : " + this.configuration.maxUsers);
            parsedParams.add("MaxUsers");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("roveOutWiFiRSSI") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            this.configuration.roveOutWifiRssi = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mroveOutWiFiRSSI : " + this.configuration.roveOutWifiRssi);
            parsedParams.add("roveOutWiFiRSSI");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("roveInCellularRSSI") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            this.configuration.roveInCellularRssi = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mroveInCellularRSSI : " + this.configuration.roveInCellularRssi);
            parsedParams.add("roveInCellularRSSI");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("DefaultCellIdentity")) {
            this.configuration.networkCellId = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mDefaultCellId : " + this.configuration.networkCellId);
            parsedParams.add("DefaultCellIdentity");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("AccessType")) {
            this.configuration.accessType = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mAccesstype : " + this.configuration.accessType);
            parsedParams.add("AccessType");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("PullbackAuth")) {
            // Only 1, compared ignoring case, gives true; 0, an empty string or any other text
            // gives false. Unlike ChatAuth, this branch always overwrites the field.
            this.configuration.pullbackAuth = attributes.getValue("value").toString().equalsIgnoreCase("1");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isPullBackService " + this.configuration.pullbackAuth);
            parsedParams.add("PullbackAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("roveInTimer")) {
            // This branch has no empty check, so the value must be a valid int for the parse to go
            // on.
            this.configuration.networkHysteresisTimer = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mHysteresisTimer : " + this.configuration.networkHysteresisTimer);
            parsedParams.add("roveInTimer");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("LocationInfoAuth")) {
            this.configuration.locationInfoAuth = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.locationInfo : " + this.configuration.locationInfoAuth);
            parsedParams.add("LocationInfoAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("expiry")) {
            // The expiry value is kept as text; no date parsing happens here.
            this.configuration.activationExpiry = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.deadlineDate : " + this.configuration.activationExpiry);
            parsedParams.add("expiry");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("Timer_CW") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // Guarded against an empty value like Timer_TR1M, then parsed as an int.
            this.configuration.callWaitingTimer = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mCallWaitingTime : " + this.configuration.callWaitingTimer);
            parsedParams.add("Timer_CW");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MMSC_URL")) {
            this.configuration.mmscUrl = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmscURL : " + this.configuration.mmscUrl);
            parsedParams.add("MMSC_URL");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MMS_PROXY")) {
            this.configuration.mmsProxy = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmsProxy : " + this.configuration.mmsProxy);
            parsedParams.add("MMS_PROXY");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MMS_Port") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // MMS_Port has the empty-value guard; the MMS_MaxSize branch below does not.
            this.configuration.mmsPort = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmsPort : " + this.configuration.mmsPort);
            parsedParams.add("MMS_Port");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MMS_MaxSize")) {
            // With no empty check here, the size must be valid int text.
            this.configuration.mmsMaxFileSize = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmsMaxFileSize : " + this.configuration.mmsMaxFileSize);
            parsedParams.add("MMS_MaxSize");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("Conference_Factory_URI")) {
            // This parm fills wifiConferenceFactUri, not the confFactUri set by conf-fcty-uri. Its
            // name is compared ignoring case, while conf-fcty-uri must match exactly.
            this.configuration.wifiConferenceFactUri = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.conferenceFactoryUri : " + this.configuration.wifiConferenceFactUri);
            parsedParams.add("Conference_Factory_URI");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("HandoutToCS")) {
            String value = attributes.getValue("value");
            // automatic and manual are compared ignoring case. Any other present value, including
            // an empty one, maps to CallController.HANDOUT_UNKNOWN, so this branch always writes
            // handoutStatus.
            if (value.equalsIgnoreCase("automatic")) {
                this.configuration.handoutStatus = CallController.HANDOUT_AUTOMATIC;
            } else if (value.equalsIgnoreCase("manual")) {
                this.configuration.handoutStatus = CallController.HANDOUT_MANUAL;
            } else {
                this.configuration.handoutStatus = CallController.HANDOUT_UNKNOWN;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.hoStatus : " + this.configuration.handoutStatus);
            parsedParams.add("HandoutToCS");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("HandoutToCSRoamingAuth") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // The parsed int is stored as is, without a range check. An empty value fails the
            // branch test, as with the other guarded parms.
            int parseInt = Integer.parseInt(attributes.getValue("value"));
            this.configuration.handoutRoamingAuth = parseInt;
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.HandoutToCSRoamingAuth : " + this.configuration.handoutRoamingAuth);
            parsedParams.add("HandoutToCSRoamingAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("HandoutToCSWiFiRSSI") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            this.configuration.handoutWifiRssi = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.hoToWifiRssi : " + this.configuration.handoutWifiRssi);
            parsedParams.add("HandoutToCSWiFiRSSI");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("HandoutToCSDlJitter")) {
            // Float.parseFloat accepts text such as 12.5, so this threshold can be fractional,
            // unlike the integer thresholds around it.
            this.configuration.handoutJitterThreshold = Float.parseFloat(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mHandoverJitterThreshold : " + this.configuration.handoutJitterThreshold);
            parsedParams.add("HandoutToCSDlJitter");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("HandoutToCSDlPktLoss") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            this.configuration.handoutPacketLossThreshold = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mHandoverPacketLossThreshold : " + this.configuration.handoutPacketLossThreshold);
            parsedParams.add("HandoutToCSDlPktLoss");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equals("SMS_SegmentSize") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // SMS_SegmentSize is one of the few later names compared exactly, so a different
            // letter case falls through and is skipped.
            this.configuration.smsSegmentSize = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.smsSegmentSize : " + this.configuration.smsSegmentSize);
            parsedParams.add("SMS_SegmentSize");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("CellIdValidity")) {
            // CellIdValidity has no empty check before Integer.parseInt.
            this.configuration.paniValidityTimer = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mPaniValidityTime : " + this.configuration.paniValidityTimer);
            parsedParams.add("CellIdValidity");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("Maximum Group MMS Recipients") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // The expected name contains spaces and is compared ignoring case; empty values are
            // skipped by the guard.
            this.configuration.maxGroupRecipients = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mMaxGroupRecipients : " + this.configuration.maxGroupRecipients);
            parsedParams.add("Maximum Group MMS Recipients");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("roveOutSmsAddress")) {
            this.configuration.smsRoveOutAddress = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.roveOutSMSAddress : " + this.configuration.smsRoveOutAddress);
            parsedParams.add("roveOutSmsAddress");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MMICommandRouting")) {
            // Keywords are compared ignoring case, and any text other than routeOverCellular or
            // routeOverIP maps to defaultRoute, so this branch always writes mmiRouting.
            String value = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmiRouteValue " + value);
            // MMI routing also applies to USSD and supplementary services unless those were given explicitly
            if (value.equalsIgnoreCase("routeOverCellular")) {
                // Example: USSDCommandRouting=routeOverIP before
                // MMICommandRouting=routeOverCellular ends with mmiRouting 1, ussdRouting 2
                // (ussdRouteSet was already true) and suppServRouting 1. If the USSD parm comes
                // after the MMI parm instead, its own branch overwrites ussdRouting with 2, so an
                // explicit route wins in either order.
                ConfigurationDetails details = this.configuration;
                int route = cellularRoute;
                details.mmiRouting = route;
                if (!this.ussdRouteSet) {
                    details.ussdRouting = route;
                }
                if (!this.suppServRouteSet) {
                    this.configuration.suppServRouting = cellularRoute;
                }
            } else if (value.equalsIgnoreCase("routeOverIP")) {
                // Mirrors the cellular case with route code 2.
                ConfigurationDetails details = this.configuration;
                int route = ipRoute;
                details.mmiRouting = route;
                if (!this.ussdRouteSet) {
                    details.ussdRouting = route;
                }
                if (!this.suppServRouteSet) {
                    this.configuration.suppServRouting = ipRoute;
                }
            } else {
                // Unrecognised text sets code 0 for MMI and for each route not given explicitly.
                ConfigurationDetails details = this.configuration;
                int route = defaultRoute;
                details.mmiRouting = route;
                if (!this.ussdRouteSet) {
                    details.ussdRouting = route;
                }
                if (!this.suppServRouteSet) {
                    this.configuration.suppServRouting = defaultRoute;
                }
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmiCmdRouting : " + this.configuration.mmiRouting);
            // All three routing names are recorded even when USSD or supplementary routing was
            // given explicitly, so those names can appear twice in parsedParams.
            parsedParams.add("MMICommandRouting");
            parsedParams.add("SuppServCommandRouting");
            parsedParams.add("USSDCommandRouting");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("USSDCommandRouting")) {
            String value = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.ussdCmdRouting " + value);
            // The flag is set before the value is checked, so even an unrecognised value, which
            // maps to defaultRoute, stops a later MMI parm from changing ussdRouting.
            this.ussdRouteSet = true;
            if (value.equalsIgnoreCase("routeOverCellular")) {
                this.configuration.ussdRouting = cellularRoute;
            } else if (value.equalsIgnoreCase("routeOverIP")) {
                this.configuration.ussdRouting = ipRoute;
            } else {
                this.configuration.ussdRouting = defaultRoute;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.ussdCmdRouting : " + this.configuration.ussdRouting);
            parsedParams.add("USSDCommandRouting");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SuppServCommandRouting")) {
            String value = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.suppservCmdRouting " + value);
            // As with USSD, the flag is set first, so any SuppServCommandRouting value, recognised
            // or not, stops a later MMI parm from changing suppServRouting.
            this.suppServRouteSet = true;
            if (value.equalsIgnoreCase("routeOverCellular")) {
                this.configuration.suppServRouting = cellularRoute;
            } else if (value.equalsIgnoreCase("routeOverIP")) {
                this.configuration.suppServRouting = ipRoute;
            } else {
                this.configuration.suppServRouting = defaultRoute;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.suppservCmdRouting : " + this.configuration.suppServRouting);
            parsedParams.add("SuppServCommandRouting");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("CSFallbackAuth")) {
            // Same rule as PullbackAuth: true only for 1, false for anything else.
            this.configuration.csFallback = attributes.getValue("value").toString().equalsIgnoreCase("1");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isCS_FallBack " + this.configuration.csFallback);
            parsedParams.add("CSFallbackAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("VoicemailNumber")) {
            this.configuration.voicemailNumber = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.voiceMailNumber " + this.configuration.voicemailNumber);
            parsedParams.add("VoicemailNumber");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("MMICommandRoveOutTime")) {
            this.configuration.mmiRoveOutTime = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mMmiCmdRoveOutTime : " + this.configuration.mmiRoveOutTime);
            parsedParams.add("MMICommandRoveOutTime");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SBCCert_URL")) {
            // Despite the URL in the parm name, the value is only stored as text in
            // sbcCertificateName; nothing is fetched here.
            this.configuration.sbcCertificateName = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.SBCCert_url : " + this.configuration.sbcCertificateName);
            parsedParams.add("SBCCert_URL");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SeGWCert_URL")) {
            this.configuration.segwCertificateName = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.SeGWCert_url : " + this.configuration.segwCertificateName);
            parsedParams.add("SeGWCert_URL");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SeGW_Address")) {
            // The security gateway address goes to ipsecFqdn as given.
            this.configuration.ipsecFqdn = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mSeGWFQDN : " + this.configuration.ipsecFqdn);
            parsedParams.add("SeGW_Address");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("EAPMethod")) {
            this.configuration.eapMethod = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.eapMethod : " + this.configuration.eapMethod);
            parsedParams.add("EAPMethod");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("EAPPwd")) {
            // As with UserPwd, only the hash code of the EAP password is logged.
            this.configuration.eapPassword = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.eapPswd : " + this.configuration.eapPassword.hashCode());
            parsedParams.add("EAPPwd");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("IKEEncryptionAlgorithm")) {
            this.configuration.ikeEncryptionAlgorithm = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.ikeEncryptionAlgo : " + this.configuration.ikeEncryptionAlgorithm);
            parsedParams.add("IKEEncryptionAlgorithm");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("IKEPseudorandomFunction")) {
            this.configuration.ikePrfAlgorithm = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.pseudoRandomFunction : " + this.configuration.ikePrfAlgorithm);
            parsedParams.add("IKEPseudorandomFunction");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("IKEDiffieHellmanGroup") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // Guarded against an empty value, then stored as an int with no check against any list
            // of groups.
            this.configuration.ikeDiffieHellmanGroup = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.ikeDiffieHellmanGroup  : " + this.configuration.ikeDiffieHellmanGroup);
            parsedParams.add("IKEDiffieHellmanGroup");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("ESPEncryptionAlgorithm")) {
            this.configuration.espEncryptionAlgorithm = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.espEncryption : " + this.configuration.espEncryptionAlgorithm);
            parsedParams.add("ESPEncryptionAlgorithm");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("ESPIntegrityAlgorithm")) {
            this.configuration.espIntegrityAlgorithm = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.espIntegrity : " + this.configuration.espIntegrityAlgorithm);
            parsedParams.add("ESPIntegrityAlgorithm");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SIPSignallingDSCP") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            this.configuration.sipSignallingDscp = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails..mSIPSignalingDSCP : " + this.configuration.sipSignallingDscp);
            parsedParams.add("SIPSignallingDSCP");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("RTMediaDSCP") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            this.configuration.rtpMediaDscp = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.rtmediaDSCP : " + this.configuration.rtpMediaDscp);
            parsedParams.add("RTMediaDSCP");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("IKEIntegrityAlgorithm")) {
            this.configuration.ikeIntegrityAlgorithm = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIKEIntegrityAlgorithm  : " + this.configuration.ikeIntegrityAlgorithm);
            parsedParams.add("IKEIntegrityAlgorithm");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("DSCPMarking") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // An empty value has already failed the branch test. After that, only 0 and 1 change
            // dscpMarking; other text leaves it unchanged but is still recorded.
            String value = attributes.getValue("value");
            if (value.equalsIgnoreCase("0")) {
                this.configuration.dscpMarking = false;
            } else if (value.equalsIgnoreCase("1")) {
                this.configuration.dscpMarking = true;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails..mDSCP_Marking : " + this.configuration.dscpMarking);
            parsedParams.add("DSCPMarking");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("AudioMode") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // Kept as text, but an empty value fails the branch test and leaves audioMode
            // untouched.
            this.configuration.audioMode = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mAudioMode : " + this.configuration.audioMode);
            parsedParams.add("AudioMode");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("HandsetUplinkAudioGain") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // Integer.parseInt accepts signed text, so a negative gain such as -3 is stored as -3.
            this.configuration.ulAudioGain = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails..mAudioGain : " + this.configuration.ulAudioGain);
            parsedParams.add("HandsetUplinkAudioGain");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("ESPKeyLifetime")) {
            // This branch and the IKEKeyLifetime and DPDIdleTimer branches after it have no empty
            // check, so each value must be valid int text.
            this.configuration.espLifetime = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mESPLife : " + this.configuration.espLifetime);
            parsedParams.add("ESPKeyLifetime");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("IKEKeyLifetime")) {
            this.configuration.ikeLifetime = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIKELife : " + this.configuration.ikeLifetime);
            parsedParams.add("IKEKeyLifetime");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("DPDIdleTimer")) {
            this.configuration.idleDpdTimer = Integer.parseInt(attributes.getValue("value"));
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mDPD : " + this.configuration.idleDpdTimer);
            parsedParams.add("DPDIdleTimer");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("EAPIdentity")) {
            // The EAP identity is stored as ipsecIdi; the next branch stores the AccessPointName
            // value as ipsecIdr.
            this.configuration.ipsecIdi = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIDi : " + this.configuration.ipsecIdi);
            parsedParams.add("EAPIdentity");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("AccessPointName")) {
            this.configuration.ipsecIdr = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIDr : " + this.configuration.ipsecIdr);
            parsedParams.add("AccessPointName");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMSAuth") && !StringUtils.isEmpty(attributes.getValue("value"))) {
            // Compares the parsed number, not the text, so 00 counts as off and 2 counts as on;
            // the value must be valid int text.
            if (Integer.parseInt(attributes.getValue("value")) == 0) {
                this.configuration.wifiMmsAuth = false;
            } else {
                this.configuration.wifiMmsAuth = true;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.isMMSWifi : " + this.configuration.wifiMmsAuth);
            parsedParams.add("WiFiMMSAuth");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMSC_URL")) {
            this.configuration.wifiMmsUrl = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSURL : " + this.configuration.wifiMmsUrl);
            parsedParams.add("WiFiMMSC_URL");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMS_Proxy")) {
            this.configuration.wifiMmsProxy = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSProxy : " + this.configuration.wifiMmsProxy);
            parsedParams.add("WiFiMMS_Proxy");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMS_TransportProto")) {
            this.configuration.wifiMmsProto = attributes.getValue("value");
            parsedParams.add("WiFiMMS_TransportProto");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSProto : " + this.configuration.wifiMmsProto);
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMS_Port")) {
            String value = attributes.getValue("value");
            // An absent or empty port is stored as -1 instead of being parsed, so an empty value
            // gives -1 while 8080 gives 8080.
            if (value != null && !value.isEmpty()) {
                this.configuration.wifiMmsPort = Integer.parseInt(attributes.getValue("value"));
            } else {
                this.configuration.wifiMmsPort = -1;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSPort : " + this.configuration.wifiMmsPort);
            parsedParams.add("WiFiMMS_Port");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMS_UserName")) {
            this.configuration.wifiMmsUsername = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSUserName : " + this.configuration.wifiMmsUsername);
            parsedParams.add("WiFiMMS_UserName");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("WiFiMMS_Pwd")) {
            this.configuration.wifiMmsPassword = attributes.getValue("value");
            // Logs the password's hash code, or null when it is absent.
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSPwd : " + (this.configuration.wifiMmsPassword != null ? this.configuration.wifiMmsPassword.hashCode() : null));
            parsedParams.add("WiFiMMS_Pwd");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SMS_Over_Data_Networks_Indication")) {
            // Only 0 turns this off; 1, 2 or any other text turns it on. PullbackAuth is the
            // reverse, true only for 1.
            if (attributes.getValue("value").equalsIgnoreCase("0")) {
                this.configuration.smsOverDataNetworks = false;
            } else {
                this.configuration.smsOverDataNetworks = true;
            }
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.mSMSoDC : " + this.configuration.smsOverDataNetworks);
            parsedParams.add("SMS_Over_Data_Networks_Indication");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SessionTransferIdentifier")) {
            this.configuration.sessionTransferId = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.STI : " + this.configuration.sessionTransferId);
            parsedParams.add("SessionTransferIdentifier");
        } else if (str2.equals("characteristic") && attributes.getValue("type") != null && attributes.getValue("type").equalsIgnoreCase("NativeClientDetection")) {
            // A NativeClientDetection characteristic empties both PGW address lists, so the PGW
            // address parms that follow rebuild them from this document. A second such
            // characteristic drops addresses gathered before it. Nothing is recorded in
            // parsedParams for the characteristic.
            this.configuration.pgwIpv4Ranges.clear();
            this.configuration.pgwIpv6Ranges.clear();
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("NetworkAssistedDetection")) {
            // True unless the value is 0; the next two detection flags use the same rule.
            this.configuration.networkAssistedDetection = !attributes.getValue("value").equalsIgnoreCase("0");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.NETWORK_ASSISTED_DETECTION : " + this.configuration.networkAssistedDetection);
            parsedParams.add("NetworkAssistedDetection");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("NativeIMSClientDetection")) {
            this.configuration.nativeImsClientDetection = !attributes.getValue("value").equalsIgnoreCase("0");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.NATIVE_IMS_CLIENT_DETECTION : " + this.configuration.nativeImsClientDetection);
            parsedParams.add("NativeIMSClientDetection");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SIP403BasedDetection")) {
            this.configuration.sip403Detection = !attributes.getValue("value").equalsIgnoreCase("0");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.SIP_403_BASED_DETECTION : " + this.configuration.sip403Detection);
            parsedParams.add("SIP403BasedDetection");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("SIP403DetectionPhrase")) {
            this.configuration.sip403DetectionPhrase = attributes.getValue("value");
            Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.SIP_403_DETECTION_PHRASE : " + this.configuration.sip403DetectionPhrase);
            parsedParams.add("SIP403DetectionPhrase");
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("PGW_IPv4Address")) {
            String value = attributes.getValue("value");
            // Each PGW_IPv4Address parm adds one entry, so repeated parms build a list in document
            // order. A missing value attribute is skipped and its name is not recorded.
            if (value != null) {
                this.configuration.pgwIpv4Ranges.add(value);
                Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.PGW_IPV4_ADDRESS : " + value);
                parsedParams.add("PGW_IPv4Address");
            }
        } else if (str2.equals("parm") && attributes.getValue("name") != null && attributes.getValue("name").equalsIgnoreCase("PGW_IPv6Address")) {
            String value = attributes.getValue("value");
            // Same as the IPv4 branch, filling pgwIpv6Ranges.
            if (value != null) {
                this.configuration.pgwIpv6Ranges.add(value);
                Logger2.log("SmartChat:ConfigurationXmlHandler", "configurationDetails.PGW_IPV6_ADDRESS : " + value);
                parsedParams.add("PGW_IPv6Address");
            }
        }
    }
}
