/*
 * Tracks Bluetooth headset state for the in-call UI and tells registered listeners when a
 * Bluetooth indicator should change or a settings screen should close. The constructor asks the
 * default adapter for a headset profile proxy and registers a broadcast receiver for headset
 * connection, headset audio and adapter state changes. Cached state fields are filled from two
 * sources: a full refresh once the proxy connects, and individual broadcast extras afterwards.
 * Whether to show the indication combines the cached headset state with the foreground call from
 * CallModeler. Callers release resources with tearDown for the proxy and unregisterReceiver for
 * the receiver, which are independent.
 */
package com.ixvolia.ello.audio.routing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.incallui.CallModeler;
import com.selnevan.ello.activation.Log2.Logger;

import java.util.List;

public class BluetoothHeadsetManager {

  /**
   * Cached states start at their off/disconnected values and are overwritten by
   * updateBluetoothStates and by the receiver; the getters below read these caches rather than
   * querying the headset.
   */
  private int headsetState = BluetoothHeadset.STATE_DISCONNECTED;
  private int adapterState = BluetoothAdapter.STATE_OFF;

  private int audioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;

  private final BluetoothAdapter bluetoothAdapter;
  /**
   * Null until the asynchronous proxy callback arrives, after a service disconnect, and after
   * tearDown; every use checks for null first.
   */
  private BluetoothHeadset headset;
  private final CallModeler callManager;

  private boolean showBluetoothIndication = false;
  /**
   * Listeners are called synchronously, in insertion order, on whatever thread delivers the
   * triggering event.
   */
  private final List<BluetoothIndicatorListener> listeners = app.compat.collect.ListFactory.newArrayList();
  private final Context context;

  protected interface BluetoothIndicatorListener {
    public void onDismissRequested();
    public void onIndicationChanged(boolean show);
  }

  public BluetoothHeadsetManager(Context context, CallModeler calls) {
    this.context = context;
    this.callManager = calls;
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Must be assigned before init runs, because init registers this field; profileListener is
    // already set since field initializers run before the constructor body.
    this.receiver = new BluetoothStateReceiver();
    init(this.context);
  }

  private BroadcastReceiver receiver;

