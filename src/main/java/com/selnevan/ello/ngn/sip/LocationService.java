/*
 * Supplies the device's last known network location, a numeric cell area code and a carrier-built
 * header string derived from the current GSM or CDMA cell. The constructor snapshots the cell
 * location for the phone type, and getLabel re-reads it before asking CarrierRules for the header,
 * which is then cached through PhoneUtils. start() launches a thread with its own Looper that
 * registers for network-provider updates, and stop() unregisters the listener and quits that
 * Looper so start() can run again. getLocation caches the last known location until refresh()
 * clears it; the registered listener only logs updates and never feeds that cache.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.LocationSource;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

public class LocationService implements LocationSource {

    /**
     * Written by the worker thread in start() once Looper.prepare has run, and read and cleared by
     * start() and stop() on the caller's thread; non-null means a listener thread is looping.
     */
    protected Looper looper; // looper of the thread receiving location updates
    private Context context;
    private TelephonyInfo cellInfo;
    private Location lastLocation;
    /**
     * Filled according to phone type; only the constructor and getLabel assign these, so getStatus
     * reports the cell seen at the later of those two calls.
     */
    private GsmCellLocation gsmCell = null;
    private CdmaCellLocation cdmaCell;

    private android.location.LocationManager locationManager;

    public LocationService() {
        context = AppContext.getContext();
        cellInfo = TelephonyInfo.getInstance(context);

        if (cellInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) { // GSM
            gsmCell = (GsmCellLocation) cellInfo.getCellLocation();
        }
        if (cellInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) { // CDMA
            cdmaCell = (CdmaCellLocation) cellInfo.getCellLocation();
        }
    }

    @Override
    public Location getLocation() {
        Log2.Logger2.info("SmartChat:NgnLocationService", "Enter getCurrentLocation mLocation" + lastLocation);

        // A null cache, on the first call or after refresh(), triggers a fresh last-known query;
        // if that also returns null, the next call queries again.
        if (lastLocation == null)
            lastLocation = getBestLocation(AppContext.getContext());

        Log2.Logger2.info("SmartChat:NgnLocationService", "Exit getCurrentLocation mLocation" + lastLocation);

        return lastLocation;
    }

    @Override
    public int getStatus() {
        // Zero stands for unknown: it is returned when the cell is missing or reports -1, or when
        // the phone is neither GSM nor CDMA. For CDMA the network id takes the place of the LAC.
        int lac = 0;

        Log2.Logger2.info("SmartChat:NgnLocationService", "Enter getLAC ()");

        if (cellInfo != null && cellInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) { // GSM
            if (gsmCell != null && gsmCell.getLac() != -1)
                lac = gsmCell.getLac();
        } else if (cellInfo != null && cellInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) { // CDMA
            if (cdmaCell != null && cdmaCell.getNetworkId() != -1)
                lac = cdmaCell.getNetworkId();
        }

        Log2.Logger2.info("SmartChat:NgnLocationService", "Exit getLAC() Lac is : " + lac);

        return lac;
    }

    @Override
    public boolean start() {
        boolean result = false;

        Log2.Logger2.info("SmartChat:NgnLocationService", "start enter()");

        // Start location listener
        if (looper == null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    Log2.Logger2.info("SmartChat:NgnLocationService", "Observer Looper enter()");
                    // prepare must run before the no-argument Handler below, which binds to this
                    // thread's Looper and would throw without one.
                    Looper.prepare();
                    looper = Looper.myLooper();
                    // Handler bound to this thread's looper
                    Handler h = new Handler();
                    // Posted to the new Looper so requestLocationUpdates runs on this thread, and
                    // the listener's callbacks are then delivered here.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            locationManager = (android.location.LocationManager) AppContext.getContext()
                                    .getSystemService(Context.LOCATION_SERVICE);
                            // network
                            if (locationManager
                                    .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                                // Minimum time between updates is 600000 ms, that is ten minutes,
                                // and minimum distance is 30 metres.
                                locationManager.requestLocationUpdates(
                                        android.location.LocationManager.NETWORK_PROVIDER, 600000L,
                                        30.0F, locationListener);
                            } else {
                                Log2.Logger2.info("SmartChat:NgnLocationService",
                                        "registerForLocationChange NETWORK_PROVIDER &  GPS_PROVIDER are not enabled");
                            }

                        }
                    });
                    // Blocks until stop() calls quit(), after which the exit is logged and the
                    // thread ends.
                    Looper.loop();
                    Log2.Logger2.info("SmartChat:NgnLocationService", "Looper exit()");
                }
            });
            t.start();
        }

        Log2.Logger2.info("SmartChat:NgnLocationService", "start leave()");

        result = true;

        return result;
    }

    @Override
    public boolean stop() {
        // locationManager stays null until the posted runnable has run, so a stop() right after
        // start() may skip removeUpdates while still quitting the Looper below.
        if (locationManager == null || locationListener == null) {
            Log2.Logger2
                    .warn("SmartChat:NgnLocationService",
                            "Either locationManager or locationListener is null. No need to stop listening to location updates");
        } else {
            Log2.Logger2.warn("SmartChat:NgnLocationService",
                    "stopped listening to location updates");
            // This unregisters the listener; the looper thread is quit below.
            locationManager.removeUpdates(locationListener);
        }
        if (looper != null) {
            // Clearing the field lets a later start() spawn a new thread.
            looper.quit();
            looper = null;
        }
        return true;
    }

    @Override
    public String getLabel() {
        String paniString = null;

        CarrierRules carrierRules;
        Log2.Logger2.info("SmartChat:NgnLocationService", "Enter getCoveragePani ()");

        carrierRules = AppLibBridge.getAppLib();
        ConnectivityManager conMgr = (ConnectivityManager) AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Without the connectivity manager the method returns null before the cell snapshot is
        // refreshed or any header is cached.
        if (conMgr == null) {
            Log2.Logger2.warn("SmartChat:NgnLocationService",
                    "Not able to get the connectivity manager");
            return null;
        }

        // Re-reading the cell here also updates what getStatus reports afterwards.
        if (cellInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) { // GSM
            gsmCell = (GsmCellLocation) cellInfo.getCellLocation();
        }
        if (cellInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) { // CDMA
            cdmaCell = (CdmaCellLocation) cellInfo.getCellLocation();
        }

        // With no CarrierRules the result stays null and nothing is cached.
        if (carrierRules != null) {
            paniString = carrierRules.getCarrierSpecificCellularPaniHeader2(gsmCell, cdmaCell);
        }
        if (paniString != null) {
            Log2.Logger2.info("SmartChat:NgnLocationService", "getCoveragePani returned " + paniString);
            PhoneUtils.addPani2Cache(paniString);
        }

        Log2.Logger2.info("SmartChat:NgnLocationService", "Exit getCoveragePani()");

        return paniString;

    }

    @Override
    public void refresh() {
        Log2.Logger2.info("SmartChat:NgnLocationService", "Enter resetLocation , mLocation is "
                + lastLocation);
        // Only clears the cache; the next getLocation call does the actual query.
        lastLocation = null;
        Log2.Logger2.info("SmartChat:NgnLocationService",
                "After reseting, mLocation is " + lastLocation);
    }

    /**
     * Kept in a final field so stop() passes removeUpdates the same instance that start()
     * registered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log2.Logger2.info("SmartChat:NgnLocationService", "Enter onLocationChanged location "
                    + location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    // Get the last best known location
    private static Location getBestLocation(Context context) {
        // Only the network provider is consulted; GPS is never asked.
        Location lastBestLocation = getLocationByProvider("network", context);
        Log2.Logger2.info("SmartChat:NgnLocationService", "In getBestLocation ");
        return lastBestLocation;
    }

    // Get the last know location from a specific provider
    private static Location getLocationByProvider(String provider, Context context) {
        Location location = null;
        Log2.Logger2.info("SmartChat:NgnLocationService", "Enter getLocationByProvider ");
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            // A disabled provider gives null, and an IllegalArgumentException for an unknown
            // provider is logged and also gives null.
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
            Log2.Logger2.info("New Location Receiver", "Cannot access Provider " + provider);
        }
        Log2.Logger2.info("SmartChat:NgnLocationService", "Exit getLocationByProvider");
        return location;

    }

}
