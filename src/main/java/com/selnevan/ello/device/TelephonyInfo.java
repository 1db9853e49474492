package com.selnevan.ello.device;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.PhoneUtils;
import common.check.Assert;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This class wll give information related to Telephony, i.e. Device Id,
 * Subscriber Id, SIN serial no etc.
 * 
 */
public class TelephonyInfo {
	private static final String TAG = "SmartChat:IxvoliaTelephonyManager";

	protected static TelephonyInfo instance;

	/**
	 * Runs during construction. getTelephonyManager sees the field still null and looks the
	 * service up, so SmartChatApplication's context must be available before the first getInstance
	 * call. Methods that read this field directly, rather than through the getter, rely on this
	 * initializer.
	 */
	TelephonyManager telephonyManager = getTelephonyManager();
	SubscriptionManager subscriptionManager;

	private TelephonyInfo() {
	}

	/**
	 * Retrieves singleton instance of this class.
	 * 
	 * @param context
	 *            Not used.
	 * @return The singleton instance of this class.
	 */
	public static synchronized TelephonyInfo getInstance(Context context) {

		if (instance != null) {
			return instance;
		}

		instance = new TelephonyInfo();

		return instance;
	}
	
	/**
	 * Any non-negative slot index counts as valid.
	 */
	public static boolean isValidSlotId(int slotId) {
		return slotId > -1;
	}

	/**
	 * Any non-negative subscription ID counts as valid.
	 */
	public static boolean isValidSubscriptionId(int subscriptionId) {
		return subscriptionId > -1;
	}
	
