package com.selnevan.ello.ngn.services.sip;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.NotifyDialogState;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.ProviderUris;
import java.util.ArrayList;
import java.util.Iterator;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

public class SipService implements AccountInfo, tinyWRAPConstants {

    private static final String TAG_SIP_SERVICE = "SmartChat:NgnSipService";

    public static boolean registered;

    private final AlarmHandler handler = new AlarmHandler(this);
    private final Preferences configStore = SmartChatEngine.getInstance().getPreferences();

    /**
     * Broadcasts a subscription event.
     *
     * @param event Subscription event
     */
    private void broadcastSubscriptionEvent(NgnSubscriptionEventArgs event) {
        final Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
        intent.putExtra(NgnSubscriptionEventArgs.EXTRA_ARGS, event);
        AppContext.getContext().
                sendBroadcast(intent);
    }

    /**
     * @param sipMessage    the sip message
     * @param isInviteCall  true if it is invite call
     * @param isIimsEnabled true to return the P-Asserted-Identity value as it is
     * @return referred-by, P-Asserted-Identity or From header string. Returns null
     * for an invite call whose P-Asserted-Identity contains rcse-standfw.
     */
    public static String extractCallerUri(SipMessage sipMessage, boolean isInviteCall, boolean isIimsEnabled) {
        String uri = null;

        if (sipMessage != null) {
            uri = sipMessage.getSipHeaderValue("referred-by");
            Logger2.info(TAG_SIP_SERVICE, " referred-by " + uri);
            if (uri != null) {
                uri = uri.substring(1, uri.length() - 1); //removing <> from referred-by
                Logger2.info(TAG_SIP_SERVICE, " referred-by after <> " + uri);
                if (uri.contains(";")) {
                    uri = uri.substring(0, uri.indexOf(";")); //removing all params from referred-by
                }
                Logger2.info(TAG_SIP_SERVICE, " referred-by after ; " + uri);
            } else {
                //Get the value from Header "P-Asserted-Identity"
                uri = sipMessage.getSipHeaderValue("P-Asserted-Identity");
                Logger2.info(TAG_SIP_SERVICE,
                        " P-Asserted-Identity " + uri);
                if (isIimsEnabled) {
                    return uri;
                }
                if (isInviteCall) {
                    if (uri != null && uri.contains("rcse-standfw")) {
                        return null;
                    }
                } else {
                    if (uri == null || uri != null && uri.contains("rcse-standfw")) {
                        uri = sipMessage.getSipHeaderValue("f");
                        Logger2.info(TAG_SIP_SERVICE, " From " + uri);
                    }
                }
            }
        }
        return uri;
    }

    public static void updateRegistrationExpiry(String sipUri, long expirySec) {
        Logger2.debug(TAG_SIP_SERVICE, "updateRegistredCurrentUriToSCDB : uri : " + sipUri);
        ContentValues LcontentValues = new ContentValues();
        LcontentValues.put("expiry_time", Long.valueOf(expirySec));
        int count = AppContext.getContext().getContentResolver().
                update(ProviderUris.ProtocolStack.CONTENT_URI, LcontentValues,
                        "sip_uri = ?",
                        new String[]{sipUri});

        Logger2.debug(TAG_SIP_SERVICE, "Updated into  DB is:" + count);
    }