  /**
   * getProfileProxy returns before this callback fires, so headset-based queries answer false
   * until onServiceConnected runs.
   */
  private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      headset = (BluetoothHeadset) proxy;
      Logger.log("SmartChat:BluetoothHeadsetProfileManager", "onServiceConnected - Got BluetoothHeadset: " + headset);
      // Refreshes the caches from the live proxy as soon as it is available instead of waiting for
      // the next broadcast.
      updateBluetoothStates();
    }

    @Override
    public void onServiceDisconnected(int profile) {
      Logger.log("SmartChat:BluetoothHeadsetProfileManager", "onServiceDisconnected");
      headset = null;
    }
  };

  private void notifyDismissSettingsScreen() {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "notifyUIToDismissSettingsScreen");
    for ( int i = 0; i < this.listeners.size(); i++ ) {
      ((BluetoothIndicatorListener) this.listeners.get(i)).onDismissRequested();
    }
  }

  /**
   * Looks only at the first connected device. With no proxy or no connected device, headsetState
   * and showBluetoothIndication keep their previous values, while adapterState is still refreshed
   * and listeners are still notified from the cached headsetState.
   */
  private void updateBluetoothStates() {
    boolean isConnected = false;

    if ( (this.headset != null) ) {
      List deviceList = this.headset.getConnectedDevices();

      if ( deviceList.size() > 0 ) {
        BluetoothDevice device = (BluetoothDevice) deviceList.get(0);
        // The isConnected local only feeds the log line below; listeners are driven by
        // headsetState.
        isConnected |= this.headset.getConnectionState(device) == 2;

        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates  - headset state = " + this.headset.getConnectionState(device));
        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates  - headset address: " + device);
        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates  - isConnected: " + isConnected);

        this.headsetState = this.headset.getConnectionState(device);

        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates - mBluetoothHeadsetConnectionState: " + this.headsetState + " mBluetoothHeadsetAudioState: " + this.audioState);

        this.showBluetoothIndication = shouldShowBluetoothIndication(this.headsetState, this.audioState, this.callManager);
      }

    }

    // Only reached from onServiceConnected, which requires a proxy, so bluetoothAdapter is
    // non-null here.
    this.adapterState = this.bluetoothAdapter.getState();

    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates - mBluetoothAdapterState: " + this.adapterState);

    notifyListeners(this.headsetState == 2);
  }

  /**
   * Separate from tearDown; the receiver stays registered until this is called.
   */
  protected void unregisterReceiver() {
    this.context.unregisterReceiver(this.receiver);
  }

  /**
   * Answers from the last audio-state broadcast, unlike isAudioConnected, which asks the proxy
   * directly.
   */
  protected boolean isHeadsetAudioOn() {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", new StringBuilder().append("isBluetoothHeadsetAudioOn: ").append(this.audioState == 12).toString());
    return this.audioState == 12;
  }

  protected boolean isBluetoothOn() {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", new StringBuilder().append("isBluetoothTurnedOn: ").append(this.adapterState == 12).toString());
    return this.adapterState == 12;
  }

  protected void tearDown() {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "tearDown");
    if ( this.headset != null ) {
      // Closes the proxy obtained in init with the same profile id 1; clearing the field
      // afterwards makes later queries fall back to their null branches.
      this.bluetoothAdapter.closeProfileProxy(1, this.headset);
      this.headset = null;
    }
  }

  /**
   * Returns false with no proxy or no connected device; otherwise it reports live audio status for
   * the first connected device only.
   */
  protected boolean isAudioConnected() {
    if ( this.headset == null ) {
      Logger.log("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothAudioConnected: ==> FALSE (null mBluetoothHeadset)");
      return false;
    }

    List deviceList = this.headset.getConnectedDevices();

    if ( deviceList.isEmpty() ) {
      Logger.log("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothAudioConnected no connected devices.");
      return false;
    }

    BluetoothDevice device = (BluetoothDevice) deviceList.get(0);

    boolean isAudioOn = this.headset.isAudioConnected(device);
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothAudioConnected: ==> isAudioOn = " + isAudioOn);

    return isAudioOn;
  }

  /**
   * Live query against the proxy, independent of the cached headsetState, so the two can briefly
   * disagree between a change and its broadcast.
   */
  public boolean isHeadsetConnected() {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothHeadSetConnected()...");
    boolean isConnected = false;

    if ( (this.headset != null) ) {
      List deviceList = this.headset.getConnectedDevices();

      if ( deviceList.size() > 0 ) {
        BluetoothDevice device = (BluetoothDevice) deviceList.get(0);
        isConnected |= this.headset.getConnectionState(device) == 2;

        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "headset state = " + this.headset.getConnectionState(device));
        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "headset address: " + device);
      }

    }

    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothHeadSetConnected: " + isConnected);
    return isConnected;
  }

  protected boolean getShowBluetoothIndication() {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "getBluetoothIndication: ==> mShowBluetoothIndication = " + this.showBluetoothIndication);
    return this.showBluetoothIndication;
  }

  /**
   * The argument is passed straight to listeners; the stored indication itself is recomputed from
   * cached state and the foreground call.
   */
  protected void updateBluetoothIndication(boolean isBtHeadsetConnected) {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "updateBluetoothIndication called...");
    this.showBluetoothIndication = shouldShowBluetoothIndication(this.headsetState, this.audioState, this.callManager);
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "updateBluetoothIndication, mShowBluetoothIndication: " + this.showBluetoothIndication);

    notifyListeners(isBtHeadsetConnected);
  }

  protected void addBluetoothIndicatorListener(BluetoothIndicatorListener listener) {
	  Logger.log("SmartChat:BluetoothHeadsetProfileManager", "addBluetoothIndicatorListener...");
	// The contains check keeps a listener from being registered twice and so notified twice per
	// event.
	if ( !this.listeners.contains(listener) )
		this.listeners.add(listener);
  }

  protected void removeBluetoothIndicatorListener(BluetoothIndicatorListener listener) {
	  Logger.log("SmartChat:BluetoothHeadsetProfileManager", "removeBluetoothIndicatorListener...");
	if ( this.listeners.contains(listener) )
		this.listeners.remove(listener);
  }

  private void init(Context context) {
    common.check.Assert.notNull(context);
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "init called...");

    // On a device without Bluetooth no proxy is requested and headset stays null, but the receiver
    // below is still registered.
    if ( this.bluetoothAdapter != null)
      this.bluetoothAdapter.getProfileProxy(context, this.profileListener, 1);
    else {
    	Logger.log("SmartChat:BluetoothHeadsetProfileManager", "Bluetooth is not supported!");
    }

    IntentFilter filter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");

    context.registerReceiver(this.receiver, filter);
  }

  private void notifyListeners(boolean isBtHeadsetConnected) {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "notifyListeners");
    for ( int i = 0; i < this.listeners.size(); i++ )
      ((BluetoothIndicatorListener) this.listeners.get(i)).onIndicationChanged(isBtHeadsetConnected);
  }

  /**
   * The audioState parameter is only logged. Example: a foreground call in state 4 with hsState
   * equal to STATE_CONNECTED yields true, whereas a call in state 7 yields false whatever the
   * headset state.
   */
  private boolean shouldShowBluetoothIndication(int hsState, int audioState, CallModeler callManager) {
    Logger.log("SmartChat:BluetoothHeadsetProfileManager", "shouldShowBluetoothIndication, bluetoothState: " + hsState + " bluetoothAudioState: " + audioState);

    // No foreground call means there is nothing to indicate, so the headset state is not
    // consulted.
    Call fgCall = callManager.getCurrentForegroundCall(1);
    if ( fgCall == null ) {
      Logger.log("SmartChat:BluetoothHeadsetProfileManager", "shouldShowBluetoothIndication no calls in foreground.");
      return false;
    }
    int fgCallState = fgCall.getState();

    // Only call states 2 through 6 show the indication
    if ( !((fgCallState == 2)
	|| (fgCallState == 3)
	|| (fgCallState == 4)
	|| (fgCallState == 5)
	|| (fgCallState == 6)) ) {
      return false;
    }

    boolean isConnected = hsState == BluetoothHeadset.STATE_CONNECTED;
    boolean isOnline = isConnected;

    return isOnline;
  }

  /**
   * Updates the outer instance's caches directly; it is registered by init and must be
   * unregistered through unregisterReceiver.
   */
  private class BluetoothStateReceiver extends BroadcastReceiver {
    private BluetoothStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Logger.log("SmartChat:BluetoothHeadsetProfileManager", "mReceiver, action: " + action);

      if ( action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
        // Missing extras default to the disconnected value, so a malformed intent reads as a
        // disconnect.
        BluetoothHeadsetManager.this.headsetState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothHeadset.STATE_DISCONNECTED);

        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "ACTION_CONNECTION_STATE_CHANGED");
        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "new bluetoothheadset connection state: " + BluetoothHeadsetManager.this.headsetState);

        // Only values 2 and 0 trigger a recompute and a dismiss request; any other connection
        // value is cached without notifying listeners.
        if ( (BluetoothHeadsetManager.this.headsetState == 2) || (BluetoothHeadsetManager.this.headsetState == 0) ) {
          BluetoothHeadsetManager.this.updateBluetoothIndication(true);

          BluetoothHeadsetManager.this.notifyDismissSettingsScreen();
        }
      }
      else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
        // Adapter changes are cached only; listeners learn of them through later queries such as
        // isBluetoothOn.
        BluetoothHeadsetManager.this.adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10);

        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "ACTION_STATE_CHANGED");
        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "new bluetooth adapter state: " + BluetoothHeadsetManager.this.adapterState);
      }
      else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "ACTION_AUDIO_STATE_CHANGED");
        // Audio changes update what isHeadsetAudioOn reports but do not recompute
        // showBluetoothIndication or notify listeners.
        BluetoothHeadsetManager.this.audioState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 10);

        Logger.log("SmartChat:BluetoothHeadsetProfileManager", "new bluetoothheadset audio state: " + BluetoothHeadsetManager.this.audioState);
      }
    }
  }
}
