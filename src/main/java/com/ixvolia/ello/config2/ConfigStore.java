/*
 * Maps each setting to a fixed shared-preferences key and reads it with a typed getter, returning
 * the matching AppConfig default when the key is absent. All getters are static and grouped into
 * nested classes by area. They share the static prefs handle, and the password getters also use
 * the static instance through getSecureValue, so both must be assigned before any getter runs or
 * the call fails with a NullPointerException. No value is held here between calls: each getter
 * goes back to prefs, so an update stored there is seen on the next read. Radio.Rat is the
 * exception, querying the connectivity and telephony services instead of preferences.
 */
package com.ixvolia.ello.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.ui.SmartChatApplication;

import java.util.Set;

/**
 * Typed accessors for configuration values kept in shared preferences, falling back to the
 * defaults in {@link AppConfig}.
 */
public abstract class ConfigStore {
    /**
     * Shared by every nested getter and by Dscp in the same package, which protected access
     * allows. It stays null until assigned, and no getter checks it before dereferencing.
     */
    protected static SharedPreferences prefs;
    protected static SharedPreferences.Editor editor;
    /**
     * The object whose getSecureValue serves Eap.getEapPassword, MmsWifi.getPassword and
     * Identity.getPassword; those three calls fail with a NullPointerException while it is unset,
     * even if prefs is ready.
     */
    protected static ConfigStore instance;


    /**
     * Protected, so only subclasses and this package can create a store. All fields are static, so
     * a new object carries no per-object state of its own.
     */
    protected ConfigStore() {
    }

    /**
     * Returns the value of given key
     *
     */
    public abstract String getSecureValue(@NonNull String key, String defaultValue);

    /**
     * Signalling and transport settings. The int getters here (DNS query type, ports, connection
     * timeout) throw ClassCastException if the value stored under their key is of another type,
     * because SharedPreferences does not convert between types; the boolean and string getters
     * behave the same way.
     */
    public static class Network2 {

        public static boolean isWlanIdPaniSupported() {
            return prefs.getBoolean("config_wlanIdPaniSupport", AppConfig.wlanIdPaniSupported);
        }

        public static boolean isPaniRequiredOverMessaging() {
            return prefs.getBoolean("config_isPaniRequiredOverMessaging", AppConfig.paniRequiredOverMessaging);
        }

        /**
         * Returns the stored string unchanged, with no check against a set of allowed values; an
         * unexpected value reaches the caller as is.
         */
        public static String getResponseRouting() {
            return prefs.getString("NETWORK_RESPONSE_ROUTING", AppConfig.responseRouting);
        }

        public static boolean isEarlyImsUsed() {
            return prefs.getBoolean("NETWORK_USE_EARLY_IMS", AppConfig.earlyImsEnabled);
        }

        public static boolean isKeepaliveUsed() {
            return prefs.getBoolean("NETWORK_USE_KEEPALIVE", AppConfig.keepaliveEnabled);
        }

        public static boolean isAirplaneModeIgnored() {
            return prefs.getBoolean("IGNORE_AIRPLANE_MODE", AppConfig.ignoreAirplaneMode);
        }

        public static boolean isPreconditionUsed() {
            return prefs.getBoolean("NETWORK_USE_PRECONDITION", AppConfig.preconditionEnabled);
        }

        public static boolean isSecAgreeTlsUsed() {
            return prefs.getBoolean("NETWORK_USE_SECAGREE_TLS", AppConfig.secAgreeTlsEnabled);
        }

        public static boolean isSigcompUsed() {
            return prefs.getBoolean("NETWORK_USE_SIGCOMP", AppConfig.sigcompEnabled);
        }

        /**
         * The query type is an opaque int handed to the caller; nothing here maps it to a record
         * type.
         */
        public static int getDnsQueryType() {
            return prefs.getInt("config_dns_qtype", AppConfig.dnsQtype);
        }

        /**
         * Host and port come from separate keys, and the TLS port has its own key in getTlsPort. A
         * caller building an address reads two or three values, each of which may be stored or
         * fall back to its own default independently.
         */
        public static String getPcscfHost() {
            return prefs.getString("configAcs_NETWORK_PCSCF_HOST", AppConfig.pcscfHost);
        }

        public static int getPcscfPort() {
            return prefs.getInt("configAcs_NETWORK_PCSCF_PORT", AppConfig.pcscfPort);
        }

        public static int getTlsPort() {
            return prefs.getInt("configAcs_NETWORK_TLS_PORT", AppConfig.tlsPort);
        }