    /**
     * Parses a conference-info notification and reports the members that have left the conference.
     */
    public static void parseConferenceXml(String notifyXml, int instance_id, int clir) {
        int end, start;
        int index = 0, temp_index0 = 0, temp_index1 = 0, temp_index2 = 0;
        String tempstring = null, tempstring2 = null;
        String uri = null;
        String status = null;
        int user_count = 0;
        ArrayList<String> connectedNumberFromXml = new ArrayList<String>();
        ArrayList<String> uriList = new ArrayList<String>();
        ArrayList<String> statusList = new ArrayList<String>();
        Logger2.info(TAG_SIP_SERVICE, "parseConferenceXml ");


        /* Get the number of user available in the conference XML
         *
         */
        start = notifyXml.indexOf("<user-count>");
        end = notifyXml.indexOf("</user-count>");

        if (start < 0 || end <= 1 || end < start + 12) {
            Logger2.warn(TAG_SIP_SERVICE, "no user count ");
            return;
        } else {
            uri = notifyXml.substring(start + 12, end);
            if (StringUtils.isNullOrEmpty(uri))
                return;

            try {
                user_count = Integer.parseInt(uri);
            } catch (NumberFormatException e) {
                Logger2.warn(TAG_SIP_SERVICE, "invalid user count ");
                return;
            }
            Logger2.info(TAG_SIP_SERVICE, "conf numConfUsers = " + user_count + "connected_ConfMember.size() = " + NgnAVSession.conferenceMemberRegistry.getMemberCount());
            if (user_count == NgnAVSession.conferenceMemberRegistry.getMemberCount()) {
                Logger2.info(TAG_SIP_SERVICE, "conf userCount is not changed  ");
            }
        }

        do {
            temp_index0 = notifyXml.indexOf("user entity", index);
            if (temp_index0 == -1) {
                break;
            }

            index = notifyXml.indexOf(">", temp_index0);
            if (index == -1) {
                Logger2.info(TAG_SIP_SERVICE, "user entity tag not closed ");
                break;
            }
            tempstring = notifyXml.substring(temp_index0, index);
            temp_index1 = tempstring.lastIndexOf("\"");
            if (temp_index1 < 1) {
                Logger2.info(TAG_SIP_SERVICE, "quote not found in user entity tag ");
                temp_index1 = tempstring.lastIndexOf(" state") - 1;
                if (temp_index1 < 1) {
                    Logger2.info(TAG_SIP_SERVICE, "state not found in xml ");
                    break;
                }
            }
            if (tempstring.indexOf("=") + 2 > temp_index1) {
                Logger2.info(TAG_SIP_SERVICE, "entity not found in user entity tag ");
                break;
            }
            uri = tempstring.substring(tempstring.indexOf("=") + 2, temp_index1);

            temp_index1 = notifyXml.indexOf("<status>", temp_index0);
            if (temp_index1 == -1) {
                Logger2.info(TAG_SIP_SERVICE, "status not found in xml ");
                break;
            }
            temp_index1 = notifyXml.indexOf(">", temp_index1);
            tempstring2 = notifyXml.substring(temp_index1);

            Logger2.info(TAG_SIP_SERVICE, "sub string: " + tempstring2);

            if (StringUtils.isNullOrEmpty(tempstring2)) {
                Logger2.info(TAG_SIP_SERVICE, "status not found in xml ");
                break;
            }

            temp_index2 = tempstring2.lastIndexOf("\"");

            if (temp_index2 < 1)
                temp_index2 = tempstring2.indexOf("<");

            Logger2.info(TAG_SIP_SERVICE, "index value for status: " + temp_index2);
            if (tempstring2.indexOf("<") < 1) {
                Logger2.info(TAG_SIP_SERVICE, "status not found in xml ");
                break;
            }
            status = tempstring2.substring(1, tempstring2.indexOf("<"));

            uriList.add(uri);
            statusList.add(status);
            Logger2.debug(TAG_SIP_SERVICE, "URI ==>" + uri);
            Logger2.debug(TAG_SIP_SERVICE, "status ==>" + status);
        } while (true);

        String selfNum = GeolocationUtils.getNumberFromUri(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IMPU));
        Logger2.debug(TAG_SIP_SERVICE, "selfNum: " + selfNum);
        String temp_status = null, temp_Uri = null;

        //get all connected    number separately
        for (int i = 0; i < statusList.size(); i++) {
            temp_status = statusList.get(i);
            Logger2.debug(TAG_SIP_SERVICE, "temp_status: " + temp_status);
            if (temp_status.equalsIgnoreCase("connected") || (temp_status.equalsIgnoreCase("on-hold"))) {
                temp_Uri = uriList.get(i);
                Logger2.debug(TAG_SIP_SERVICE, "temp_status URI: " + uriList.get(i) + " temp_Uri: " + temp_Uri);
                temp_Uri = GeolocationUtils.getNumberFromUri(temp_Uri);
                Logger2.debug(TAG_SIP_SERVICE, "numberFromXml: " + temp_Uri);
                connectedNumberFromXml.add(temp_Uri);
                NgnAVSession.connectedConfMembers.add(temp_Uri);
                Logger2.debug(TAG_SIP_SERVICE, "isSelfNumberInConfXml: " + (temp_Uri.equals(selfNum)));
            }
        }
        Logger2.debug(TAG_SIP_SERVICE, "NgnAVSession.connected_ConfMember.size(): " + NgnAVSession.connectedConfMembers.size() + " connectedNumberFromXml.size(): " + connectedNumberFromXml.size());

