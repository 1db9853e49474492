package com.selnevan.ello.ngn.services.sip;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationStatus;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.Constants;
import com.selnevan.ello.ngn.util.DateTimeUtils;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.registration.RegistrationRules;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.fenvavia.tinyWRAP.OptionsEvent;
import org.fenvavia.tinyWRAP.OptionsSession;
import org.fenvavia.tinyWRAP.RegistrationEvent;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_options_event_type_t;
import org.fenvavia.tinyWRAP.tsip_register_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;

public class SipService implements AccountInfo, tinyWRAPConstants {

    private final AlarmHandler handler = new AlarmHandler(this);
    private final Preferences configStore = SmartChatEngine.getInstance().getPreferences();
    private static CarrierRules activeSmsCodec;

    public static boolean enabled = true;

    private final WakeLockManager connectionManager = SmartChatEngine.getInstance().getWakeLockManager();

    public static boolean sipFlagB = false;
    private static int retryCount;
    public static boolean registered = false;

    public static String localUri;

    public static boolean dialogActive = false;
    public static String keepAlivePayload;
    public static boolean handoverEnabled = false;

    /**
     * Receives registration and OPTIONS callbacks and applies them to the owning SipService.
     */
    public static class AlarmHandler {

        private static final LruCache2<Integer, String> cache = new LruCache2<Integer, String>(true);

        private final SipService service;

        private AlarmHandler(SipService outer) {
            this.service = outer;
        }
        private static boolean isInitialized = false;

