/*
 * Picks a dual-SIM provider for the running device once per process and exposes it through the
 * abstract operations its subclasses implement. getInstance chooses by API level first. Levels 24
 * and up, and levels 22–23, each try one provider and keep it only if isSupported() agrees, while
 * older levels match brand and model strings against a fixed table. The chosen provider is cached
 * in a static field, and each caller's context is stored for subclasses. Shared helpers let
 * subclasses reach hidden system services by reflection and probe the SMS and call-log tables for
 * per-SIM columns.
 */
package com.selnevan.ello.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;

import com.selnevan.ello.sim2.DualSimManager;
import com.selnevan.ello.sim.LenovoSimManager;
import com.selnevan.ello.device.dualsim.Lollipop22TdmProvider;
import com.selnevan.ello.sim3.MotorolaSimManager;
import com.selnevan.ello.i.nougat.Nougat24Tdm;
import com.selnevan.ello.i.samsung.SamsungTdm;
import com.selnevan.ello.sim4.SonyDualSimInfo;
import com.selnevan.ello.sim.xiaomi.XiaomiSimInfo;
import com.selnevan.ello.telephony.dualsim.YurekaSimInfo;
import com.selnevan.ello.sim5.ZteSimInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.activation.Log2.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Device Manager Class
 *
 */
public abstract class DeviceManager {
	
	/**
	 * Overwritten by every getInstance call, even when the cached provider is returned, so
	 * subclasses always see the latest caller's context.
	 */
	protected static Context context;
	
	/**
	 * Stays null after a failed detection, so each later getInstance call repeats the whole
	 * selection instead of remembering the failure.
	 */
	private static DeviceManager instance;
	
