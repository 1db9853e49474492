package com.selnevan.ello.ngn;

import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.messaging.store.MessagingService;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.services.BaseService;
import com.selnevan.ello.ngn.services.CallStore;
import com.selnevan.ello.ngn.services.ContactStore;
import com.selnevan.ello.ngn.services.Controller;
import com.selnevan.ello.ngn.services.EventListener;
import com.selnevan.ello.ngn.services.Loadable;
import com.selnevan.ello.ngn.services.LocationSource;
import com.selnevan.ello.ngn.services.NetworkMonitor;
import com.selnevan.ello.ngn.services.NumberValidator;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.SipService;
import com.selnevan.ello.ngn.services.SyncService;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.sip.CallLogObserver;
import com.selnevan.ello.ngn.sip.ConfigurationService;
import com.selnevan.ello.ngn.sip.ConnectionManager;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.sip.MessagingStore;
import com.selnevan.ello.ngn.sip.LocationService;
import com.selnevan.ello.ngn.sip.NgnDatabaseService;
import com.selnevan.ello.ngn.sip.SoundService;
import com.selnevan.ello.registration.PhoneUtils;

/**
 * The engine: creates the services once, starts and stops them together, and starts the host
 * service (getServiceClass) that keeps the process running. Each service is one object, reached
 * under every getter name the callers use for it.
 */
public abstract class BaseEngine {
	private static final String TAG = "SmartChat:BaseEngine";

	private volatile boolean started;
	private volatile boolean starting;
	private volatile boolean phase2Started;
	private volatile boolean phase2Starting;
	private boolean libraryLoaded;
	private boolean prepared;
	private boolean servicesStarted;

	private Preferences preferences;
	private CallStore callStore;
	private MessagingService messagingStore;
	private ContactStore contactStore;
	private Controller soundService;
	private LocationSource locationSource;
	private Loadable callLogObserver;
	private WakeLockManager connectionManager;
	private SipService sipService;

	/** The long-running service that hosts the engine. */
	public abstract Class<? extends EngineService> getServiceClass();

	/** Creates the services; start() calls it too, so it may run more than once. */
	public synchronized void prepare() {
		if (prepared) {
			return;
		}
		// Set first: the services read the engine's other services while they are created.
		prepared = true;
		preferences = new ConfigurationService();
		callStore = new NgnDatabaseService();
		messagingStore = new MessagingStore();
		contactStore = new ContactService();
		soundService = new SoundService();
		locationSource = new LocationService();
		callLogObserver = new CallLogObserver();
		connectionManager = new ConnectionManager();
		sipService = new com.selnevan.ello.ngn.services.sip.SipService();
	}

	public void initResources() {
		prepare();
	}

	/** Creates and starts the services (the asynchronous start path of the Application). */
	public void initialize() {
		initResources();
		start();
	}

	/** Starts the host service; the host service starts the engine (start). */
	public boolean startEngine() {
		Context context = AppContext.getContext();
		if (context == null) {
			Log2.Logger2.error(TAG, "startEngine: no application context");
			return false;
		}
		Intent intent = new Intent(context, getServiceClass());
		return context.startService(intent) != null;
	}

	public synchronized boolean start() {
		if (started) {
			return true;
		}
		starting = true;
		prepare();
		boolean success = true;
		for (BaseService service : allServices()) {
			if (!service.start()) {
				Log2.Logger2.error(TAG, "Failed to start " + service.getClass().getSimpleName());
				success = false;
			}
		}
		callLogObserver.load();
		contactStore.loadContacts();
		started = success;
		servicesStarted = true;
		starting = false;
		// The activation screens start phase 2 the first time; an activated app comes back with it.
		if (success && ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
			startPhase2();
		}
		return success;
	}

	public synchronized boolean stop() {
		if (!started && !servicesStarted) {
			return true;
		}
		boolean success = true;
		for (BaseService service : allServices()) {
			if (!service.stop()) {
				success = false;
			}
		}
		started = false;
		servicesStarted = false;
		phase2Started = false;
		return success;
	}