	/**
	 * Created on first use and cached in the field for later calls.
	 */
	private SubscriptionManager getSubscriptionManager() {
		if (subscriptionManager == null) {
			subscriptionManager = (SubscriptionManager) SmartChatApplication
					.getContext().getSystemService(
							Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		}

		return subscriptionManager;
	}

	private TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) SmartChatApplication
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		}
		return telephonyManager;
	}

	public String getDeviceIdBySlotId(int slotId) {

		String deviceId = null;
		// On dual-SIM devices at API 21 or later, the value comes from DeviceManager for this
		// slot. It is read only when getSubscriberId2 returns non-null, and that method also
		// returns the default subscription's ID when the slot lookup fails.
		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {
			String subscriberId = getSubscriberId2(slotId);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				deviceId = DeviceManager.getInstance(AppContext.getContext())
						.getNameForCode(slotId);
			}
		} else {

			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		}

		Logger2.debug(TAG, "getDeviceIdBySlotId : deviceId : " + deviceId
				+ " for slotId : " + slotId);

		// Normalize to 15 characters ending in "0"
		if (deviceId != null && deviceId.length() == 14) {
			deviceId = deviceId + "0";
			return deviceId;
		} else if (deviceId != null && deviceId.length() == 15) {
			deviceId = deviceId.substring(0, 14) + "0";
			return deviceId;
		} else
			return deviceId;
	}

	/**
	 * Returns the phone number string for line 1.
	 * <p>
	 * Requires Manifest.permission.READ_PHONE_STATE
	 */
	@Nullable
	public String getLine1Number2(int slotIndex) {
		String phoneNumber = null;

		// The slot must be non-negative, and this is checked before any API-level branch runs.
		Assert.isTrue("Invalid SIM slot ID: " + slotIndex, isValidSlotId(slotIndex));

		// API 24 and later use a TelephonyManager bound to the slot's subscription ID. Each failed
		// step logs and returns null.
		if (Build.VERSION.SDK_INT >= 24) {
			// API level >= 24
			final SubscriptionInfo subscriptionInfo = getSubscriptionManager()
					.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);

			if (subscriptionInfo == null) {
				if (AppLogger.errorEnabled)
					AppLogger
							.error(TAG,
									"getLine1Number() SubscriptionInfo is null for SIM slot index "
											+ slotIndex);

				return null;
			}

			final int subscriptionId = subscriptionInfo.getSubscriptionId();

			if (!isValidSubscriptionId(subscriptionId)) {
				if (AppLogger.errorEnabled)
					AppLogger
							.error(TAG,
									"getLine1Number() SubscriptionId "
											+ subscriptionId
											+ " is invalid for SIM slot index "
											+ slotIndex);

				return null;
			}

			// Check the per-subscription manager before using it, since a null here ends the
			// lookup.
			final TelephonyManager telephonyManager = getTelephonyManager()
					.createForSubscriptionId(subscriptionId);
			if (telephonyManager == null) {
				if (AppLogger.errorEnabled)
					AppLogger.error(TAG,
							"getLine1Number() TelephonyManager is null for SubscriptionId "
									+ subscriptionId + "SIM slot index "
									+ slotIndex);
				return null;
			}

			// Returned as is, with no fallback to the default manager.
			return telephonyManager.getLine1Number();
		}

		// API level >= 22
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			// 22 =< API level < 24

			final SubscriptionInfo subscriptionInfo = getSubscriptionManager()
					.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
			if (subscriptionInfo == null) {
				if (AppLogger.errorEnabled)
					AppLogger
							.error(TAG,
									"getLine1Number() SubscriptionInfo is null for SIM slot index "
											+ slotIndex);
				return null;
			}

			// On API 22 and 23 the number comes from SubscriptionInfo instead of from a
			// TelephonyManager.
			return subscriptionInfo.getNumber();
		}

		// API level = 21
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			// API 21 reaches SubscriptionManager.getSubId through reflection and invokes it with a
			// null receiver, so it is called as a static method. A null or empty result array
			// makes the indexing below throw, which ends in the Throwable catch and returns null.
			try {
				// + SubscriptionManager.getSubId(slotIndex)[0]
				long subscriptionId = 0;
				long[] subscriptionIds = null;
				Method method = ReflectUtils
						.findMethod(
								ReflectUtils
										.classForName("android.telephony.SubscriptionManager"),
								"getSubId", Integer.TYPE);
				subscriptionIds = (long[]) method
						.invoke(null, new Object[] { Integer.valueOf(slotIndex) });
				// Only the first subscription ID for the slot is used.
				subscriptionId = subscriptionIds[0];

				final Method getLine1NumberForSubscriber = ReflectUtils
						.findMethod(getTelephonyManager().getClass(),
								"getLine1NumberForSubscriber", Long.TYPE);
				return (String) getLine1NumberForSubscriber.invoke(
						getTelephonyManager(),
						Long.valueOf(subscriptionId));
			} catch (IllegalAccessException e) {
				if (AppLogger.errorEnabled)
					AppLogger.error(TAG,
							"getLine1Number() API level = "
									+ Build.VERSION.SDK_INT + ". "
									+ e.getMessage());
				return null;
			} catch (InvocationTargetException e) {
				if (AppLogger.errorEnabled)
					AppLogger.error(TAG,
							"getLine1Number() API level = "
									+ Build.VERSION.SDK_INT + ". "
									+ e.getMessage());
				return null;
			} catch (Throwable ex) {
				// Any other failure, including errors thrown from the reflective lookup, returns
				// null without logging.
				return null;
			}
		}

		// API level < 21
		else
			try {

				// Only this branch can reach the default-manager fallback below. The branches for
				// API 21 and later return their own result directly, even when it is null.
				final DeviceManager deviceManager = DeviceManager
						.getInstance(SmartChatApplication.getContext());
				if (deviceManager != null) {
					final long subscriptionId = deviceManager
							.getStatusForCode(slotIndex);
					phoneNumber = deviceManager.getNameForId(subscriptionId);
				}
			} catch (Exception e) {
				if (AppLogger.errorEnabled)
					AppLogger.error(TAG,
							"getLine1Number() API level = "
									+ Build.VERSION.SDK_INT + ". "
									+ e.getMessage());
			}

		// If the above ways are not working then do it with the deprecated
		// mechanism.
		if (null == phoneNumber)
			phoneNumber = getTelephonyManager().getLine1Number();

		return phoneNumber;
	}

	/**
	 * Returns the alphabetic name of current registered operator.
	 * <p>
	 * Availability: SIM state must be {@link TelephonyManager#SIM_STATE_READY}
	 */
	public String getSimOperatorName(int slotIndex) {

		String simOperatorName = null;
		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {

			// The DeviceManager lookup runs even when the subscriber check below fails and its
			// result goes unused.
			long slot = DeviceManager.getInstance(AppContext.getContext())
					.getStatusForCode(slotIndex);
			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simOperatorName = DeviceManager.getInstance(AppContext.getContext())
						.getBodyForId(slot);
			}
		} else {

			// This non-dual-SIM path ignores slotIndex and reads the default subscription.
			if (telephonyManager != null) {
				simOperatorName = telephonyManager.getSimOperatorName();
			}
		}

		Logger2.debug(TAG, "getSIMOperatorName : simOperatorName : "
				+ simOperatorName + " for slotId : " + slotIndex);
		return simOperatorName;
	}

	/**
	 * Returns the serial number of the SIM, if applicable.
	 * <p>
	 * Requires Manifest.permission.READ_PHONE_STATE
	 */

	public String getSimSerialNumber(int slotIndex) {
		String simSerialNumber = null;

		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {

			long slot = DeviceManager.getInstance(AppContext.getContext())
					.getStatusForCode(slotIndex);

			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simSerialNumber = DeviceManager.getInstance(AppContext.getContext())
						.getAddressForId(slot);
			}
		} else {

			if (telephonyManager != null) {
				simSerialNumber = telephonyManager.getSimSerialNumber();
			}
		}

		// Logs the SIM serial number under the operator-name label.
		Logger2.debug(TAG, "getSIMOperatorName : simOperatorName : "
				+ simSerialNumber + " for slotId : " + slotIndex);
		return simSerialNumber;
	}

	/**
	 * Returns the ISO country code equivalent for the SIM provider's country
	 * code.
	 */

	public String getSimCountryIso(int slotIndex) {
		String simCountryIso = null;

		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {

			long slot = DeviceManager.getInstance(AppContext.getContext())
					.getStatusForCode(slotIndex);

			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simCountryIso = DeviceManager.getInstance(AppContext.getContext())
						.getDisplayNameForId(slot);
			}
		} else {

			if (telephonyManager != null) {
				simCountryIso = telephonyManager.getSimCountryIso();
			}
		}

		Logger2.debug(TAG, "getSimCountryIso : simCountryIso : " + simCountryIso
				+ " for slotId : " + slotIndex);
		return simCountryIso;
	}

	/**
	 * Returns the MCC+MNC (mobile country code + mobile network code) of the
	 * provider of the SIM. 5 or 6 decimal digits.
	 */

	public String getSimOperator(int slotIndex) {
		String simOperator = null;
		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {

			long slot = DeviceManager.getInstance(AppContext.getContext())
					.getStatusForCode(slotIndex);

			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simOperator = DeviceManager.getInstance(AppContext.getContext())
						.getNumberForId(slot);
			}
		} else {

			if (telephonyManager != null) {
				simOperator = telephonyManager.getSimOperator();
			}
		}

		Logger2.debug(TAG, "getSimOperator : simOperator : " + simOperator
				+ " for slotId : " + slotIndex);
		return simOperator;
	}

	/**
	 * Returns a constant indicating the state of the device SIM card in a slot.
	 */

	public int getSimState(int slotIndex) {
		// Stays SIM_STATE_UNKNOWN when no value is found for the slot or no manager is available.
		int simState = TelephonyManager.SIM_STATE_UNKNOWN;

		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {
			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				// Unlike the other dual-SIM getters, this passes slotIndex directly rather than
				// the value from getStatusForCode.
				simState = DeviceManager.getInstance(AppContext.getContext())
						.getIntForCode(slotIndex);
			}
		} else {

			if (telephonyManager != null) {
				simState = telephonyManager.getSimState();
			}
		}

		Logger2.debug(TAG, "getSimState : simState : " + simState
				+ " for slotId : " + slotIndex);
		return simState;
	}

	/**
	 * Returns the unique subscriber ID, for example, the IMSI for a GSM phone.
	 * Availability: Requires Permission#READ_PHONE_STATE
	 * */

	public String getSubscriberId2(int slotIndex) {
		String subscriberId = null;
		try {
			// API 22 and later call TelephonyManager.getSubscriberId(int) through reflection with
			// the slot's subscription ID. Any exception is logged and leaves subscriberId null, so
			// the length check and fallback below still apply.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// 22 =< API level
				final SubscriptionInfo subscriptionInfo = getSubscriptionManager()
						.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);

				if (subscriptionInfo != null) {
					int subscriptionId = subscriptionInfo.getSubscriptionId();
					if (isValidSubscriptionId(subscriptionId)) {
						Method getSubscriberId = ReflectUtils
								.findMethod(
										getTelephonyManager().getClass(),
										"getSubscriberId", Integer.TYPE);
						subscriberId = (String) getSubscriberId
								.invoke(getTelephonyManager(),
										Integer.valueOf(subscriptionId));
					}
				}
				// API level = 21
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				long[] subscriptionIds = null;

				Method method = ReflectUtils.findMethod(
						ReflectUtils
								.classForName("android.telephony.SubscriptionManager"),
						"getSubId", Integer.TYPE);
				// slotIndex is boxed to Integer for the reflective varargs call. A null array
				// skips the lookup, and an empty array throws and is caught below.
				subscriptionIds = (long[]) method.invoke(null, slotIndex);
				if (subscriptionIds != null) {
					final Method getSubscriberId = ReflectUtils
							.findMethod(getTelephonyManager().getClass(),
									"getSubscriberId", Long.TYPE);
					subscriberId = (String) getSubscriberId.invoke(
							getTelephonyManager(),
							Long.valueOf(subscriptionIds[0]));
				}
				// API level < 21
			} else {
				final DeviceManager deviceManager = DeviceManager
						.getInstance(AppContext.getContext());
				if (deviceManager != null) {
					final long subscriptionId = deviceManager
							.getStatusForCode(slotIndex);
					// The validity check runs on the ID after it is narrowed to int.
					if (isValidSubscriptionId((int) subscriptionId)) {
						subscriberId = deviceManager
								.getThreadNameForId(subscriptionId);
					}
				}
			}
		} catch (Exception e) {
			if (AppLogger.errorEnabled)
				AppLogger.error(TAG,
						"getSubscriberId() API level = "
								+ Build.VERSION.SDK_INT + ". "
								+ e.getMessage());
		}

		Logger2.debug(TAG, "getSubscriberId() subscriberId=" + subscriberId
				+ " for slotId=" + slotIndex);

		// Subscriber IDs of six characters or fewer are discarded, so "123456" becomes null. The
		// default manager's subscriber ID is then used instead, and that value does not depend on
		// slotIndex.
		if ((subscriberId != null) && (subscriberId.length() <= 6))
			subscriberId = null;
		// If the above ways are not working then do it with the deprecated
		// mechanism.
		if (subscriberId == null)
			subscriberId = getTelephonyManager().getSubscriberId();

		return subscriberId;
	}

	/**
	 * Returns the ISO country code equivalent of the current registered
	 * operator's MCC (Mobile Country Code).
	 */

	public String getNetworkCountryIso(int slotIndex) {
		String networkCountryIso = null;

		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {

			long slot = DeviceManager.getInstance(AppContext.getContext())
					.getStatusForCode(slotIndex);

			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				networkCountryIso = DeviceManager.getInstance(
						AppContext.getContext()).getTypeNameForId(slot);
			}
		} else {

			if (telephonyManager != null) {
				networkCountryIso = telephonyManager.getNetworkCountryIso();
			}
		}

		Logger2.debug(TAG, "getNetworkCountryIso : networkCountryIso : "
				+ networkCountryIso + " for slotId : " + slotIndex);
		return networkCountryIso;
	}

	/**
	 * Returns the numeric name (MCC+MNC) of current registered operator.
	 * <p>
	 * Availability: Only when user is registered to a network. Result may be
	 * unreliable on CDMA networks (use {@link #getPhoneType()} to determine if
	 * on a CDMA network).
	 */

	public String getNetworkOperator(int slotIndex) {
		String networkOperator = null;
		if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 21) {

			long slot = DeviceManager.getInstance(AppContext.getContext())
					.getStatusForCode(slotIndex);

			String subscriberId = getSubscriberId2(slotIndex);
			Logger2.debug(TAG, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				networkOperator = DeviceManager.getInstance(
						AppContext.getContext()).getStatusNameForId(slot);
			}
		} else {

			if (telephonyManager != null) {
				networkOperator = telephonyManager.getNetworkOperator();
			}
		}

		Logger2.debug(TAG, "getNetworkOperator : networkOperator : "
				+ networkOperator + " for slotId : " + slotIndex);
		return networkOperator;
	}

	/**
	 * Returns a constant indicating the call state on the device.
	 */

	public int getCallState(int slotIndex) {
		// 0 matches TelephonyManager.CALL_STATE_IDLE. It is returned when there is no manager.
		// slotIndex is only logged, and the state always comes from the default manager.
		int callState = 0;

		if (telephonyManager != null) {
			callState = telephonyManager.getCallState();
		}

		Logger2.debug(TAG, "getCallState : callState : " + callState
				+ " for slotId : " + slotIndex);
		return callState;
	}

	/** The radio network type (a TelephonyManager.NETWORK_TYPE_ value); like getCallState, from the default manager. */
	public int getNetworkType(int slotIndex) {
		return telephonyManager == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : telephonyManager.getNetworkType();
	}

	/**
	 * Returns the information on all cell info queried from all radios on the
	 * device including the camped/registered cells. If the camped/registered
	 * cells can be identified, they will send out CellInfo object with
	 * isRegistered() = true. This is a only a snapshot and not continuously
	 * updated.
	 */

	public List<CellInfo> getAllCellInfo() {

		// Returns null when there is no manager, so callers must handle null as well as an empty
		// list.
		if (telephonyManager != null) {
			return telephonyManager.getAllCellInfo();
		}
		return null;

	}

	/**
	 * Returns the current location of the device.
	 */

	public CellLocation getCellLocation() {

		CellLocation cellLocation = null;
		if (telephonyManager != null) {
			cellLocation = telephonyManager.getCellLocation();
		}

		Logger2.debug(TAG, "getCellLocation : cellLocation : " + cellLocation);
		return cellLocation;
	}

	/**
	 * Returns a constant indicating the device phone type. This indicates the
	 * type of radio used to transmit voice calls.
	 */

	public int getPhoneType() {
		// 0 matches TelephonyManager.PHONE_TYPE_NONE and is returned when there is no manager.
		int phoneType = 0;

		if (telephonyManager != null) {
			phoneType = telephonyManager.getPhoneType();

		}

		Logger2.debug(TAG, "getPhoneType : phoneType : " + phoneType);
		return phoneType;
	}

}