        //A saved member that is missing from the XML has left the conference.
        if (user_count != NgnAVSession.conferenceMemberRegistry.getMemberCount()) {
            Logger2.debug(TAG_SIP_SERVICE, "Some party left the conference.Validate from saved NgnAVSession.connected_ConfMember");
            synchronized (NgnAVSession.connectedConfMembers) {
                Iterator<String> iter = NgnAVSession.connectedConfMembers.iterator();
                while (iter.hasNext()) {
                    String sConfNumber = iter.next();
                    Logger2.debug(TAG_SIP_SERVICE, "savedConfNumber: " + sConfNumber);
                    boolean isNumberExist = isNumberExists(sConfNumber, connectedNumberFromXml);
                    Logger2.debug(TAG_SIP_SERVICE, "isNumberExist: " + isNumberExist);
                    if (isNumberExist == false) {
                        Logger2.debug(TAG_SIP_SERVICE, "Number does not exist." + sConfNumber + " left the conference");
                        iter.remove();
                        onConferenceMemberRemoved(sConfNumber,
                                NgnAVSession.connectedConfMembers.size(), instance_id, clir);
                    }
                }
            }
        } else {
            Logger2.debug(TAG_SIP_SERVICE, "No party left the conference.No Action required ");
        }

    }

    /**
     * This method shows the Toast for Conferencee Participant Details
     */
    private static void showConferenceToast(final String number, final boolean isJoinConf) {
        Logger2.debug(TAG_SIP_SERVICE, "showToastForConferenceParticipant: number: " + number + " isJoinConf: " + isJoinConf);

        if (Logger2.getLogLevel() < Logger2.LEVEL_DETAILED) {
            Logger2.info(TAG_SIP_SERVICE, "showToastForConferenceParticipant return");
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isJoinConf) {
                            Toast.makeText(AppContext.getContext(), number + " has joined the conference", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppContext.getContext(), number + " has exited the conference", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private static boolean isNumberExists(String number, ArrayList<String> list) {
        Logger2.debug(TAG_SIP_SERVICE, "isNumberExists>> savedNumber: " + number);
        if (list != null && list.size() > 0) {
            String xmlNumber = null;
            for (int i = 0; i < list.size(); i++) {
                xmlNumber = list.get(i);
                Logger2.debug(TAG_SIP_SERVICE, "xmlNumber: " + xmlNumber);
                if (xmlNumber.equals(number))
                    return true;
            }
        }
        return false;
    }

    /**
     * Parses a dialog state notification body and fills the state and event
     * of the dialog state.
     *
     * @param notifyXml  is xml body which contains the dialog state notification message.
     * @param contactUri request URI that is compared with the cached registered URIs.
     * @return the parsed dialog state
     */
    public static NotifyDialogState parseDialogNotification(String notifyXml, String contactUri) {

        String stateAttribute = null;
        String eventAttribute = null;
        int start = 0;
        int end = 0;
        String tempstring = null;
        int subindex = 0;

        NotifyDialogState dlgState = new NotifyDialogState();
        start = notifyXml.indexOf("state=");

        if (start > 0 && notifyXml.indexOf("\"", start + "state=".length() + 1) >= 0) {
            tempstring = notifyXml.substring(start + "state=".length() + 1);
            Logger2.debug(TAG_SIP_SERVICE, "String after state: " + tempstring);
            subindex = tempstring.indexOf("\"");
            stateAttribute = tempstring.substring(0, subindex);
            dlgState.state = stateAttribute;
            Logger2.debug(TAG_SIP_SERVICE, "State Value: " + dlgState.state);
        } else {
            dlgState.state = null;
        }
        start = notifyXml.indexOf("event=");
        // Set when the contact URI is not in the cache while co-existence is enabled.
        boolean doesUriMatched = false;
        if (start > 0 && notifyXml.indexOf("\"", start + "event=".length() + 1) >= 0) {
            tempstring = notifyXml.substring(start + "event=".length() + 1);
            Logger2.debug(TAG_SIP_SERVICE, "String after event: " + tempstring);
            subindex = tempstring.indexOf("\"");
            eventAttribute = tempstring.substring(0, subindex);
            dlgState.event = eventAttribute;
            Logger2.debug(TAG_SIP_SERVICE, "Event Value: " + dlgState.event);
            String reqUri = contactUri;
            if (dlgState.state != null) {
                if (dlgState.state.equalsIgnoreCase("active")) {
                    start = notifyXml.indexOf("uri>");
                    if (start > 0) {
                        tempstring = notifyXml.substring(start + "uri>".length());
                        Logger2.debug(TAG_SIP_SERVICE, "String after uri: " + tempstring);

                        if (tempstring != null && tempstring.indexOf("</uri>") >= 0) {
                            end = tempstring.indexOf("</uri>");

                            contactUri = tempstring.substring(0, end);
                            Cursor cursor = null;
                            boolean uriNotInCache = doesUriMatched;
                            // Set when the search stopped on a cache match or with co-existence disabled.
                            boolean searchStopped = false;
                            try {
                                cursor = AppContext.getContext().getContentResolver().query(
                                        ProviderUris.ProtocolStack.CONTENT_URI, null, null,
                                        null, null);
                                if ((cursor != null) && (cursor.getCount() > 0)) {

                                    String strUri = null;
                                    while (cursor.moveToNext()) {
                                        strUri = cursor
                                                .getString(cursor
                                                        .getColumnIndex("sip_uri"));

                                        if (StringUtils.isNullOrEmpty(contactUri)) {
                                            Logger2.debug(TAG_SIP_SERVICE, "contactReqUri is null");
                                            break;
                                        }

                                        start = contactUri.indexOf("sip:");
                                        if (start == -1) {
                                            Logger2.debug(TAG_SIP_SERVICE, "begin is -1, getting out");
                                            break;
                                        }
                                        end = contactUri.indexOf(";", start + 4);
                                        Logger2.debug(TAG_SIP_SERVICE, "contactReqUri is" + contactUri);
                                        if (end == -1) {
                                            Logger2.debug(TAG_SIP_SERVICE, "end is -1, resetting it to length");
                                            end = contactUri.length();
                                        }
                                        String sipUri = contactUri.substring(start, end);
                                        sipUri.trim();
                                        strUri.trim();
                                        Logger2.debug(TAG_SIP_SERVICE, "Contact Uri : " + sipUri);
                                        Logger2.debug(TAG_SIP_SERVICE, "Strored uri in cache is " + strUri);
                                        if (sipUri.equals(strUri)) {
                                            Logger2.debug(TAG_SIP_SERVICE, "Uri is found in cache");
                                            searchStopped = true;
                                            break;
                                        } else {
                                            Logger2.debug(TAG_SIP_SERVICE, "Uri is not found in cache");
                                            if (ConfigStore.AppConfig.NativeClientDetection.isNetworkAssistedDetectionEnabled()) {
                                                Logger2.debug(TAG_SIP_SERVICE, "VoLTE co-existence enabled");
                                                uriNotInCache = true;
                                                if (reqUri.equals(strUri) && (dlgState.state.trim().equalsIgnoreCase("terminated"))) {
                                                    handleTerminatedUri(reqUri);
                                                }
                                            } else {
                                                Logger2.debug(TAG_SIP_SERVICE, "VoLTE co-existence disabled");
                                                searchStopped = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (searchStopped) {
                                        if (reqUri.equals(strUri) && (dlgState.state.trim().equalsIgnoreCase("terminated"))) {
                                            handleTerminatedUri(reqUri);
                                        }
                                    } else {
                                        doesUriMatched = uriNotInCache;
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.error(TAG_SIP_SERVICE, e.toString());
                                if (!searchStopped) {
                                    doesUriMatched = uriNotInCache;
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            Logger2.debug(TAG_SIP_SERVICE, "contactReqUri: " + contactUri);
                            Logger2.debug(TAG_SIP_SERVICE, "reqUri: " + reqUri);
                        }
                    }
                }
            }
            int index1 = notifyXml.indexOf("unknown-param name=");
            int index2 = notifyXml.indexOf("unknown-param>");

            while ((index1 > 0) && (index2 > 0) && (index1 + 19 <= index2 + 14)) {
                String s = notifyXml.substring(index1 + 19, index2 + 14);
                Logger2.info(TAG_SIP_SERVICE, "unknown param string is : " + s);
                if (s != null) {
                    int index = s.indexOf("\">");
                    if (index >= 0) {
                        String x = s.substring(index + 0);
                        int index3 = x.indexOf("</unknown-param>");
                        if (index3 >= 0) {
                            x.substring(0, index3);
                        }
                    }
                    notifyXml = notifyXml.substring(index2 + 14);
                    if (notifyXml != null) {
                        index1 = notifyXml.indexOf("unknown-param name=");
                        index2 = notifyXml.indexOf("unknown-param>");
                    } else {
                        break;
                    }
                } else {
                    break;
                }

            } //End of while loop
            /*
             * If the contact URI was not found in the cache, set the state of
             * the event body to terminated and clear REGISTER_OVER_CELLUALR.
             */
            if (doesUriMatched) {
                dlgState.state = "terminated";
                dlgState.event = "deactivated";
                Preferences mConsolidatedConfigStore = SmartChatEngine.getInstance().getPreferences();
                if (mConsolidatedConfigStore != null) {
                    mConsolidatedConfigStore.putBoolean("REGISTER_OVER_CELLUALR", false);
                    mConsolidatedConfigStore.commit();
                }
                RegistrationRules.coexActive = true;
            }
            return dlgState;
        } else {
            dlgState.event = null;
            dlgState.code = 0;
        }

        return dlgState;
    }

    public static void insertRegistrationUri(String sipUri, long expirySec) {
        Logger2.debug(TAG_SIP_SERVICE, "insertRegistredCurrentUriToSCDB : uri : " + sipUri);
        ContentValues LcontentValues = new ContentValues();
        LcontentValues.put("sip_uri", sipUri);
        LcontentValues.put("expiry_time", Long.valueOf(expirySec));
        AppContext.getContext().getContentResolver().
                insert(ProviderUris.ProtocolStack.CONTENT_URI,
                        LcontentValues);
    }

}