	private BaseService[] allServices() {
		return new BaseService[] { preferences, callStore, messagingStore, contactStore, soundService, locationSource,
				callLogObserver, connectionManager, sipService };
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isStarting() {
		return starting;
	}

	public boolean isEngineRunning() {
		return started;
	}

	public boolean isEngineStarted() {
		return started;
	}

	public boolean isInitialized() {
		return prepared;
	}

	public boolean isReady() {
		return started;
	}

	public boolean ensureReady() {
		return start();
	}

	/**
	 * Phase 2 starts the contacts cache and the call-log mirror again after activation (the
	 * activation screens ask for it once the user is through).
	 */
	public synchronized boolean startPhase2() {
		if (phase2Started || phase2Starting) {
			return phase2Started;
		}
		phase2Starting = true;
		prepare();
		boolean success = contactStore.start() && contactStore.loadContacts() && callLogObserver.start()
				&& callLogObserver.load();
		phase2Started = success;
		phase2Starting = false;
		return success;
	}

	public synchronized boolean stopPhase2() {
		if (!phase2Started) {
			return true;
		}
		phase2Started = false;
		return contactStore.stop() & callLogObserver.stop();
	}

	public boolean isPhase2Started() {
		return phase2Started;
	}

	public boolean isPhase2Starting() {
		return phase2Starting;
	}

	public boolean isPhase2Done() {
		return phase2Started;
	}

	public boolean isEnginePhase2Started() {
		return phase2Started;
	}

	public boolean isEnginePhase2Starting() {
		return phase2Starting;
	}

	/** The SIP stack runs in Java (org.fenvavia.tinyWRAP); there is no native library to load. */
	public boolean loadLibrary() {
		libraryLoaded = true;
		return true;
	}

	public boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	public Context getContext() {
		return AppContext.getContext();
	}

	// Settings: one store under every name.

	public Preferences getPreferences() {
		prepare();
		return preferences;
	}

	public Preferences getSettings() {
		return getPreferences();
	}

	public Preferences getConfigService() {
		return getPreferences();
	}

	public Preferences getConfigurationService() {
		return getPreferences();
	}

	public Preferences getConfiguration() {
		return getPreferences();
	}

	public Preferences getConfig() {
		return getPreferences();
	}

	public Preferences getConfigStore() {
		return getPreferences();
	}

	public Preferences getPropertyService() {
		return getPreferences();
	}

	public Preferences getPreferenceService() {
		return getPreferences();
	}

	public Preferences getSharedConfig() {
		return getPreferences();
	}

	// The app's call store (calls and voice-chat rows).

	public CallStore getCallStore() {
		prepare();
		return callStore;
	}

	public CallStore getDataManager() {
		return getCallStore();
	}

	// Message store and conversation cache: one object under the store, manager and event names.

	public MessagingService getMessagingService() {
		prepare();
		return messagingStore;
	}

	public MessagingService getMessageStore() {
		return getMessagingService();
	}

	public MessagingService getMessagingStore() {
		return getMessagingService();
	}

	public MessagingService getMessageManager() {
		return getMessagingService();
	}

	public MessagingService getMessagingManager() {
		return getMessagingService();
	}

	public MessagingService getSmsStorage() {
		return getMessagingService();
	}

	public MessagingService getSpamService() {
		return getMessagingService();
	}

	public MessagingService getBlockList() {
		return getMessagingService();
	}

	public MessagingService getNativeStorageService() {
		return getMessagingService();
	}

	public MessagingService getSdkManager() {
		return getMessagingService();
	}

	public MessagingService getSmsService() {
		return getMessagingService();
	}

	public MessagingService getConversationManager() {
		return getMessagingService();
	}

	public EventListener getEventListener() {
		return getMessagingService();
	}

	public EventListener getEventNotifier() {
		return getMessagingService();
	}

	// Contacts cache.

	public ContactStore getContactStore() {
		prepare();
		return contactStore;
	}

	public ContactStore getContactService() {
		return getContactStore();
	}

	public ContactStore getContactManager() {
		return getContactStore();
	}

	public ContactStore getContactCache() {
		return getContactStore();
	}

	public ContactStore getContactsModule() {
		return getContactStore();
	}

	// Call tones.

	public Controller getSoundService() {
		prepare();
		return soundService;
	}

	public Controller getSoundManager() {
		return getSoundService();
	}

	public Controller getRingtonePlayer() {
		return getSoundService();
	}

	public Controller getRequestController() {
		return getSoundService();
	}

	public Controller getCallService() {
		return getSoundService();
	}

	/**
	 * The MMS library's address check: an MMS notification from a number that passes goes to the
	 * blocked-messages store (MmsReceiverTask, UiUtils.storeAck), so it passes for blocked numbers.
	 */
	public NumberValidator getNumberValidator() {
		return new NumberValidator() {
			@Override
			public boolean isValid(String number) {
				return getBlockList().isNumberBlocked(number);
			}
		};
	}

	// Location and cellular PANI.

	public LocationSource getLocationSource() {
		prepare();
		return locationSource;
	}

	public LocationSource getLocationTracker() {
		return getLocationSource();
	}

	public LocationSource getLocationManager() {
		return getLocationSource();
	}

	public LocationSource getNetworkManager() {
		return getLocationSource();
	}

	/**
	 * The contact sync service. None is configured: no carrier enables contact sync
	 * (CarrierRules.isSyncEnabled), so nothing asks for it.
	 */
	public SyncService getSyncService() {
		return null;
	}

	// Call-log mirror.

	public Loadable getCallLogObserver() {
		prepare();
		return callLogObserver;
	}

	// Connection manager (wake lock and data connections of the SIP stack).

	public WakeLockManager getConnectionManager() {
		prepare();
		return connectionManager;
	}

	public WakeLockManager getWakeLockManager() {
		return getConnectionManager();
	}

	public NetworkMonitor getConnectivityMonitor() {
		return getConnectionManager();
	}

	public NetworkMonitor getNetworkMonitor() {
		return getConnectionManager();
	}

	// SIP service: one object under the stack, account and registration names.

	public SipService getSipService() {
		prepare();
		return sipService;
	}

	public SipService getSipManager() {
		return getSipService();
	}

	public SipService getStackService() {
		return getSipService();
	}

	public SipService getStackManager() {
		return getSipService();
	}

	public SipService getAccountInfo() {
		return getSipService();
	}

	public SipService getAccount() {
		return getSipService();
	}

	public SipService getSipController() {
		return getSipService();
	}

	public SipService getImsService() {
		return getSipService();
	}

	public SipService getHandoverController() {
		return getSipService();
	}

	public SipService getServices() {
		return getSipService();
	}

	public SipService getRegistrationManager() {
		return getSipService();
	}

	public PhoneManager getPhoneManager() {
		return getSipService();
	}

	public NgnSipStack getSipStack() {
		return getSipService().getSipStack();
	}

	/** Activation has not been completed yet. */
	public boolean isActivationPending() {
		return !ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext());
	}
}