        /**
         * The transport name is not validated here, so a caller deciding between ports must cope
         * with any string.
         */
        public static String getTransport() {
            return prefs.getString("configAcs_NETWORK_TRANSPORT", AppConfig.networkTransport);
        }

        public static boolean isEricPropHdrSupported() {
            return prefs.getBoolean("config_isEricPropHdrSupported", AppConfig.ericPropHeaderSupported);
        }

        public static String getPlaniOsbName() {
            return prefs.getString("config_PLANI_OSB_NAME", AppConfig.planiOsbName);
        }

        public static boolean isSipInstanceUuidAllowed() {
            return prefs.getBoolean("config_SIP_INSTANCE_ALLOW_UUID", AppConfig.sipInstanceAllowUuid);
        }

        /**
         * Returned as stored; zero or a negative number is not rejected here, so the caller
         * decides what such a timeout means.
         */
        public static int getPcscfConnTimeout() {
            return prefs.getInt("config_PCSCF_CONN_TIMEOUT", AppConfig.pcscfConnTimeout);
        }

        public static boolean isSonusSbcUsed() {
            return prefs.getBoolean("SONUS_SBC", AppConfig.sonusSbc);
        }

        public static boolean isGeoLocationSupported() {
            return prefs.getBoolean("config_bGeoLocationSupported", AppConfig.geoLocationSupported);
        }

        public static boolean isAllCodecsOfferedOnReInvite() {
            return prefs.getBoolean("config_bOfferAllCodecsOnOfferlessReInvite", AppConfig.offerAllCodecsOnReInvite);
        }

        public static boolean isCountryCodeAddedToPani() {
            return prefs.getBoolean("config_ADD_COUNTRY_CODE_TO_PANI", AppConfig.addCountryCodeToPani);
        }

        /**
         * Paired with isSipInstanceUuidAllowed, but read from its own key, so the type string is
         * returned whether or not the flag is set.
         */
        public static String getSipInstanceType() {
            return prefs.getString("config_SIP_INSTANCE_TYPE", AppConfig.sipInstanceType);
        }

    }

    /**
     * Security settings read as raw strings or flags. No parsing or format check happens here, so
     * a malformed stored value reaches the caller unchanged.
     */
    public static class Security {

        public static boolean isSecurityHeadersUsed() {
            return prefs.getBoolean("UseSecurityHeaders", AppConfig.securityHeadersEnabled);
        }

        public static boolean isAvpfInSdpUsed() {
            return prefs.getBoolean("config_USE_AVPF_IN_SDP", AppConfig.avpfInSdp);
        }

        /**
         * The AMF and operator ID are returned as stored strings; any hex or length decoding is
         * left to the caller.
         */
        public static String getImsAkaAmf() {
            return prefs.getString("SECURITY_IMSAKA_AMF", AppConfig.imsAkaAmf);
        }

        public static String getImsAkaOpId() {
            return prefs.getString("SECURITY_IMSAKA_OPID", AppConfig.imsAkaOpid);
        }

        public static String getSrtpMode() {
            return prefs.getString("configAcs_SECURITY_SRTP_MODE", AppConfig.srtpMode);
        }

        public static boolean isTlsVerifyCertsEnabled() {
            return prefs.getBoolean("SECURITY_TLS_VERIFY_CERTS", AppConfig.tlsVerifyCerts);
        }

        /**
         * Returns a path string only; the file is neither opened nor checked for existence here.
         */
        public static String getTlsPublicKeyPath() {
            return prefs.getString("SECURITY_TLS_PUBKEY_FILE_PATH", AppConfig.tlsPublicKeyPath);
        }

        public static String getTlsPrivateKeyPath() {
            return prefs.getString("SECURITY_TLS_PRIVKEY_FILE_PATH", AppConfig.tlsPrivateKeyPath);
        }

        /**
         * Read through plain prefs like the other strings, unlike the password getters that go
         * through getSecureValue.
         */
        public static String getIpsecPsk() {
            return prefs.getString("IPSEC_PSKEY", AppConfig.ipsecPreSharedKey);
        }

        public static boolean isEricSecurityHdrsEnabled() {
            return prefs.getBoolean("isEricSecurityHdrs", AppConfig.ericSecurityHeadersEnabled);
        }

        /**
         * File names kept under separate keys, so each may be stored or defaulted on its own;
         * resolving a name to a file happens outside these getters.
         */
        public static class CertFiles {

            public static String getIpsecCaFileName() {
                return prefs.getString("SECURITY_IPSEC_CA_FILE_NAME", AppConfig.ipsecCaFileName);
            }

            public static String getIpsecTlsClientCaFileName() {
                return prefs.getString("SECURITY_IPSEC_TLS_CLIENT_CA_FILE_NAME",
                        AppConfig.ipsecTlsClientCaFileName);
            }

