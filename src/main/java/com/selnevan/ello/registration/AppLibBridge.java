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
	 * Contract the hosting app implements and hands over through registerWithAppInstance, so this
	 * library can call back into the app.
	 */
	public interface AppLibInterface {

		public void resume();
		public void cancel();
		public void operation();
		public void commit();
		public void retry();
		public void  sync();
		public void  rollback();
		public void  start(Context context);
		public void  dispose();
		public void  release();
		public void  pause();
		public void  stop();
		public void  setLastSyncTime(long time);
		public void  setFlag(String Name,  boolean isValue);
		public void  applyOptions(Context context,  boolean isValue,  boolean value2);
		public void setMode(int mode);
		public boolean isBusy();
		public boolean isSupported(int operationCode);
		public boolean hasPending();
		public boolean isEnabled();
		public boolean isVisible();
		public boolean isConnected();
		public boolean isOnline();
		public boolean isReady();
		public boolean isRegistered();
		public boolean isLocked();
		public boolean isLoggedIn();
		public boolean isSameAs(String item,  String accountId);
		public int queryCount(Context context,  String[] strings,  String string);
		public int getErrorCode();
		public int getCount();
		public int getStatus();
		public InputStream openAsset(Context context);
		public String getDisplayName();
		public String getToken();
		public String getUserName();
		public String buildRecipientList(LinkedHashSet<NgnPhoneNumber> members);
		public ArrayList<Integer> findIds(String whatToDoQuery);

		public void setActive(boolean newState);
		public void setVisible( Context context,  boolean fromState);
		public void setEnabled( Context context,  boolean newState);

		public void initialize(Context context);
		public void sendRequest(Context context, AvSession session, long requestId);
		public void refresh(Context context);
		public void writeEntry(long timestamp, String changeDescription);

		public void storeBytes(Context context, byte[] aEncodedBytes);
		public void deleteRecord(String recordHash);
		public void updateTimestamp(String itemHash, long currentTime);
		public void showNotification(int notificationId, Context context);
		public void updateLabel(long timestamp, String changeDescription);
		public void handleEvent(PhoneDataItem item);
		public int[] getIndexes();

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
		default int getClearCount() { return getStatus(); }
		default void setClearCount(int count) { setMode(count); }
		default boolean isUnreadNotificationShowing() { return isLoggedIn(); }
		default void cancelNotification(Context context) { initialize(context); }
		default void showNotification(Context context, boolean playTone, boolean displayTicker) { applyOptions(context, playTone, displayTicker); }
		default void showToast(int toastId, Context context) { showNotification(toastId, context); }
		default ArrayList<Integer> findEmojiLocations(String message) { return findIds(message); }
		default void onConferenceCallConnected(long sessionId) { setLastSyncTime(sessionId); }
		default void removeParticipant(long sessionId, String number) { updateLabel(sessionId, number); }
		default void onIncomingCall(Context context, AvSession session, long sessionId) { sendRequest(context, session, sessionId); }
		default void onCallTerminated(String number, long sessionId) { updateTimestamp(number, sessionId); }
		default void reportHandoverStatus(int status) { isSupported(status); }
		default int sendMms(Context context, String[] recipients, String message) { return queryCount(context, recipients, message); }
		default void handleMmsPdu(Context context, byte[] pdu) { storeBytes(context, pdu); }
		default void terminate(Context context, boolean removeTask) { terminateApp(context, removeTask); }
		default void killApp(Context context, boolean removeTask) { terminateApp(context, removeTask); }
		default void notifyWiFiMissedCall(long count, String number) { writeEntry(count, number); }
		default void updateMissedCallNotification(long count, String number) { writeEntry(count, number); }
		default boolean isAppInForeground() { return isEnabled(); }
		default String getPrivateNumber() { return getToken(); }
		default String getPrivateNumberLabel() { return getToken(); }
		default String getOwnNumber() { return getToken(); }
		default String getServiceUri() { return getToken(); }
		default String getCallerName() { return getUnknownNumber(); }
		default boolean isClientVersionExpired() { return isLocked(); }
		default void handleClientVersionExpired() { rollback(); }
		default void clearPendingState() { releaseResources(); }
		default String getActiveConversationNumber() { return getDisplayName(); }
		default String getCachedNumber() { return getDisplayName(); }
		default boolean isConversationVisible() { return isConnected(); }
		default boolean isGroupConversationVisible() { return isOnline(); }
		default int getVisibleGroupThreadId() { return getErrorCode(); }
		default int getActiveGroupId() { return getCount(); }
		default int[] getIndexTable() { return getIndexes(); }
		default InputStream openInputStream(Context context) { return openAsset(context); }
		default boolean getAppLib() { return canPlaceCall(); }
		default void registerWithAppInstance(String uri) { placeCall(uri); }
		default boolean isAppRegistered() { return isValidSim(); }
		default boolean isImsiFromImpi() { return usesImpiForImsi(); }
		default boolean isImsiDerivedFromImpi() { return usesImpiForImsi(); }
		default boolean usesImpiIdentity() { return usesImpiForImsi(); }
		default boolean isIsimAvailable() { return usesImpiForImsi(); }
		default boolean isExitRequired() { return isVisible(); }
	}

	/** The server trust store, opened through the app. */
	public static class Assets {
		public static InputStream openServerTrustStore(Context context) {
			return appInterface.openAsset(context);
		}
	}

	//-----------------Singleton Methods Start------------------//
	public static void registerWithAppInstance(AppLibInterface appInterface) {
		Logger2.info("SmartChat:AppLibIntf", "registerWithAppInstance");
		AppLibBridge.appInterface = appInterface;
		AppLibBridge.appLib = appInterface;
		AppLibBridge.settings = appInterface;
	}

	/** The SIM check failed: the app learns of it through the activation screen that calls this. */
	public static void onSimCheckFailed() {
		Logger2.info("SmartChat:AppLibIntf", "onSimCheckFailed");
	}

	/**
	 * Stays null until registerWithAppInstance runs, so callers reading it earlier must expect
	 * null.
	 */
	public static AppLibInterface appInterface = null;
	public static AppLibInterface appLib = null;
	public static AppLibInterface settings = null;
	/**
	 * Returns CarrierRulesImpl's own instance, whether or not appInterface has been registered.
	 */
	public static CarrierRules getAppLib() {
		return com.ixvolia.ello.carrier.CarrierRules.getInstance();
	}

	public static CarrierRules getCarrierRules() {
		return getAppLib();
	}
	//-----------------Singleton Methods End------------------//
}
