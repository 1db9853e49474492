/*
 * Decides whether the device's own carrier IMS stack (VoLTE or VoWiFi) is active by running a
 * chain of checks. The chain looks at a static SIP flag, at the interface list printed by
 * ifconfig, at netstat's local socket addresses compared against configured SGW/PGW ranges, and at
 * hidden TelephonyManager methods reached through reflection. isNativeClientRegistered drives the
 * chain and stops at the first check that succeeds. Shell commands run through Runtime.exec, their
 * output is read line by line and matched with regular expressions, and each reader and process is
 * released in a finally block. IpRangeMatcher turns each configured range string into an address
 * plus an optional CIDR prefix, using StringUtils to split it.
 */
package com.selnevan.ello.registration;

import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger2;
import java.util.Objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities to detect whether a native (carrier) VoLTE/VoWiFi IMS client is registered on the
 * device, and whether local addresses belong to the carriers' SGW/PGW address ranges.
 */
public class NativeClientUtils {
    private static Boolean imsRegistered = false;

    /**
     * Copies the initial value of imsRegistered, so both flags start as false; getVolteAvailable
     * returns this field without running the reflective isVolteAvailable check.
     */
    private static Boolean volteAvailable = imsRegistered;

    private static String localIpAddress = null;

    /**
     * When true, isNativeClientRegistered returns false straight away and skips every shell and
     * reflection check.
     */
    private static boolean nativeClientDetectedBySip = false;

    private static final Pattern netstatPattern =
            Pattern.compile("\\s+([0-9a-z:.]+):[\\w*-]+\\s+([0-9a-z:.]+):[\\w*-]+\\s");

    private static final Pattern ipRoutePattern = Pattern.compile("\\s+dev\\s+(\\w+)\\s+src\\s");

    /**
     * Reads the configured IPv4 SGW/PGW ranges as an array; each entry has to be an address or
     * address/prefix that IpRangeMatcher accepts.
     */
    private static String[] getIpv4Ranges() {
        return ConfigStore.AppSettings.NativeClientDetection.getSgwPgwIpv4Ranges()
                .toArray(new String[0]);
    }

    /**
     * Same for the IPv6 ranges, which are matched only against local addresses containing a colon.
     */
    private static String[] getIpv6Ranges() {
        return ConfigStore.AppSettings.NativeClientDetection.getSgwPgwIpv6Ranges()
                .toArray(new String[0]);
    }

    public static String getLocalIpAddress() {
        return localIpAddress;
    }

    /**
     * Reports a native client when the reflective isImsRegistered check is true; the Wi-Fi calling
     * and VoLTE queries made afterwards only add log lines and do not change the result.
     */
    private static boolean detectHiddenApis() {
        boolean isNativeClient = false;
        if (isImsRegistered()) {
            isNativeClient = true;
            if (AppLogger.debugEnabled) AppLogger.debug("NativeClientUtils",
                    "Native client is IMS Registered");
            // Boolean.TRUE.equals is evaluated first, so the reflective query runs even when
            // verbose logging is off; any non-true answer counts as false.
            if (Boolean.TRUE.equals(isWifiCallingAvailable()) && AppLogger.verboseEnabled) {
                AppLogger.verbose("NativeClientUtils", "WiFi Calling is available");
            }
            if (Boolean.TRUE.equals(isVolteAvailable()) && AppLogger.verboseEnabled) {
                AppLogger.verbose("NativeClientUtils", "VoLTE Calling is available");
            }
        }

        return isNativeClient;
    }