	public synchronized static DeviceManager getInstance (Context ctx) {
		context = ctx;
		// Once a provider is set, it is returned unchanged and no detection runs again for the
		// life of the process.
		if (instance != null)
			return instance;
		Logger2.debug("SmartChat:DeviceManager","Brand : "+Build.BRAND + " Model : "+Build.MODEL);

		// Example: on API 23 the first test fails and the second passes, so the level-22 provider
		// is tried; on API 21 both fail and the brand table below decides.
		if (Build.VERSION.SDK_INT >= 24) {
			instance = Nougat24Tdm.getInstance(ctx);
			if (instance.isSupported())
				return instance;
			// Clearing the field before returning null means callers get null rather than a
			// provider that reported itself unusable, and the next call tries again.
			instance = null;
			return null;
		} else if (Build.VERSION.SDK_INT >= 22) {
			instance = Lollipop22TdmProvider.getInstance(ctx);
			if (instance.isSupported())
				return instance;
			instance = null;
			return null;
		} else {
			// Brand and model are lowercased and trimmed before each comparison, so literals
			// compared with equals must be lowercase, and equalsIgnoreCase covers literals with
			// capitals. Unlike the two branches above, providers picked here are returned without
			// calling isSupported().
			if ( "samsung".equals(Build.BRAND.toLowerCase().trim())) {
				if ("sm-g530h".equals(Build.MODEL.toLowerCase().trim()) ||
                    "gt-i9082l".equals(Build.MODEL.toLowerCase().trim()) ||
                    "sm-g7102".equals(Build.MODEL.toLowerCase().trim()) ) {
					instance = SamsungTdm.getInstance(ctx);
                } else {
					instance = null;
				}
			} else if ( "htc".equals(Build.BRAND.toLowerCase().trim())) {
				// A listed brand with no provider leaves instance null and reaches the shared
				// return at the end.
				instance = null;
			} else if ("sony".equals(Build.BRAND.toLowerCase().trim())) {
				if ("e2363".equals(Build.MODEL.toLowerCase().trim())) {
					instance = SonyDualSimInfo.getInstance(ctx);
				} else {
					instance = null;
				}
			} else if ("motorola".equals(Build.BRAND.toLowerCase().trim()) ||
                       "intex".equals(Build.BRAND.toLowerCase().trim()) || 
                       "Gionee".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) {
					if ("xt1068".equals(Build.MODEL.toLowerCase().trim()) ||
							"motoe2(4g-lte)".equals(Build.MODEL.toLowerCase().trim()) ||
							"cloud 4g star".equals(Build.MODEL.toLowerCase().trim()) ||
							"F103".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
						instance = MotorolaSimManager.getInstance(ctx);
					} else {
						instance = null;
					}
            } else if ("lenovo".equals(Build.BRAND.toLowerCase().trim()) ||
                       "vivo".equals(Build.BRAND.toLowerCase().trim())) {
                if ("lenovo a6000".equals(Build.MODEL.toLowerCase().trim()) ||
                    "vivo y51l".equals(Build.MODEL.toLowerCase().trim())) {
                    instance =  LenovoSimManager.getInstance(ctx);
                } else {
                    instance = null;
                }
            } else if ("micromax".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) || 
                       "sony".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) ||
                       "LGE".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) ||
                       "Asus".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) {
                if ("micromax e471".equals(Build.MODEL.toLowerCase().trim()) ||
                    "Redmi 2 Prime".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()) ||
                    "E2363".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()) ||
                    "E471".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()) ||
                    "LG-H630D".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()) ||
                    "YU5010A".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()) || 
                    "ASUS_Z00AD".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
                        instance = DualSimManager.getInstance(ctx);
                } else {
                    instance = null;
                }
            } else if ("Xiaomi".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) {
                if ("2014818".equals(Build.MODEL.toLowerCase().trim())) {
                    instance = XiaomiSimInfo.getInstance(ctx);
                } else {
                    instance = null;
                }
            } else if ("ZTE".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) {
                if ("ZTE Blade S6 Plus".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
                    Logger2.debug("SmartChat:DeviceManager","ZTE Blade S6 Plus Model");
                    instance = ZteSimInfo.getInstance(ctx);
                } else {
                    instance = null;
                }
            } else if ("YU".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())){
                if ("YU5510A".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())){
                    Logger2.debug("SmartChat:DeviceManager","Yureka : YU5510A model");
                    instance = YurekaSimInfo.getInstance(ctx);
                } else {
                    instance = null;
                }
            } else {
				// Only unknown brands are logged; a listed brand with an unlisted model also ends
				// with null, but through the final return.
				Logger2.debug("SmartChat:DeviceManager", "Brand "+Build.BRAND+"is not supported");
				instance = null;
				return null;
			}
			
			return instance;
		}
	}

	/**
	 * Looks up a system service binder by name and wraps it through the given AIDL interface's Stub.
	 */
	protected Object getServiceInterface(String serviceName, String serviceClass) 
				throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, 
				IllegalArgumentException, InvocationTargetException {
		// android.os.ServiceManager is not public API, so it is loaded by name and its static
		// getService(String) is invoked with a null receiver to obtain the raw binder.
		Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
		Method getService = ServiceManager.getDeclaredMethod("getService", String.class); //$NON-NLS-1$
		getService.setAccessible(true);
		Object retbinder = getService.invoke(null, serviceName);
		// The AIDL-generated nested Stub class is found by appending $Stub, so a serviceClass of
		// a.b.IFoo loads a.b.IFoo$Stub. Its static asInterface turns the binder into a callable
		// interface object. Lookup or invocation failures propagate as the declared checked
		// exceptions.
		Class<?> Stub = Class.forName(serviceClass + "$Stub"); //$NON-NLS-1$
		Method asInterface = Stub.getDeclaredMethod("asInterface", IBinder.class); //$NON-NLS-1$
		asInterface.setAccessible(true);
		return asInterface.invoke(null, retbinder);
	}
	
	/**
	 * Each provider subclass implements these; getInstance can return null, so callers must check
	 * before using any of them.
	 */
	public abstract boolean handleIntent(Intent intent);
	public abstract String getNameForId(long phoneId);	
	public abstract String getNameForCode(int code);
	public abstract String getName();
	public abstract String getStatusNameForId(long statusId);
	public abstract String getStatusName();
	public abstract String getTypeNameForId(long phoneId);
	public abstract String getTypeName();
	public abstract int getIntForCode(int code);
	public abstract int getStatusForCode(int code);
	public abstract String getDisplayNameForId(long id);
	public abstract boolean isSupported();
	public abstract String getNumberForId(long smsIdToResend);
	public abstract String getBodyForId(long smsIdToResend);	
	public abstract boolean sendMultipartText(String number, String hookData, ArrayList<String> arrayList, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int sub_id);
	public abstract void sendMessage(Context context, String msgNumber, int slotId);
	public abstract String getAddressForId(long id);
	public abstract int getSubIdForId(long id);
	public abstract String getThreadNameForId(long newId);
	
	/**
	 * Reports whether the SMS store has a phone_id column. The query requests every column of
	 * every message, and the column check runs only when at least one row comes back, so an empty
	 * SMS store yields false even if the column exists.
	 */
	public boolean hasPhoneIdInSmsTable() {
		Uri uriSms = Uri.parse("content://sms/");
        Cursor c = null;
        try {
            c = AppContext.getContext()
            		.getContentResolver()
            		.query(uriSms, null, null, null, null);
            if (c!=null && c.getCount()>0){
                int column = c.getColumnIndex("phone_id"); //$NON-NLS-1$
                if( column > -1 ) {
                	Logger2.debug("SmartChat:DeviceManager","isPhoneIdExistsInMessageTable : true"); //$NON-NLS-1$
                    return true;
                }
            }
            Logger2.debug("SmartChat:DeviceManager","isPhoneIdExistsInMessageTable : false"); //$NON-NLS-1$
		} catch( Exception ex ) {
	    	Logger2.error("SmartChat:DeviceManager",ex.toString());
	    	return false;
	    } finally {
            if (c != null)
            	c.close();
        }
        return false;
	}

	/**
	 * Same probe against the call log for subscription_component_name, but without a row-count
	 * test: a cursor with zero rows still carries column names, so an empty call log can still
	 * return true.
	 */
	public boolean hasSubscriptionColumnInCallLog() {
		Uri uriSms = CallLog.Calls.CONTENT_URI;
        Cursor c = null;
        try {
            c = AppContext.getContext()
            		.getContentResolver()
            		.query(uriSms, null, null, null, null);
            if (c!=null){
                int column = c.getColumnIndex("subscription_component_name"); //$NON-NLS-1$
                if( column > -1 ) {
                	Logger2.debug("SmartChat:DeviceManager","isSubscriptionCompNameExistsInCallLogTable : true"); //$NON-NLS-1$
                    return true;
                }
            }
            Logger2.debug("SmartChat:DeviceManager","isSubscriptionCompNameExistsInCallLogTable : false"); //$NON-NLS-1$
		} catch( Exception ex ) {
	    	Logger2.error("SmartChat:DeviceManager",ex.toString());
	    	return false;
	    } finally {
            if( c != null )
            	c.close();
        }
        return false;
	}
}
