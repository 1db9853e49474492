package com.selnevan.ello.ngn.services.sip;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.registration.AppLibBridge;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

public class SipService implements AccountInfo, tinyWRAPConstants {
    public static boolean registered = false;

    private final SipService.AlarmHandler handler = new SipService.AlarmHandler(this);

    public static class AlarmHandler {
        private final SipService service;

        public static void processSmsDeliverPayload(byte[] pushData) {
            Logger2.info("SmartChat:NgnSipService", "processSMSDeliverPayloadContent : pushData : " + pushData);
            // pushData must not be null.
            int pushDataLen = pushData.length;
            Logger2.info("SmartChat:NgnSipService", "pushDataLen : " + pushDataLen);
            int pduLen = 0;
            // The result is always a prefix of pushData. Without 0x83 the whole payload is kept,
            // and without a later 0x00 everything to the end is kept.
            byte[] tempPdu = new byte[pushDataLen];
            // Copy up to and including the content-location field (0x83 ... 0x00)
            for (int i = 0; i < pushDataLen; i++) {
                Logger2.info("SmartChat:NgnSipService", "pushData : " + String.format("%02x", (pushData[i] & 0xFF)));
                tempPdu[i] = pushData[i];
                pduLen++;
                // Java bytes are signed, so 0x83 compares as -125 here.
                if (tempPdu[i] == -125) {
                    Logger2.info("SmartChat:NgnSipService", "Content Location Start Data Point");
                    for (int j = i + 1; j < pushDataLen; j++) {
                        Logger2.info("SmartChat:NgnSipService", "pushData : " + String.format("%02x", (pushData[j] & 0xFF)));
                        tempPdu[j] = pushData[j];
                        pduLen++;
                        if (tempPdu[j] == 0) {
                            Logger2.info("SmartChat:NgnSipService", "Content Location End Data Point");
                            break;
                        }
                    }
                    // Stops after the content-location field, so bytes after its 0x00 are dropped.
                    // For example, 01 83 41 00 7F gives a 4-byte pdu, 01 83 41 00.
                    break;
                }
            }
            Logger2.info("SmartChat:NgnSipService", "pduLen : " + pduLen);
            byte[] pdu = new byte[pduLen];
            System.arraycopy(tempPdu, 0, pdu, 0, pduLen);

            int connNetType = ConnectivityState.getConnectionNetworkType();
            Logger2.info("SmartChat:NgnSipService", "connNetType " + connNetType);
            // Counted before the PDU is handed on, so it is counted even if handling fails.
            AnalyticsUtil.countMmsReceived(AnalyticsUtil.CallDirection.MT, connNetType);
            Logger2.info("SmartChat:NgnSipService", "Analytical Recieved MMS over wifi  is Updated");

            AppLibBridge.appInterface.handleMmsPdu(AppContext.getContext(), pdu);
        }

        /**
         * Only 0x40 and 0x00 are accepted.
         */
        boolean isPidSupported(final int pid) {
            if (pid == 0x40 || pid == 0x00) {
                Logger2.debug("SmartChat:NgnSipService", "isPidSupported : pid valid : " + pid);
                return true;
            }
            Logger2.info("SmartChat:NgnSipService", "isPidSupported : pid received not supported : " + pid);
            return false;
        }
    }

}