            public static String getIpsecTlsPrivateKeyFileName() {
                return prefs.getString("SECURITY_IPSEC_TLS_PV_KEY_FILE_NAME",
                        AppConfig.ipsecTlsPrivateKeyFileName);
            }

            public static String getTlsCaFileName() {
                return prefs.getString("SECURITY_TLS_CA_FILE_NAME", AppConfig.tlsCaFileName);
            }
        }

        /**
         * IPsec tunnel settings, with nested groups for EAP, IKE and ESP. getPcscfDiscovery sits
         * here although its key carries the NETWORK_ prefix, so a search by key prefix would not
         * find it in Network2.
         */
        public static class Ipsec {
            public static boolean isEapOnlyMode() {
                return prefs.getBoolean("config_EapOnlyMode", AppConfig.eapOnlyMode);
            }

            /**
             * The interval is returned as a raw int in whatever unit the stored value uses; zero
             * is passed through unchanged.
             */
            public static int getIdleDpdInterval() {
                return prefs.getInt("configAcs_IDLE_DPD", AppConfig.idleDpd);
            }

            public static String getIpsecFqdn() {
                return prefs.getString("configAcs_IPSEC_FQDN", AppConfig.ipsecFqdn);
            }

            public static int getIpsecDnsQueryType() {
                return prefs.getInt("config_dns_ipsec_qtype", AppConfig.dnsIpsecQtype);
            }

            public static String getIpsecIdr() {
                return prefs.getString("configAcs_IPSEC_IDr", AppConfig.ipsecIdr);
            }

            public static String getPcscfDiscovery() {
                return prefs.getString("NETWORK_PCSCF_DISCOVERY", AppConfig.pcscfDiscoveryMode);
            }

            /**
             * Mixes ConfigStore.prefs and bare prefs, which name the same static field.
             * getEapPassword is the only getter here routed through instance.getSecureValue, so it
             * alone also depends on instance being set.
             */
            public static class Eap {
                public static String getEapMethod() {
                    return ConfigStore.prefs.getString("configAcs_EAPMethod", AppConfig.eapMethod);
                }

                public static boolean isEapIdPrefixRemoved() {
                    return prefs.getBoolean("config_remove_Eap_Id_Prefix", AppConfig.removeEapIdPrefix);
                }

                public static String getEapPassword() {
                    return ConfigStore.instance.getSecureValue("configAcs_EAPPwd", AppConfig.eapPassword);
                }

                /**
                 * Kept in Eap, while the matching getIpsecIdr sits in Ipsec; both read plain
                 * string keys.
                 */
                public static String getIpsecIdi() {
                    return ConfigStore.prefs.getString("configAcs_IPSEC_IDi", AppConfig.ipsecIdi);
                }
            }


            /**
             * IKE proposal parts are returned one by one: names as strings, the DH group and
             * lifetime as ints. A caller assembling a proposal makes five reads, and any of them
             * may come from AppConfig if its key is missing, so a proposal can mix stored and
             * default parts.
             */
            public static class Ike {
                public static String getIkeEncryptionAlgorithm() {
                    return ConfigStore.prefs.getString("configAcs_IKEEncryptionAlgorithm", AppConfig.ikeEncryptionAlgorithm);
                }

                public static String getIkeIntegrityAlgorithm() {
                    return ConfigStore.prefs.getString("configAcs_IKEIntegrityAlgorithm", AppConfig.ikeIntegrityAlgorithm);
                }

                public static String getIkePseudorandomFunction() {
                    return ConfigStore.prefs.getString("configAcs_IKEPseudorandomFunction", AppConfig.ikePrfFunction);
                }

                public static int getIkeDiffieHellmanGroup() {
                    return ConfigStore.prefs.getInt("configAcs_IKEDiffieHellmanGroup", AppConfig.ikeDhGroup);
                }

                public static int getIkeLifeTime() {
                    return ConfigStore.prefs.getInt("configAcs_IKELifeTime", AppConfig.ikeLifetime);
                }
            }

            /**
             * ESP proposal parts, read separately just like the IKE group, with the same chance of
             * mixing stored and default values.
             */
            public static class Esp {
                public static String getEspEncryptionAlgorithm() {
                    return ConfigStore.prefs.getString("configAcs_ESPEncryptionAlgorithm", AppConfig.espEncryptionAlgorithm);
                }

                public static String getEspIntegrityAlgorithm() {
                    return ConfigStore.prefs.getString("configAcs_ESPIntegrityAlgorithm", AppConfig.espIntegrityAlgorithm);
                }

