/*
 * Connects library code to the hosting app through one callback object. The app implements
 * AppLibInterface and passes it to the static registerWithAppInstance, which stores it in three
 * public static fields. Library code then reaches app behaviour such as notifications, messaging,
 * call control and lifecycle through those fields. Assets reads the server trust store through the
 * same object, so registration has to happen first. Carrier rules come separately, from static
 * getters that return a singleton and never touch the registered object.
 */
package com.selnevan.ello.registration;

import android.content.Context;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.PhoneDataItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class AppLibBridge {

	/**
	 * Callback contract the app fulfils: every abstract method must be implemented, while each
	 * default method forwards to exactly one abstract method and needs no implementation of its
	 * own.
	 */
	public interface AppLibInterface {

		public void stopSystemExitTimer();
		public void startRecoveryOptionUI();
		public void operation();
		public void commit();
		public void createVoiceMailNotification();
		public void  clearVoiceMailNotification();
		public void  rollback();
		public void  clearActiveCallNotifications(Context context);
		public void  dispose();
		public void  dismissCdvMenu();
		public void  clearWiFiCallingNotification();
		public void  runSystemExitTimer();
		public void  onConferenceCallConnected(long sessionId);
		public void  setFlag(String Name,  boolean isValue);
		public void  showNotification(Context context,  boolean isValue,  boolean value2);
		public void setClearCount(int count);
		public boolean isDualImsiMode();
		public boolean reportHandoverStatus(int status);
		public boolean isUiReady();
		public boolean isAppInForeground();
		public boolean isExitRequired();
		public boolean isConversationVisible();
		public boolean isGroupConversationVisible();
		public boolean isReady();
		public boolean isRegistered();
		public boolean isLocked();
		public boolean isUnreadNotificationShowing();
		public boolean handoutCall(String number,  String stn);
		public int sendMms(Context context,  String[] recipients,  String message);
		public int getVisibleGroupThreadId();
		public int getActiveGroupId();
		public int getClearCount();
		public InputStream openInputStream(Context context);
		public String getActiveConversationNumber();
		public String getPrivateNumber();
		public String getSelfNumber();
		public String buildRecipientList(LinkedHashSet<NgnPhoneNumber> members);
		public ArrayList<Integer> findEmojiLocations(String message);

		public void setRecoveryPending(boolean newState);
		public void setVisible( Context context,  boolean fromState);
		public void startServiceActivationStartActivity( Context context,  boolean isPopup);

		public void cancelNotification(Context context);
		public void onIncomingCall(Context context, AvSession session, long sessionId);
		public void initEmoticonsParser(Context context);
		public void updateMissedCallNotification(long timestamp, String number);

		public void handleMmsPdu(Context context, byte[] pdu);
		public void showPopupForEmergencyRedirect(String number);
		public void onCallTerminated(String number, long sessionId);
		public void showToast(int toastId, Context context);
		public void removeParticipant(long sessionId, String number);
		public void restoreMmsMessageToDb(PhoneDataItem item);
		public int[] getIndexTable();

		// Callbacks the library calls that have no counterpart above: the app implements them.
		public void terminateApp(Context context, boolean removeTask);
		public void start();
		public void dismissHomeDialog();
		public void releaseResources();
		public boolean canPlaceCall();
		public void placeCall(String uri);
		public void onCellularCallStarted();
		public void refreshCallUi();
		public void routeMmiCall(String mmiNumber, boolean overCellular);
		public void notifyNotDefaultApp(Context context);
		public boolean isValidSim();
		public boolean usesImpiForImsi();
		public boolean isForceRegisterAllowed();
		public boolean isAppDeactivationPending();
		public void deactivateApp();
		public void notifyTokenValidityStarted();
		public void registerAppLib(Context context, boolean restart);
		public void deregisterAppLib(Context context, boolean restart);
		public void continueLaunch();
		public void attachContext(Context context);
		public void notifyDeactivated();
		public String getUnknownNumber();

		// The names callers use for the callbacks above that do the work.
		default void terminate(Context context, boolean removeTask) { terminateApp(context, removeTask); }
		default void killApp(Context context, boolean removeTask) { terminateApp(context, removeTask); }
		default void notifyWiFiMissedCall(long count, String number) { updateMissedCallNotification(count, number); }
		/**
		 * getPrivateNumberLabel, getOwnNumber and getServiceUri all return getPrivateNumber(), so
		 * the three give the same string.
		 */
		default String getPrivateNumberLabel() { return getPrivateNumber(); }
		default String getOwnNumber() { return getPrivateNumber(); }
		default String getServiceUri() { return getPrivateNumber(); }
		default String getCallerName() { return getUnknownNumber(); }
		/**
		 * Reports expiry exactly when isLocked() is true; handleClientVersionExpired reacts by
		 * calling rollback().
		 */
		default boolean isClientVersionExpired() { return isLocked(); }
		default void handleClientVersionExpired() { rollback(); }
		default void clearPendingState() { releaseResources(); }
		default String getCachedNumber() { return getActiveConversationNumber(); }
		/**
		 * Despite the shared name, this returns the boolean from canPlaceCall() and is unrelated
		 * to the static getAppLib of the outer class, which returns carrier rules.
		 */
		default boolean getAppLib() { return canPlaceCall(); }
		/**
		 * Takes a URI and places a call with it; the static overload of the same name in the outer
		 * class takes the callback object and stores it instead.
		 */
		default void registerWithAppInstance(String uri) { placeCall(uri); }
		default boolean isAppRegistered() { return isValidSim(); }
		/**
		 * isImsiFromImpi, isImsiDerivedFromImpi, usesImpiIdentity and isIsimAvailable all return
		 * usesImpiForImsi(), so they always agree.
		 */
		default boolean isImsiFromImpi() { return usesImpiForImsi(); }
		default boolean isImsiDerivedFromImpi() { return usesImpiForImsi(); }
		default boolean usesImpiIdentity() { return usesImpiForImsi(); }
		default boolean isIsimAvailable() { return usesImpiForImsi(); }
	}

	/** The server trust store, opened through the app. */
	public static class Assets {
		/**
		 * Requires registerWithAppInstance to have run first: until then appInterface is null and
		 * this call throws NullPointerException.
		 */
		public static InputStream openServerTrustStore(Context context) {
			return appInterface.openInputStream(context);
		}
	}

	//-----------------Singleton Methods Start------------------//
	public static void registerWithAppInstance(AppLibInterface appInterface) {
		Logger2.info("SmartChat:AppLibIntf", "registerWithAppInstance");
		// All three fields receive the same object, so code reading any of them reaches one
		// implementation; a later call replaces all three at once, and passing null clears them.
		AppLibBridge.appInterface = appInterface;
		AppLibBridge.appLib = appInterface;
		AppLibBridge.settings = appInterface;
	}

	/** The SIM check failed: the app learns of it through the activation screen that calls this. */
	public static void onSimCheckFailed() {
		// Only writes a log line; it changes no state and calls nothing on the registered
		// callbacks.
		Logger2.info("SmartChat:AppLibIntf", "onSimCheckFailed");
	}

	/**
	 * Null until registerWithAppInstance runs; appLib and settings below hold the same reference
	 * once that call has run.
	 */
	public static AppLibInterface appInterface = null;
	public static AppLibInterface appLib = null;
	public static AppLibInterface settings = null;
	/**
	 * Static and independent of registration: it returns the carrier rules singleton from its
	 * getInstance(), so no callback object needs to be set.
	 */
	public static CarrierRules getAppLib() {
		return com.ixvolia.ello.carrier.CarrierRules.getInstance();
	}

	/**
	 * Another name for getAppLib(), returning the same singleton.
	 */
	public static CarrierRules getCarrierRules() {
		return getAppLib();
	}
	//-----------------Singleton Methods End------------------//
}