    /**
     * Runs ifconfig and returns true if any trimmed output line starts with "epdg". Any exception,
     * including a missing command, is logged, and the result is whatever was found before it,
     * which is false when nothing was read.
     */
    public static boolean hasEpdgInterface() {
        boolean isNativeClient = false;
        BufferedReader r = null;
        Process p = null;
        try {
            if (AppLogger.verboseEnabled)
                AppLogger.verbose("NativeClientUtils", "ifconfig");
            p = Runtime.getRuntime().exec("ifconfig");
            // Closing the child's standard input up front means it never waits for input from this
            // process.
            p.getOutputStream().close();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // There is no break, so the whole output is read and every epdg line is logged.
                if (line.startsWith("epdg")) {
                    if (AppLogger.verboseEnabled)
                        AppLogger.verbose("NativeClientUtils", "Found epdg interface: " + line);
                    isNativeClient = true;
                }
            }
        } catch (Exception e) {
            if (AppLogger.errorEnabled)
                AppLogger.error("NativeClientUtils", "isNativeClientRegistered() " + e.getMessage());
        } finally {
            // Reader and process are released on every path, whether the scan ended normally or by
            // exception.
            closeQuietly(r);
            if (p != null) {
                p.destroy();
            }
        }
        return isNativeClient;
    }


    /**
     * Check if native VoWifi client is IMS registered, using undocumented SDK Level 22+ API
     * <p>
     * Class: android.telephony.TelephonyManager
     * Method: isImsRegistered
     */
    public static boolean isImsRegistered() {
        // Below API 22 the hidden method is not looked up and the answer is false.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    SmartChatApplication.getContext().getApplicationContext()
                            .getSystemService(android.content.Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                Logger2.e("NativeClientUtils",
                        "Can't get system service Context.TELEPHONY_SERVICE");
                return false;
            }

            Class<? extends TelephonyManager> telephonyManagerClass = telephonyManager.getClass();

            if (telephonyManagerClass == null) {
                Logger2.e("NativeClientUtils",
                        "Can't get Class for TelephonyManager");
                return false;
            }

            Method m;

            try {
                // getDeclaredMethod only sees methods declared on the runtime class itself, not
                // inherited ones; setAccessible lets a non-public method be invoked.
                m = telephonyManagerClass.getDeclaredMethod("isImsRegistered");
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Logger2.e("NativeClientUtils",
                        "Can't find method TelephonyManager.isImsRegistered()");
                return false;
            }

            if (m == null) {
                Logger2.e("NativeClientUtils",
                        "null value returned when getting declared method " +
                                "TelephonyManager.isImsRegistered()");
                return false;
            }

            Boolean imsRegStatus;

            try {
                // Checked reflection failures below are logged and reported as false instead of
                // being thrown.
                imsRegStatus = (Boolean) m.invoke(telephonyManager);
            } catch (IllegalAccessException e) {
                Logger2.e("NativeClientUtils",
                        "IllegalAccessException when invoking method TelephonyManager" +
                                ".isImsRegistered()");
                return false;
            } catch (InvocationTargetException e) {
                Logger2.e("NativeClientUtils",
                        "InvocationTargetException when invoking method TelephonyManager" +
                                ".isImsRegistered()");
                return false;
            }


            // Unboxing a null at the return would throw, so a null answer is reported as false.
            if (imsRegStatus == null) {
                Logger2.e("NativeClientUtils",
                        "null value returned after invoking method TelephonyManager." +
                                "isImsRegistered()");
                return false;
            }

            return imsRegStatus;
        } else {
            return false;
        }
    }

    /**
     * Detects whether a native VoWifi/VoLTE IMS client is registered.
     * <p>
     * Returns false when the native client was already detected through SIP OPTIONS. Otherwise
     * checks, in order, for an epdg interface in ifconfig, for local addresses from netstat that
     * fall into the configured SGW/PGW ranges, and for the hidden TelephonyManager APIs.
     *
     * @return true if one of the checks detects a native client
     */
    public static boolean isNativeClientRegistered() {
        if (AppLogger.debugEnabled)
            AppLogger.debug("NativeClientUtils", "enter isNativeClientRegistered()");
        long startTime = System.currentTimeMillis();
        // Starts true and is cleared only by the SIP branch and the final else, so any check that
        // detects a client leaves it true.
        boolean result = true;

        // Checks run in this order and the chain stops at the first success, so netstat runs only
        // if no epdg interface is found, and reflection only if netstat finds nothing.
        if (nativeClientDetectedBySip) {
            AppLogger.info("NativeClientUtils",
                    "Native Client already detected by receiving SIP OPTIONS with check-contact");
            result = false;
        } else if (hasEpdgInterface()) {
            if (AppLogger.verboseEnabled) AppLogger.verbose("NativeClientUtils",
                    "Native Client Detected: epdg interface found in ifconfig");
        } else if (detectSgwPgwByNetstat()) {
            if (AppLogger.verboseEnabled) AppLogger.verbose("NativeClientUtils",
                    "Native Client Detected: IP in address range");
        } else if (detectHiddenApis()) {
            if (AppLogger.verboseEnabled) AppLogger.verbose("NativeClientUtils",
                    "Native Client Detected: hidden APIs found");
        } else {
            result = false;
        }

        // Wall-clock milliseconds spent on the checks that actually ran; used only for logging.
        long totalTime = System.currentTimeMillis() - startTime;
        if (AppLogger.verboseEnabled) AppLogger.verbose("NativeClientUtils",
                "isNativeClientRegistered(),  totalTime=" + totalTime);

        if (AppLogger.debugEnabled) AppLogger.debug("NativeClientUtils",
                "exit isNativeClientRegistered()");
        return result;
    }

    public static Boolean getImsRegistered() {
        return imsRegistered;
    }

    public static Boolean getVolteAvailable() {
        return volteAvailable;
    }

    /**
     * Compares the local address of each tcp/udp socket listed by netstat with the configured
     * SGW/PGW ranges and returns true once one falls inside a range. The foreign address of the
     * matching socket is then passed to ip route get, only to label the match in the log as Wi-Fi
     * or cellular.
     */
    private static boolean detectSgwPgwByNetstat() {
        // Matchers are built before the try block, so a malformed configured range throws out of
        // this method and out of isNativeClientRegistered instead of being logged.
        String[] ipv6Ranges = getIpv6Ranges();
        ArrayList<IpRangeMatcher> ipv6Matchers = new ArrayList<IpRangeMatcher>(ipv6Ranges.length);
        for (String range : ipv6Ranges) {
            ipv6Matchers.add(new IpRangeMatcher(range));
        }

        String[] ipv4Ranges = getIpv4Ranges();
        ArrayList<IpRangeMatcher> ipv4Matchers = new ArrayList<IpRangeMatcher>(ipv4Ranges.length);
        for (String range : ipv4Ranges) {
            ipv4Matchers.add(new IpRangeMatcher(range));
        }

        // map of local -> foreign addresses
        HashMap<String, String> ipAddrSet = new HashMap<String, String>();
        BufferedReader r = null;
        Process p = null;
        try {
            if (AppLogger.infoEnabled)
                AppLogger.info("NativeClientUtils", "netstat -naW");
            // The -n flag keeps addresses numeric, so they can be parsed as literals by
            // IpRangeMatcher.
            p = Runtime.getRuntime().exec("netstat -naW");
            p.getOutputStream().close();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Header and other socket lines are skipped; tcp6 and udp6 lines also start with
                // tcp or udp and are included.
                if (line.startsWith("tcp") || line.startsWith("udp")) {
                    Matcher matcher = netstatPattern.matcher(line);
                    if (AppLogger.verboseEnabled)
                        AppLogger.verbose("NativeClientUtils", "netstat: " + line);
                    // find is used, not matches, so the address pair may sit anywhere in the line.
                    if (matcher != null && matcher.find()) {
                        String localAddress;
                        localAddress = matcher.group(1);
                        if (AppLogger.verboseEnabled)
                            AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                                    "Found potential native client. local address: "
                                    + localAddress);
                        // strip the IPv4-mapped IPv6 prefix
                        if (localAddress.startsWith("::ffff:") &&
                                localAddress.contains(".")) {
                            localAddress = localAddress.substring(7);
                        }
                        // Wildcard IPv4 listeners are dropped; the IPv6 wildcard "::" is not, and
                        // goes on to the IPv6 ranges.
                        if (localAddress.equals("0.0.0.0")) {
                            if (AppLogger.verboseEnabled)
                                AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                                        "local address is 0.0.0.0, skip it");
                            continue;
                        }
                        String foreignAddress = matcher.group(2);
                        if (!ipAddrSet.containsKey(localAddress)) {
                            // A colon marks IPv6; IpRangeMatcher also refuses to match across
                            // address families, so the wrong list would only yield no match.
                            ArrayList<IpRangeMatcher> ipAddressMatcherList =
                                    localAddress.contains(":") ? ipv6Matchers : ipv4Matchers;
                            if (matchesRanges(localAddress, ipAddressMatcherList) &&
                                    !ipAddrSet.containsKey(localAddress)) {
                                ipAddrSet.put(localAddress, foreignAddress);
                                if (AppLogger.infoEnabled)
                                    AppLogger.info("NativeClientUtils", "isNativeClientRegistered() " +
                                            "found SGW/PGW match: "
                                            + localAddress + ",  foreignAddr:" + foreignAddress);
                                // The break ends the whole netstat scan at the first local address
                                // inside a range, so the map holds at most one entry afterwards.
                                break;
                            }
                            if (AppLogger.verboseEnabled)
                                AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                                        "local address " + localAddress + " is not a SGW/PGW match");
                        } else {
                            // local address already in map, check foreign address
                            if (!foreignAddress.equals("::")
                                    && !foreignAddress.equals("0.0.0.0")) {
                                // a more specific foreign address replaces the stored one
                                ipAddrSet.put(localAddress, foreignAddress);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An exception, including an IllegalArgumentException from parsing a local address,
            // ends the scan; an entry already stored still counts.
            if (AppLogger.errorEnabled)
                AppLogger.error("NativeClientUtils", "isNativeClientRegistered() " +
                        e.getMessage());
        } finally {
            closeQuietly(r);
            if (p != null) {
                p.destroy();
            }
        }

        if (AppLogger.verboseEnabled)
            AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                    "matching ip addresses: " + ipAddrSet.size());

        if (ipAddrSet.size() > 0) {
            for (Map.Entry<String, String> entry : ipAddrSet.entrySet()) {
                // A wildcard foreign address cannot be routed, so only a concrete peer gets the ip
                // route lookup.
                if (!entry.getValue().equals("::") && !entry.getValue().equals("0.0.0.0")) {
                    // The device name chooses only which log line is written; the method's result
                    // does not depend on it.
                    String devInterface = getIpRouteDevice2(entry.getValue());
                    boolean isNativeVoWifi = devInterface != null ?
                            devInterface.toLowerCase().contains("wlan") : false;
                    if (isNativeVoWifi) {
                        if (AppLogger.verboseEnabled)
                            AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                                    "Local ipAddr: " + entry.getKey() +
                                    ", Foreign ipAddr: " + entry.getValue() +
                                    ",  devInterface: " + devInterface +
                                    ",  isNativeVoWifi: true");
                    } else {
                        if (AppLogger.verboseEnabled)
                            AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                                    "Local ipAddr: " + entry.getKey() +
                                    ", Foreign ipAddr: " + entry.getValue() +
                                    ",  devInterface: " + devInterface +
                                    ",  isVoLTE: true");
                    }
                } else {
                    if (AppLogger.verboseEnabled)
                        AppLogger.verbose("NativeClientUtils", "isNativeClientRegistered() " +
                                "Can't determine if Local ipAddr: " + entry.getKey() +
                                ", Foreign ipAddr: " + entry.getValue() + " is VoLTE or native VoWiFi");
                }
            }
        }

        // True exactly when a local address matched a range, whatever the route lookups returned.
        return (ipAddrSet.size() > 0) ? true : false;
    }


    /**
     * Check if VoLTE Calling is available using undocumented APIs
     * <p>
     * SDK Level 23+:
     * Class: android.telephony.TelephonyManager
     * Method: isVolteAvailable
     * <p>
     * SDK Level 21-22:
     * Class: android.R.bool
     * Fields: config_device_volte_vt_available, config_carrier_volte_vt_available
     */
    public static Boolean isVolteAvailable() {

        int sdkInt = Build.VERSION.SDK_INT;

        // API 23 and up use the hidden TelephonyManager method, API 21 and 22 read two framework
        // boolean resources, and older versions answer false.
        if (sdkInt >= Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    SmartChatApplication.getContext().getApplicationContext()
                            .getSystemService(android.content.Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                Logger2.e("NativeClientUtils", "Can't get system service Context.TELEPHONY_SERVICE");
                return false;
            }

            Class<? extends TelephonyManager> telephonyManagerClass = telephonyManager.getClass();

            if (telephonyManagerClass == null) {
                Logger2.e("NativeClientUtils", "Can't get Class for TelephonyManager");
                return false;
            }

            Method m;

            try {
                m = telephonyManagerClass.getDeclaredMethod("isVolteAvailable");
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Logger2.e("NativeClientUtils", "Can't find method TelephonyManager.isVolteAvailable()");
                return false;
            }

            if (m == null) {
                Logger2.e("NativeClientUtils", "null value returned when getting declared method "
                        + "TelephonyManager.isVolteAvailable()");
                return false;
            }

            // Every failure path below returns false, so this method does not return null.
            Boolean volteStatus = false;

            try {
                volteStatus = (Boolean) m.invoke(telephonyManager);
            } catch (IllegalAccessException e) {
                Logger2.e("NativeClientUtils", "IllegalAccessException when invoking method TelephonyManager"
                        + ".isVolteAvailable()");
                return false;
            } catch (InvocationTargetException e) {
                Logger2.e("NativeClientUtils", "InvocationTargetException  when invoking method TelephonyManager"
                        + ".isVolteAvailable()");
                return false;
            }

            if (volteStatus == null) {
                Logger2.e("NativeClientUtils", "null value returned after invoking method TelephonyManager."
                        + "isVolteAvailable()");
                return false;
            }

            return volteStatus;
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            boolean deviceVoLteAvailable;
            boolean carrierVoLteAvailable;

            Class classObject;
            try {
                // The nested R class is named with "$" because that is the binary name
                // Class.forName expects.
                classObject = Class.forName("android.R$bool");
            } catch (ClassNotFoundException e) {
                Logger2.e("NativeClientUtils", "Can't get Class for android.R$bool");
                return false;
            }

            if (classObject == null) {
                Logger2.e("NativeClientUtils", "Can't get Class for android.R$bool");
                return false;
            }

            Field field;

            try {
                field = classObject.getDeclaredField("config_device_volte_vt_available"); // android.R.bool.config_device_volte_vt_available
                field.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Logger2.e("NativeClientUtils", "Can't find field android.R.bool.config_device_volte_vt_available");
                return false;
            }

            if (field == null) {
                Logger2.e("NativeClientUtils", "null value returned when getting declared field android.R.bool.config_device_volte_vt_available");
                return false;
            }

            try {
                // getInt(null) reads the static resource id, which Resources.getSystem() resolves
                // against framework resources; a missing id would throw
                // Resources.NotFoundException, which is not caught here.
                deviceVoLteAvailable = Resources.getSystem().getBoolean(field.getInt(null));
            } catch (IllegalAccessException e) {
                Logger2.e("NativeClientUtils", "Can't get value for field android.R.bool.config_device_volte_vt_available");
                return false;
            }

            try {
                field = classObject.getDeclaredField("config_carrier_volte_vt_available"); // android.R.bool.config_carrier_volte_vt_available
                field.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Logger2.e("NativeClientUtils", "Can't find field android.R.bool.config_carrier_volte_vt_available");
                return false;
            }

            if (field == null) {
                Logger2.e("NativeClientUtils", "null value returned when getting declared field android.R.bool.config_carrier_volte_vt_available");
                return false;
            }

            try {
                carrierVoLteAvailable = Resources.getSystem().getBoolean(field.getInt(null));
            } catch (IllegalAccessException e) {
                Logger2.e("NativeClientUtils", "Can't get value for field android.R.bool.config_carrier_volte_vt_available");
                return false;
            }

            Logger2.i("NativeClientUtils", "config_device_volte_vt_available = "
                    + deviceVoLteAvailable
                    + "   config_carrier_volte_vt_available = "
                    + carrierVoLteAvailable);

            // Both the device and the carrier flag must be true; for example, true and false gives
            // false.
            return deviceVoLteAvailable && carrierVoLteAvailable;
        } else {
            return false;
        }
    }


    /**
     * Check if native VoWifi client is available, using undocumented SDK Level 23+ API
     * <p>
     * Class: android.telephony.TelephonyManager
     * Method: isWifiCallingAvailable
     */
    public static Boolean isWifiCallingAvailable() {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 23 no hidden method is looked up and the answer is false; as in the other
        // reflective checks, every failure is logged and reported as false.
        if (sdkInt >= Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    SmartChatApplication.getContext().getApplicationContext()
                            .getSystemService(android.content.Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                Logger2.e("NativeClientUtils", "Can't get system service Context.TELEPHONY_SERVICE");
                return false;
            }

            Class<? extends TelephonyManager> telephonyManagerClass = telephonyManager.getClass();

            if (telephonyManagerClass == null) {
                Logger2.e("NativeClientUtils", "Can't get Class for TelephonyManager");
                return false;
            }

            Method m;

            try {
                m = telephonyManagerClass.getDeclaredMethod("isWifiCallingAvailable");
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Logger2.e("NativeClientUtils", "Can't find method TelephonyManager.isWifiCallingAvailable()");
                return false;
            }

            if (m == null) {
                Logger2.e("NativeClientUtils", "null value returned when getting declared method " +
                        "TelephonyManager.isWifiCallingAvailable()");
                return false;
            }

            Boolean wifiCallingAvailable;

            try {
                wifiCallingAvailable = (Boolean) m.invoke(telephonyManager);
            } catch (IllegalAccessException e) {
                Logger2.e("NativeClientUtils", "IllegalAccessException when invoking method TelephonyManager" +
                        ".isWifiCallingAvailable()");
                return false;
            } catch (InvocationTargetException e) {
                Logger2.e("NativeClientUtils", "InvocationTargetException when invoking method TelephonyManager" +
                        ".isWifiCallingAvailable()");
                return false;
            }

            if (wifiCallingAvailable == null) {
                Logger2.e("NativeClientUtils", "null value returned after invoking method TelephonyManager." +
                        "isWifiCallingAvailable()");
                return false;
            }

            return wifiCallingAvailable;
        } else {
            return false;
        }
    }

    /**
     * Closes this stream if it's not null and suppress any IOException
     */
    private static void closeQuietly(BufferedReader closeable) {
        // Only an IOException from close is swallowed; a null reader, as left when exec failed, is
        // skipped.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    private static boolean matchesRanges(String ipAddress, ArrayList<IpRangeMatcher> ipAddressMatcherList) {
        // Null arguments throw NullPointerException with these messages rather than counting as no
        // match.
        Objects.requireNonNull(ipAddress, "Argument ipAddress is null");
        Objects.requireNonNull(ipAddressMatcherList, "Argument ipAddressMatcherList is null");
        boolean matches = false;
        if (ipAddressMatcherList.size() > 0) {
            // Returns true at the first range containing the address; an empty list yields false.
            for (IpRangeMatcher matcher : ipAddressMatcherList) {
                if (matcher.matchesAddress(ipAddress)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Runs "ip route get" for the remote address and returns the name after "dev" on the first
     * output line matching ipRoutePattern. It returns null if no line matches or the command fails
     * with an IOException. The address is appended to the command string as is, so it must be a
     * plain literal such as one parsed from netstat.
     */
    @Nullable
    private static String getIpRouteDevice2(String ipAddressRemote) {
        BufferedReader r = null;
        Process p = null;
        String interfaceName = null;
        try {
            // $ ip route get 1.1.1.1
            // 1.1.1.1 dev wlan0  src <local address>  cache
            p = Runtime.getRuntime().exec("ip route get " + ipAddressRemote);
            p.getOutputStream().close();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Matcher matcher;
            String line;
            while ((line = r.readLine()) != null) {
                matcher = ipRoutePattern.matcher(line);
                if (matcher != null && matcher.find()) {
                    interfaceName = matcher.group(1);
                    // Only the first matching line is used; the rest of the output is not read
                    // before the process is destroyed.
                    break;
                }
            }

        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach the caller.
            if (AppLogger.errorEnabled)
                AppLogger.error("NativeClientUtils", "getIpRouteDevice() " +
                        e.getMessage());
        } finally {
            closeQuietly(r);
            if (p != null) {
                p.destroy();
            }
        }

        return interfaceName;
    }

    public static class StringUtils {
        /**
         * Check if the String is not null or empty string (i.e. "")
         *
         * @return true if the String is not null or empty string, otherwise return false.
         */
        public static boolean isNotEmpty(@Nullable final String str) {
            // A whitespace-only string counts as not empty.
            return str != null && !str.isEmpty();
        }

        /**
         * Split the given String into two substrings on the first occurrence of the given delimiter.
         *
         * @param str   String to split
         * @param delim delimiter to split the string on
         * @return string array with two substrings, or null if either argument is null or empty
         * or the delimiter doesn't occur in str.
         */
        @Nullable
        public static String[] splitOnce(@Nullable final String str, @Nullable final String delim) {
            if (isNotEmpty(str) && isNotEmpty(delim)) {
                final String[] TOKENS = new String[2];

                // Only the first occurrence counts: "a/b/c" split on "/" gives "a" and "b/c".
                final int delimPos = str.indexOf(delim);
                if (delimPos < 0) {
                    return null;
                } else {
                    TOKENS[0] = str.substring(0, delimPos);
                    TOKENS[1] = str.substring(delimPos + delim.length());
                }
                return TOKENS;
            }
            return null;
        }
    }


    /**
     * An IpAddressMatcher which can match IPv4 or IPv6 addresses, either on their own or imbedded
     * in a subnet specified using CIDR notation. Net mask notation is not currently supported.
     */
    final public static class IpRangeMatcher {
        /**
         * Network or single address the range is anchored on; its concrete class, IPv4 or IPv6,
         * decides which addresses can match.
         */
        private final InetAddress address;

        /**
         * CIDR prefix length in bits, or -1 when the range is a single address that must match
         * exactly.
         */
        private final int prefixLength;

        /**
         * Takes a specific IP address or an address using CIDR notation.
         *
         * @param ipAddressRange parse the IP address or an address using CIDR notation
         */
        public IpRangeMatcher(String ipAddressRange) {
            if (ipAddressRange.indexOf('/') > 0) {
                String addressRange[] = StringUtils.splitOnce(ipAddressRange, "/");
                ipAddressRange = addressRange[0];
                prefixLength = Integer.parseInt(addressRange[1]);
            } else {
                prefixLength = -1;
            }

            this.address = parseAddress(ipAddressRange);
        }

        private InetAddress parseAddress(String ipAddressRange) {
            try {
                return InetAddress.getByName(ipAddressRange);
            } catch (UnknownHostException e) {
                // A failure is rethrown as IllegalArgumentException with the original exception
                // attached as its cause.
                throw new IllegalArgumentException("Failed to parse address" + ipAddressRange, e);
            }
        }

        /**
         * Check if the given IP address match this matcher
         *
         * @param ipAddress IP address to be checked
         * @return return true if the IP address match the range of this matcher, otherwise false
         */
        public boolean matchesAddress(String ipAddress) {
            // The checked address is parsed the same way, so an unparseable string throws
            // IllegalArgumentException to the caller.
            InetAddress inetAddress = parseAddress(ipAddress);

            // An IPv4 address never matches an IPv6 range or the reverse, because their
            // InetAddress classes differ.
            if (!address.getClass().equals(inetAddress.getClass())) {
                return false;
            }

            if (prefixLength < 0) {
                return inetAddress.equals(address);
            }

            byte[] remoteAddrBytes = inetAddress.getAddress();
            byte[] matcherAddrBytes = address.getAddress();

            // Example with prefix 20: maxByte is 2 and maxBit is 4, so the mask has three bytes.
            int maxByte = prefixLength / 8;
            int maxBit = prefixLength % 8;
            byte[] mask = new byte[maxByte + (maxBit == 0 ? 0 : 1)];

            // Whole bytes covered by the prefix are set to 0xFF; with prefix 20 that is the first
            // two, with prefix 24 all three.
            Arrays.fill(mask, 0, maxBit == 0 ? mask.length : mask.length - 1, (byte) 0xFF);

            if (maxBit != 0) {
                // The partial byte keeps its top maxBit bits; for prefix 20 it is 0xFF shifted
                // left by 4, which is 0xF0 once cast to a byte.
                mask[mask.length - 1] = (byte) (0xFF << (8 - maxBit));
            }

            for (int i = 0; i < mask.length; i++) {
                if ((remoteAddrBytes[i] & mask[i]) != (matcherAddrBytes[i] & mask[i])) {
                    return false;
                }
            }

            return true;
        }
    }
}