        // Returns false once the stored activation expiry date has passed.
        public static boolean isRegistrationExpired() {
            Preferences smartChatEngineConfiguration = SmartChatEngine.getInstance().getPreferences();
            String expiryDate = smartChatEngineConfiguration.getString("configAcs_ACTIVATION_EXPIRY",
                    Constants.DEFAULT_EXPIRY);
            Logger2.debug("SmartChat:NgnSipService", "expiry Date: " + expiryDate);
            // A missing or empty expiry counts as not expired.
            if (!TextUtils.isEmpty(expiryDate)) {
                Calendar cal = Calendar.getInstance();
                Logger2.debug("SmartChat:NgnSipService", "Current time => " + cal.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String formattedDate = sdf.format(cal.getTime());
                Logger2.debug("SmartChat:NgnSipService", "Formatted Date Time => " + formattedDate);

                // Now is formatted and parsed back with the same pattern. Both dates are then cut
                // to whole seconds and read in the same default time zone, even though the pattern
                // has a literal 'Z'.
                Date currentDate = DateTimeUtils.parseDate(formattedDate, sdf);
                Date expiryDateTobeCompared = DateTimeUtils.parseDate(expiryDate, sdf);

                // The comparison is strict, so registration is still allowed during the exact
                // expiry second.
                if (currentDate.compareTo(expiryDateTobeCompared) > 0) {
                    Logger2.info("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    return false;
                }
            }
            return true;
        }

        /**
         * Handles REGISTER responses. It persists state, updates the stored registration URI and
         * expiry, sets identity headers, and reports 403 and 408. It always returns 0.
         */
        public int onRegistrationEvent(RegistrationEvent e) {
            tsip_register_event_type_t registrationType = e.getType();
            String phrase = e.getPhrase();

            SipSession session = e.getBaseSession();

            short code = e.getCode();

            // With no session there is nothing to report, so 0 is returned before the message is
            // read.
            if (session == null) {
                return 0;
            }

            long sessionId = session.getId();
            long expires = -1;
            SipMessage sipMessage = null;

            sipMessage = e.getSipMessage();
            Logger2.debug("SmartChat:NgnSipService", "OnRegistrationEvent: " + phrase);
            Logger2.debug("SmartChat:NgnSipService", "my code : " + code);

            switch (registrationType) {
                case tsip_ao_register:
                    String contactHeader = sipMessage.getSipHeaderValue("Contact");

                    Logger2.info("SmartChat:NgnSipService", "contactHeader : " + contactHeader);

                    // The refresh value is doubled and then turned into milliseconds before it is
                    // stored. For example, 600 becomes 1200 and then 1,200,000.
                    long expire = sipMessage.getRefreshValue()*2;
                    expires = expire*1000;

                    SipService.keepAlivePayload = sipMessage.getRegNextNonce();
                    Logger2.info("SmartChat:NgnSipService", "onRegistration nextNonce : " + keepAlivePayload);

                    RegistrationRules.updateRegResFeatureTags(sipMessage);
                    int type = 0;
                    // Status is saved and counters are reset before the expires and Contact
                    // checks. An early return below therefore still leaves the status marked as
                    // registered.
                    if (code == 200) {
                        Logger2.debug("SmartChat:NgnSipService", "Register response expire header: " + expires);
                        SmartChatEngine.getInstance().getPreferences().putBool("REGISTRATION_STATUS", true);
                        SmartChatEngine.getInstance().getPreferences().commit();
                        ConfigPullManager.resetReconfigurationCounters();
                        ConfigPullManager.resetRetryCounters();
                        // A zero expiry on a 200 is treated as a deregister. It returns before the
                        // URI, P-Associated-URI and Service-Route handling.
                        if (expires == 0) {
                            Logger2.info("SmartChat:NgnSipService", "Wrongly entered here . its a DEREGISTER case Expires"
                                    + expires);

                            type = 0;
                            return type;
                        }

                        if (contactHeader == null) {
                            Logger2.info("SmartChat:NgnSipService", "Contact header is NULL , So returning contactHeader : " + contactHeader);
                            type = 0;
                            return type;
                        }
                        int uriStart = contactHeader.indexOf("sip:");
                        if (uriStart == -1) {
                            Logger2.info("SmartChat:NgnSipService", "Contact header has no sip uri, So returning contactHeader : " + contactHeader);
                            type = 0;
                            return type;
                        }
                        int paramIndex = contactHeader.indexOf(";", uriStart);
                        int bracketIndex = contactHeader.indexOf(">", uriStart);
                        int uriEnd;
                        if (paramIndex != -1 && bracketIndex != -1) {
                            uriEnd = Math.min(paramIndex, bracketIndex);
                        } else if (paramIndex != -1) {
                            uriEnd = paramIndex;
                        } else if (bracketIndex != -1) {
                            uriEnd = bracketIndex;
                        } else {
                            uriEnd = contactHeader.length();
                        }
                        String sipUri = contactHeader.substring(uriStart, uriEnd);
                        Logger2.debug("SmartChat:NgnSipService", "Sip uri present in contact: " + sipUri);
                        // Three cases. If not yet registered, a row is added and the URI is
                        // remembered. If registered with no active dialog, the stored expiry is
                        // refreshed. If registered with an active dialog, the row of the
                        // remembered URI is deleted. This method does not change either flag.
                        if (registered == false) {
                            // The expiry is stored on the elapsedRealtime clock, so it can be
                            // compared only with that clock, never with wall-clock time. That
                            // clock starts again from zero at boot.
                            insertRegistrationUri(sipUri, expires + SystemClock.elapsedRealtime());
                            SmartChatEngine.getInstance().getPreferences().putStr("REGISTERED_CURRENT_URI", sipUri);
                            SmartChatEngine.getInstance().getPreferences().commit();
                            Logger2.debug("SmartChat:NgnSipService", "Sip uri present in perference is "
                                    + SmartChatEngine.getInstance().getPreferences().getString("REGISTERED_CURRENT_URI", sipUri));
                        } else if (registered == true && dialogActive == false) {
                            updateRegistrationExpiry(sipUri, expires + SystemClock.elapsedRealtime());
                        } else if (dialogActive == true && registered == true) {
                            String delUri = SmartChatEngine.getInstance().getPreferences().getString("REGISTERED_CURRENT_URI",
                                    sipUri);
                            if (delUri != null) {

                                Cursor cursor = null;
                                try {
                                    cursor = AppContext.getContext().getContentResolver().query(
                                            SmartChatContract.RegAlarm.CONTENT_URI, null, null, null, null);
                                    if (cursor != null && cursor.getCount() > 0) {
                                        // Every row whose sip_uri matches is deleted, so duplicate
                                        // rows cause one delete call each.
                                        while (cursor.moveToNext()) {
                                            String uri = cursor.getString(cursor
                                                    .getColumnIndex("sip_uri"));
                                            if (delUri.equals(uri)) {
                                                deleteRegisteredUri(delUri);
                                            }
                                        }
                                    }
                                } catch (Exception e1) {
                                    Logger2.error("SmartChat:NgnSipService", e1.toString());
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            } else {
                                Logger2.debug("SmartChat:NgnSipService", "delUri is null");
                            }
                        }
                    }

                    // Only the first P-Associated-URI becomes P-Preferred-Identity. The old header
                    // is removed first so the stack carries a single value.
                    String associateUri = sipMessage.getSipHeaderValue("P-Associated-URI", 0);
                    Logger2.debug("SmartChat:NgnSipService", "associateUri index 0 : " + associateUri);
                    if (associateUri != null) {

                        SmartChatEngine.getInstance().getSipManager().getSipStack().removeHeader("P-Preferred-Identity");
                        associateUri = associateUri.replaceAll("<", "");
                        associateUri = associateUri.replaceAll(">", "");

                        SmartChatEngine.getInstance().getSipManager().getSipStack().addHeader("P-Preferred-Identity", associateUri);

                        // A value that is empty after stripping still goes into the header, but it
                        // does not replace the default identity.
                        if (!StringUtils.isNullOrEmpty(associateUri)) {
                            service.setDefaultIdentity(associateUri);
                        }

                    }
                    String sipUri;
                    int pai_index = 0;
                    // This walks the P-Associated-URI values by index until none is left. The
                    // first one containing "sip:" is used and the loop stops. Values without it,
                    // such as tel URIs, are skipped.
                    while (true) {
                        sipUri = sipMessage.getSipHeaderValue("P-Associated-URI", pai_index);
                        if (sipUri == null) {
                            break;
                        }
                        if (sipUri.contains("sip:")) {
                            sipUri = sipUri.replaceAll("<", "");
                            sipUri = sipUri.replaceAll(">", "");
                            service.setDefaultSipUriIdentity(sipUri);
                            Intent intent = new Intent("com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE");
                            AppContext.getContext().sendBroadcast(intent);
                            int startIndex = sipUri.indexOf("+");
                            int endIndex = sipUri.indexOf("@");
                            if ((endIndex != -1) && (startIndex != -1) && (startIndex < endIndex)) {
                                SmartChatEngine.getInstance().getPreferences().putStringFlag("USER_PART_PAI", sipUri.substring(startIndex, endIndex), true);
                            }
                            break;

                        } else {
                            pai_index++;
                            continue;
                        }

                    }

                    // This is overwritten on every registration event and set to null when the
                    // response has no Service-Route.
                    localUri = sipMessage.getSipHeaderValue("Service-Route");
                    Logger2.debug("SmartChat:NgnSipService", "service route value: " + localUri);

                    // Every non-200 code goes through error processing, 403 and 408 included.
                    // Those two also broadcast UNREGISTRATION_OK below.
                    if (code != 200) {
                        Logger2.debug("SmartChat:NgnSipService", "Calling ProcessErrcodes");
                        processErrcodes(code, tsip_request_type_t.tsip_REGISTER,
                                sipMessage.getSipHeaderValue("Content-Type"), sipMessage);
                    }

                    // Only 403 sets sipFlagB. A 408 broadcasts the same status without it.
                    if (code == 403) {
                        SipService.sipFlagB = true;
                        this.service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, RegistrationStatus.UNREGISTRATION_OK, code, phrase));
                    }

                    if (code == 408) {
                        this.service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, RegistrationStatus.UNREGISTRATION_OK, code, phrase));
                    }
                    return 0;
                default:
                    break;
            }
            return 0;
        }

        public int onOptionsEvent(final OptionsEvent e) {
            tsip_options_event_type_t et = e.getType();
            // Ownership is taken here so the session stays usable inside the thread after the
            // callback returns.
            final OptionsSession s = e.takeSessionOwnership();
            switch (et) {
                case tsip_i_options:
                    Logger2.debug("SmartChat:NgnSipService", "tsip_i_options ");

                    if (s != null) {
                        Logger2.debug("SmartChat:NgnSipService", "queuing options accept");
                        // accept() runs on its own thread, so the callback returns before the
                        // reply is sent.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Logger2.debug("SmartChat:NgnSipService", "send options accept");
                                s.accept();
                            }
                        }).start();
                        // -1 is returned only when an accept was queued. Every other path returns
                        // 0.
                        return -1;

                    } else {
                        Logger2.debug("SmartChat:NgnSipService", "incoming options session is null");
                    }
                    break;
                default:
                    break;
            }
            return 0;

        }

    }// AlarmHandler

}