                public static int getEspLifeTime() {
                    return ConfigStore.prefs.getInt("configAcs_ESPLifeTime", AppConfig.espLifetime);
                }
            }
        }

    }

    /**
     * The size string is returned unparsed; its format is whatever is stored or set in AppConfig.
     */
    public static class VideoQos {

        public static String getVideoSize() {
            return prefs.getString("QOS_PREF_VIDEO_SIZE", AppConfig.qosPrefVideoSize);
        }
    }

    /**
     * Call settings. The number lists come back as Sets, so they have no order and no duplicates.
     * A stored empty set is returned empty rather than replaced, because the default applies only
     * when the key is absent.
     */
    public static class CallSettings {

        public static Set<String> getEmergencyNumbers() {
            return prefs.getStringSet("config_emergencyNumber_list", AppConfig.emergencyNumbers);
        }

        public static class RemoteNumber {
            public static String getRemoteNumber() {
                return prefs.getString("CALL_STN_REMOTENUMBER", AppConfig.callRemoteNumber);
            }
        }


        public static boolean isEmergencyCallOverWifiSupported() {
            return prefs.getBoolean("config_bIsEMCallOverWiFiSupported", AppConfig.emCallOverWifiSupported);
        }

        /**
         * Separate from getEmergencyNumbers. A number in both sets is reported by both getters,
         * and nothing here decides which list wins.
         */
        public static Set<String> getLocalServiceNumbers() {
            return prefs.getStringSet("config_localService_list", AppConfig.localServiceNumbers);
        }

        public static boolean isDeRegOnCsCallInScfMode() {
            return prefs.getBoolean("config_isDeRegOnCsCallInScfMode", AppConfig.deRegOnCsCallInScfMode);
        }

        public static class VideoCall {
            /**
             * The resolutions come back as an unordered Set, so a caller that needs the largest or
             * a preferred entry has to sort or choose on its own.
             */
            public static Set<String> getCameraResolutions() {
                return prefs.getStringSet("CAMERA_RESOLUTION", AppConfig.cameraResolutions);
            }

            /**
             * The key is matched exactly as spelled. A writer that uses any other spelling stores
             * a value this getter never reads, and the AppConfig default is returned instead.
             */
            public static boolean isVideoEcallEnabled() {
                return prefs.getBoolean("ISVIDEOECALLNABLED", AppConfig.videoEcallEnabled);
            }

        }

        /**
         * Two independent flags under separate keys; the IMPU variant can be true while the plain
         * display flag is false.
         */
        public static boolean isPaiDisplayEnabled() {
            return prefs.getBoolean("PAI_DISPLAY", AppConfig.paiDisplaySupported);
        }

        public static boolean isPaiDisplayImpuEnabled() {
            return prefs.getBoolean("PAI_DISPLAY_IMPU", AppConfig.paiDisplayImpuSupported);
        }

        /**
         * Five independent flags, one key each. None implies another, so the LTE, HSPA, Wi-Fi or
         * 3G flag can be true while the main menu flag is false.
         */
        public static class WifiCallingMenu {
            public static boolean isWifiCallingEngMenuEnabled() {
                return prefs.getBoolean("WIFI_CALLING_ENGMENU_PREFS", AppConfig.wifiCallingEngmenuPrefs);
            }

            public static boolean isWifiCallingLteEngMenuEnabled() {
                return
                        prefs.getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS",
                                AppConfig.wifiCallingLteEngmenuPrefs);
            }

            public static boolean isWifiCallingHspaEngMenuEnabled() {
                return
                        prefs.getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS",
                                AppConfig.wifiCallingHspaEngmenuPref);
            }

