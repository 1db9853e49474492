package com.selnevan.ello.registration;

import android.content.Context;

import com.ixvolia.ello.carrier.CarrierRulesImpl;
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
	}

	//-----------------Singleton Methods Start------------------//
	public static void registerWithAppInstance(AppLibInterface appInterface) {
		Logger2.info("SmartChat:AppLibIntf", "registerWithAppInstance");
		AppLibBridge.appInterface = appInterface;
	}

	/**
	 * Stays null until registerWithAppInstance runs, so callers reading it earlier must expect
	 * null.
	 */
	public static AppLibInterface appInterface = null;
	/**
	 * Returns CarrierRulesImpl's own instance, whether or not appInterface has been registered.
	 */
	public static CarrierRules getAppLib() {
		return CarrierRulesImpl.getInstance();
	}
	//-----------------Singleton Methods End------------------//
}