            public static boolean isWifiCallingWifiEngMenuEnabled() {
                return
                        prefs.getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                                AppConfig.wifiCallingWifiEngmenuPref);
            }

            public static boolean isWifiCalling3gEngMenuEnabled() {
                return
                        prefs.getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS",
                                AppConfig.wifiCalling3gEngmenuPrefs);
            }
        }

        /**
         * A single flag; absent key means the AppConfig default decides whether the beep is
         * disabled.
         */
        public static class CallTones {
            public static boolean isBeepToneDisabled() {
                return prefs.getBoolean("config_isBeepToneDisabled", AppConfig.beepToneDisabled);
            }
        }
    }

    public static class Messaging {
        /**
         * SMS transport flags are independent keys, so over-IP and over-DC can both read true at
         * once; choosing between them is left to the caller.
         */
        public static class Sms {
            public static boolean isSmsOverIpEnabled() {
                return prefs.getBoolean("configAcs_SMS_OVER_IP", AppConfig.smsOverIp);
            }

            public static boolean isSmsOverDcEnabled() {
                return prefs.getBoolean("configAcs_SMS_OVER_DC", AppConfig.smsOverDc);
            }

            public static boolean isMoUdhSupported() {
                return prefs.getBoolean("config_MoUdhSupport", AppConfig.moUdhSupported);
            }
            public static String getUssdLanguage() {
                return prefs.getString("config_USSD_LANG", AppConfig.ussdLanguage);
            }
        }

        /**
         * URL and size limit come from separate keys. The size is a raw int in the stored unit,
         * and zero or a negative value is passed through.
         */
        public static class MmsLimits {
            public static String getMmscUrl() {
                return prefs.getString("configAcs_MMSC_URL_CONFIG_SETTINGS", AppConfig.mmscUrl);
            }

            public static int getMaxFileSize() {
                return prefs.getInt("configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS", AppConfig.mmsMaxFileSize);
            }
        }

        /**
         * Username, protocol and URL come from plain prefs, while the password goes through
         * instance.getSecureValue. Reading the full credential set therefore needs both prefs and
         * instance assigned.
         */
        public static class MmsWifi {
            public static String getMsisdnHeaderName() {
                return
                        prefs.getString("config_MmsMsisdnHeaderName",
                                AppConfig.mmsoWifiMsisdnHeaderName);
            }

            public static boolean isHostnameCheckDisabled() {
                return
                        prefs.getBoolean("DISABLE_HOSTNAME_CHECK_4MMS",
                                AppConfig.mmsHostnameCheckDisabled);
            }

            public static boolean isCertCheckDisabled() {
                return
                        prefs.getBoolean("DISABLE_CERT_CHECK_4MMS",
                                AppConfig.mmsCertCheckDisabled);
            }

            /**
             * Returned whether or not isAuthEnabled is true; checking the auth flag first is the
             * caller's job.
             */
            public static String getUsername() {
                return prefs.getString("configAcs_WIFI_MMS_USERNAME", AppConfig.wifiMmsUsername);
            }

            public static boolean isAuthEnabled() {
                return prefs.getBoolean("configAcs_WIFI_MMS_AUTH", AppConfig.mmsAuth);
            }

            public static String getPassword() {
                return instance.getSecureValue("configAcs_WIFI_MMS_PWD", AppConfig.wifiMmsPassword);
            }

            public static String getProtocol() {
                return prefs.getString("configAcs_WIFI_MMS_PROTO", AppConfig.wifiMmsProtocol);
            }

            public static String getUrl() {
                return prefs.getString("configAcs_WIFI_MMS_URL", AppConfig.wifiMmsUrl);
            }
        }

        public static boolean isIconReminderShown() {
            return
                    prefs.getBoolean("config_showReminderToMoveMessagingAppIcons",
                            AppConfig.messagingIconReminder);
        }
    }

    /**
     * Identity values. getCountryCode (string) and getConstantCountryCode (int) read different
     * keys and are never reconciled here, so they can disagree.
     */
    public static class Identity {

        public static String getCountryCode() {
            return prefs.getString("config_COUNTRYCODE", AppConfig.countryCode);
        }

        public static String getRealm() {
            return prefs.getString("configAcs_NETWORK_REALM", AppConfig.networkRealm);
        }

        public static String getImpi() {
            return prefs.getString("configAcs_IDENTITY_IMPI", AppConfig.identityImpi);
        }

        public static String getImpu() {
            return prefs.getString("configAcs_IDENTITY_IMPU", AppConfig.identityImpu);
        }

        /**
         * The key itself comes from AppConfig.identityDisplayNameKey rather than a literal, so
         * changing that field moves which stored entry is read.
         */
        public static String getIdentityDefault() {
            return prefs.getString(AppConfig.identityDisplayNameKey, AppConfig.identityDisplayName);
        }

        /**
         * Passes an empty string as the default instead of an AppConfig value. What comes back
         * when nothing is stored depends on the subclass's getSecureValue.
         */
        public static String getPassword() {
            return instance.getSecureValue("configAcs_IDENTITY_PASSWORD", "");
        }

        public static int getConstantCountryCode() {
            return prefs.getInt("config_CONSTANT_COUNTRY_CODE", AppConfig.constantCountryCode);
        }
    }

    /**
     * The radio access technology the device is on now: Wi-Fi from the active connection, the
     * cellular RAT from telephony. isAvailable is false when neither can be read.
     */
    public static class Radio {
        public static class Rat {
            /**
             * Plain ints compared directly with getNetworkType's result by isLteCa and isNr,
             * instead of TelephonyManager constants.
             */
            private static final int NETWORK_TYPE_LTE_CA = 19;
            private static final int NETWORK_TYPE_NR = 20;

            /**
             * Queries telephony on every call, with no caching, so two calls in a row can see
             * different types if the network changes between them.
             */
            private static int cellularNetworkType() {
                TelephonyManager tm = (TelephonyManager) SmartChatApplication.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // A null TelephonyManager and a SecurityException from getNetworkType both map to
                // NETWORK_TYPE_UNKNOWN, so callers see no cellular type rather than an exception.
                try {
                    return tm == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getNetworkType();
                } catch (SecurityException e) {
                    return TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }
            }

            /**
             * isWifi is evaluated first and short-circuits, so telephony is not queried while on
             * Wi-Fi. Example: connected Wi-Fi gives true at once; on mobile data with an LTE type,
             * isWifi is false and LTE differs from UNKNOWN, so the result is still true.
             */
            public static boolean isAvailable() {
                return isWifi() || cellularNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }

            /**
             * True only for an active network that is connected and of type TYPE_WIFI. A missing
             * ConnectivityManager, no active network, or a Wi-Fi link that is still connecting all
             * give false.
             */
            public static boolean isWifi() {
                ConnectivityManager cm = (ConnectivityManager) SmartChatApplication.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            }

            /**
             * An exact match on NETWORK_TYPE_LTE, so an LTE_CA or NR reading gives false here.
             * Within one reading at most one of isLte, isLteCa and isNr is true, but each makes
             * its own telephony query.
             */
            public static boolean isLte() {
                return cellularNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
            }

            public static boolean isLteCa() {
                return cellularNetworkType() == NETWORK_TYPE_LTE_CA;
            }

            public static boolean isNr() {
                return cellularNetworkType() == NETWORK_TYPE_NR;
            }
        }
    }

    /**
     * Activation settings, all read through ConfigStore.prefs except getActivationPath, which uses
     * bare prefs, the same field.
     */
    public static class Activation {
        public static boolean isCertCheckDisabled() {
            return ConfigStore.prefs.getBoolean("DISABLE_CERT_CHECK", AppConfig.certCheckDisabled);
        }

        public static boolean isHostnameCheckDisabled() {
            return ConfigStore.prefs.getBoolean("DISABLE_HOSTNAME_CHECK", AppConfig.hostnameCheckDisabled);
        }

        /**
         * Like the other DNS query types, an opaque int returned as stored.
         */
        public static int getDnsAcsQueryType() {
            return ConfigStore.prefs.getInt("config_dns_acs_qtype", AppConfig.dnsAcsQtype);
        }

        public static boolean isOtpHidden() {
            return ConfigStore.prefs.getBoolean("IS_HIDE_OTP", AppConfig.otpHidden);
        }

        public static boolean isOtpPopUpShown() {
            return ConfigStore.prefs.getBoolean("config_isShowOtpPopUp", AppConfig.showOtpPopUp);
        }

        /**
         * Returned as stored. A zero or negative limit is not clamped here, so the caller decides
         * what it means.
         */
        public static int getMaxDnsAcsIpAddresses() {
            return ConfigStore.prefs.getInt("config_MAX_DNS_ACS_IPADDRESS", AppConfig.maxDnsAcsIpAddress);
        }
        public static boolean isAlternateNumberEnabled() {
            return ConfigStore.prefs.getBoolean("IS_ALTERNATE_NUMBER_ENABLED", AppConfig.alternateNumberRequired);
        }

        public static String getCustomerServicesNumber() {
            return ConfigStore.prefs.getString("config_CUSTOMER_SERVICES_NUMBER", AppConfig.customerServicesNumber);
        }
        public static String getCarrierName() {
            return ConfigStore.prefs.getString("config_CARRIER_NAME", AppConfig.carrierName);
        }

        public static boolean isCustomUpgradeSite() {
            return ConfigStore.prefs.getBoolean("config_isCustomUpgradeSite", AppConfig.customUpgradeSite);
        }

        public static String getUpgradeSite() {
            return ConfigStore.prefs.getString("config_upgradeSite",  AppConfig.upgradeSite);
        }

        public static String getCurrentActivationMode() {
            return ConfigStore.prefs.getString("CURRENT_ACTIVATION_MODE", AppConfig.currentActivationMode);
        }

        public static boolean isReactivateOnUpgrade() {
            return ConfigStore.prefs.getBoolean("config_bReactivateOnUpgrade", AppConfig.reactivateOnUpgrade);
        }

        public static boolean isActivationAllowedWithoutCellular() {
            return ConfigStore.prefs.getBoolean("config_ALLOW_ACTIVATION_IF_NO_CELLULAR_SERVICE", AppConfig.activationAllowedWithoutCellular);
        }

        /**
         * Validity is returned as a string and not parsed, so no date or duration check happens
         * here.
         */
        public static String getActivationValidity() {
            return ConfigStore.prefs.getString("configAcs_ACTIVATION_VALIDITY", AppConfig.activationValidity);
        }

        /**
         * Internet and cellular address sets are separate keys, so one can be stored while the
         * other falls back to its AppConfig default. Both are unordered, so any preferred address
         * order must come from the caller.
         */
        public static Set<String> getActivationInternetAddresses() {
            return ConfigStore.prefs.getStringSet("ACTIVATION_OVER_INTERNET_ADDRESS", AppConfig.activationInternetAddresses);
        }

        public static Set<String> getActivationCellularAddresses() {
            return ConfigStore.prefs.getStringSet("ACTIVATION_OVER_CELLULAR_ADDRESS", AppConfig.activationCellularAddresses);
        }

        public static String getActivationImsi() {
            return ConfigStore.prefs.getString("ACTIVATION_IMSI", AppConfig.activationImsi);
        }

        public static String getOperatorId() {
            return ConfigStore.prefs.getString("OPERATOR_ID", AppConfig.operatorId);
        }

        public static String getPlmnCode() {
            return ConfigStore.prefs.getString("PLMN_CODE", AppConfig.plmnCode);
        }

        public static boolean isTutorialShown() {
            return ConfigStore.prefs.getBoolean("config_showTutorial", AppConfig.showTutorial);
        }

        /**
         * Provisioning mode, preferred activation mode and current activation mode are three
         * independent strings; nothing here keeps them consistent with each other.
         */
        public static String getProvisioningMode() {
            return ConfigStore.prefs.getString("PROVISIONING_MODE", AppConfig.provisioningMode);
        }

        public static String getPreferredActivationMode() {
            return ConfigStore.prefs.getString("PREFERRED_ACTIVATION_MODE", AppConfig.preferredActivationMode);
        }

        public static String getMtSmsFormat() {
            return ConfigStore.prefs.getString("config_MT_SMS_FORMAT_ELLO", AppConfig.mtSmsFormat);
        }
        public static String getActivationPath() {
            return prefs.getString("ACTIVATION_PATH", AppConfig.activationPath);
        }

        public static String getStage1CompleteUrl() {
            return ConfigStore.prefs.getString("STAGE1_COMPLETE_URL", AppConfig.activationStage1Url);
        }
        public static String getUserPartPai() {
            return ConfigStore.prefs.getString("USER_PART_PAI", AppConfig.userPartPai);
        }

        public static class Version {
            public static String getActivationVersion() {
                return ConfigStore.prefs.getString("configAcs_ACTIVATION_VERSION", AppConfig.activationVersion);
            }
        }

        public static class AppStatus {
            public static boolean isVolteCoexistenceDeactivated() {
                return ConfigStore.prefs.getBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", AppConfig.deactivateVolteCoexists);
            }
            /**
             * Returns an int despite the IS_ prefix on the key. The stored value must be an int,
             * or the read throws ClassCastException.
             */
            public static int getAppBlacklistStatus() {
                return ConfigStore.prefs.getInt("IS_APP_BLACKLISTED", AppConfig.appBlacklisted);
            }

        }

        public static class Token {
            public static String getActivationToken() {
                return ConfigStore.prefs.getString("configAcs_ACTIVATION_TOKEN", AppConfig.activationToken);
            }
        }

    }

    /**
     * All codecs live in one string under one key; any list structure inside it is parsed by the
     * caller.
     */
    public static class Codecs {

        public static String getMediaCodecs() {
            return prefs.getString("MEDIA_CODECS", AppConfig.carrierMediaCodecs);
        }
    }

    /**
     * Logging settings. Size and level values are raw ints passed through without range checks.
     */
    public static class Logging {

        public static String getLogEmailAddress() {
            return prefs.getString("EMAIL_LOG_DEFAULT_ADDRESS", AppConfig.sendLogEmailAddress);
        }

        public static boolean isIpsecEncryptionKeyLogged() {
            return prefs.getBoolean("Log_IPSec_Encr_Keys", AppConfig.logIpsecEncrKeys);
        }

        public static int getLogSize() {
            return prefs.getInt("LOGSIZE", AppConfig.logSize);
        }

        public static int getLogLevel() {
            return prefs.getInt("LOG_LEVEL_SETTINGS", AppConfig.logLevel);
        }

        public static int getMmfrLogLevel() {
            return prefs.getInt("MMFR_LOG_LEVEL_SETTINGS", AppConfig.mmfrLogLevel);
        }


        public static String getSmartChatDbPullPath() {
            return prefs.getString("SMART_CHAT_DB_PULL_PATH", AppConfig.dbPullPath);
        }
    }

    public static class AppSettings {

        /**
         * The expiry is a string, like getActivationValidity, and is not parsed or compared with
         * the current time here.
         */
        public static String getActivationExpiry() {
            return ConfigStore.prefs.getString("configAcs_ACTIVATION_EXPIRY", AppConfig.activationExpiry);
        }

        /**
         * Reads a stored version int and falls back to AppConfig.appVersionCode only when the key
         * is absent, so a stored value can differ from that field.
         */
        public static int getAppVersion() {
            return ConfigStore.prefs.getInt("ELLO_APP_VERSION", AppConfig.appVersionCode);
        }

        public static boolean isVodcControlMenuEnabled() {
            return ConfigStore.prefs.getBoolean("config_isEnabledVoDCControlMenu", AppConfig.vodcControlMenuEnabled);
        }

        public static boolean isWifiSettingInfoBannerEnabled() {
            return ConfigStore.prefs.getBoolean("config_isEnabledWifiSettingInfoBanner", AppConfig.wifiSettingInfoBannerEnabled);
        }

        public static boolean isMessagingSupported() {
            return ConfigStore.prefs.getBoolean("config_isMessagingSupported", AppConfig.messagingSupported);
        }

        public static boolean isWifiCallingNetworkSupported() {
            return ConfigStore.prefs.getBoolean("config_isWiFiCallingNetworkSupported", AppConfig.wifiCallingNetworkSupported);
        }
        /**
         * The four limits below are raw ints. A stored zero or negative value is returned
         * unchanged rather than replaced by the default.
         */
        public static int getMaxAuthenticationFailures() {
            return ConfigStore.prefs.getInt("config_MAX_AUTHENTICATION_FAILURE", AppConfig.maxAuthFailures);
        }

        public static int getMaxDnsEntries() {
            return ConfigStore.prefs.getInt("config_MAX_DNS_ENTRIES", AppConfig.maxDnsEntries);
        }

        public static int getMaxSipFailureReconfig() {
            return ConfigStore.prefs.getInt("config_MAX_SIP_FAILURE_RECONFIG", AppConfig.maxSipFailureReconfig);
        }

        public static int getMaxSipTimerReconfig() {
            return ConfigStore.prefs.getInt("config_MAX_TIMER_SIP_RECONFIG", AppConfig.maxSipReconfigTimer);
        }

        /**
         * Two settings under separate keys; the key string is returned whether or not the verify
         * flag is set.
         */
        public static class SafetyNet {
            public static boolean isSafetyNetVerifyAppsEnabled() {
                return ConfigStore.prefs.getBoolean("config_isSafetyNetVerifyAppsEnabled", AppConfig.safetyNetVerifyAppsEnabled);
            }

            public static String getSafetyNetApiKey() {
                return ConfigStore.prefs.getString("config_SafetyNetAttestationApiKey", AppConfig.safetyNetApiKey);
            }
        }

        /**
         * Detection switches plus their inputs. The address ranges come back as unordered string
         * Sets and are not parsed into networks here, and the SIP 403 phrase is a raw string whose
         * matching is done by the caller.
         */
        public static class NativeClientDetection {
            public static boolean isNativeImsClientDetectionEnabled() {
                return prefs.getBoolean("config_nativeImsClientDetection", AppConfig.nativeImsClientDetection);
            }

            public static boolean isNetworkAssistedDetectionEnabled() {
                return prefs.getBoolean("config_networkAssistedNativeClientDetection", AppConfig.networkAssistedNativeClientDetection);
            }

            public static Set<String> getSgwPgwIpv4Ranges() {
                return prefs.getStringSet("config_sgw_pgw_ipv4_addresses_ranges", AppConfig.sgwPgwIpv4Ranges);
            }

            public static Set<String> getSgwPgwIpv6Ranges() {
                return prefs.getStringSet("config_sgw_pgw_ipv6_address_ranges", AppConfig.sgwPgwIpv6Ranges);
            }

            public static boolean isSip403DetectionEnabled() {
                return prefs.getBoolean("config_sip403NativeClientDetection", AppConfig.sip403NativeClientDetection);
            }

            public static String getSip403Phrase() {
                return prefs.getString("config_sip403NativeClientDetectionPhrase", AppConfig.sip403DetectionPhrase);
            }
        }
    }
}
