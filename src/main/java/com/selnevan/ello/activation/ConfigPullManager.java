package com.selnevan.ello.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.activation.ui.CellularActivation;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.ixvolia.ello.config2.AppConfig;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.NetworkUtils;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.rssi.services.TimerHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Single shared instance, so lastCause, imsi and localAddress written in one step of a pull are
 * read by later steps.
 */
public class ConfigPullManager {

  /**
   * lastCause holds the name of one of these values. ONUPGRADEVERSION makes updateNewAppVersion
   * store the installed version code. ERROR makes the request send activation version "0".
   */
  public enum ActivationCause {
    NONE, ONUPGRADEVERSION, ONCONFIGUPUSH, OTHER, ERROR
  }

  /**
   * Set to true when a request task enters onPreExecute.
   */
  public boolean configPullRunning;
  /**
   * Activation key read at the start of each request and later copied into the parsed
   * ConfigurationDetails by processVersionDetails.
   */
  public String localAddress;
  /**
   * IMSI for the request. It comes from the stored IMPI when an ISIM is available, otherwise from
   * the subscriber id of slot 0. processVersionDetails re-reads it, and a null value there stops
   * the received parameters from being stored.
   */
  public String imsi;
  /**
   * Passed unchanged as a request parameter.
   */
  public String alternateId;
  /**
   * Result codes passed from the request task to handleConfigPullResult. Most are 10xx values, but
   * forbiddenCode and serviceUnvailableCode keep the HTTP numbers 403 and 503.
   */
  public static final Integer icTFailedCode = Integer.valueOf(1002);
  public static final Integer activationCompletedCode = Integer.valueOf(1001);
  public static final Integer unauthorizedCode = Integer.valueOf(1004);
  public static final Integer notFoundCode = Integer.valueOf(1007);
  public static final Integer timeoutCode = Integer.valueOf(1005);
  public static final Integer simErrorCode = Integer.valueOf(6005);
  public static final Integer invalidConfigCode = Integer.valueOf(1010);
  public static final Integer serviceUnvailableCode = Integer.valueOf(503);
  public static final Integer accessCodeErrorCode = Integer.valueOf(1012);
  public static final Integer forbiddenCode = Integer.valueOf(403);
  public static final Integer badRequestCode = Integer.valueOf(1011);
  /**
   * Most recently started request task. It is replaced by a new object for each AOI start or
   * address retry, because an AsyncTask instance can be executed only once.
   */
  public static ActivationVersionRequestTask Task = null;
  /**
   * Number of pulls triggered by SIP 401, 403 or the two IPsec codes inside the current window,
   * with startTime holding the window start in wall-clock milliseconds. All error kinds share both
   * values, and resetReconfigurationCounters clears them.
   */
  private static int sipErrorReconfig_Cnt = 0;
  private static long startTime = 0;
  /**
   * Cleared when the CD timer expires.
   */
  public boolean cdTimerActive = false;
  private static ConfigPullManager instance = null;
  private final Preferences mPrefs;
  /**
   * Unregistered on CD timer expiry, but only when mobile data is off.
   */
  private BroadcastReceiver cdReceiver = null;

  /**
   * Activation UI for the current cellular or trusted-AP attempt. A new one is made for each
   * attempt and dropped once handleConfigPullResult finishes.
   */
  private CellularActivation activationUi;
  /**
   * Name of the current ActivationCause. The request task and updateNewAppVersion read it, and
   * updateNewAppVersion resets it to NONE.
   */
  private String lastCause;

  /**
   * Reads the engine preferences, so SmartChatEngine must be usable before the first getInstance
   * call.
   */
  private ConfigPullManager() {
    mPrefs = SmartChatEngine.getInstance().getPreferences();
    new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "serviceActivationEventHandler called : msg.what : " + msg.what);
        switch (msg.what) {
          case 404:
          case 408:
            handleAOCModeActivation();
            break;
          case 511:
            handleAOIModeActivation();
            break;
        }
      }
    };
    instance = this;
  }

  /**
   * Creates the instance lazily on first use and returns the same object afterwards.
   */
  public static ConfigPullManager getInstance() {
    if (instance == null) {
      instance = new ConfigPullManager();
    }
    return instance;
  }

  /**
   * When the app lib reports location enabled, no pull is made and reactivation is forced with the
   * error flag. Otherwise the cause is recorded so that a 1001 result later stores the new version
   * code.
   */
  public void onUpgradeVersionCheck() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter onUpgradeVersionCheck");
    if (AppLibBridge.getAppLib().isLocationEnabled()) {
      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "onUpgradeVersionCheck: Not calling triggerConfigPull() Forcing reactivation");
      restartActivationWithErrorFlag();
    } else {
      lastCause = ActivationCause.ONUPGRADEVERSION.toString();
      triggerConfigPull(ActivationCause.ONUPGRADEVERSION);
    }
  }

  /**
   * The stored version is zeroed first, so the request sends "0" as the current activation
   * version.
   */
  public void onConfigPushSMSReceived() {
    SmartChatEngine.getInstance().getPreferences().putStr("configAcs_ACTIVATION_VERSION", "0");
    Logger.i("SmartChat:ConfigurationPullOnVersion", "Triggering onConfigPushSMSReceived");
    triggerConfigPull(ActivationCause.ONCONFIGUPUSH);
  }

  /**
   * The ERROR cause makes the request send version "0" without changing the stored version.
   */
  public void onMmsAuthenticationError() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter onMmsAuthenticationError");
    triggerConfigPull(ActivationCause.ERROR);
  }

  /**
   * Zeroes the stored activation version and commits it before anything else, so the zero is
   * written even when the upgrade check then skips the pull. Next it runs the self CS procedure
   * when it applies, then the instance's upgrade check.
   */
  public static void checkConfigPullOnUpgrade() {

    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter checkConfigPullOnUpgrade");
    SmartChatEngine.getInstance().getPreferences()
        .putStr("configAcs_ACTIVATION_VERSION", "0");
    Logger.d("SmartChat:ConfigurationPullOnVersion", "opId is " + ConfigStore.Activation.getOperatorId());
    SmartChatEngine.getInstance().getPreferences().commit();
    initiateSelfCsSms();
    ConfigPullManager.getInstance().onUpgradeVersionCheck();
  }

  /**
   * Last step of each handled result. Only an upgrade-caused pull that ended with 1001 stores the
   * installed versionCode under VERSION_CODE_KEY. In every case the cause returns to NONE and
   * activationInProgress is cleared, which lets triggerConfigPull accept the next pull.
   */
  public void updateNewAppVersion(Integer lastHttpStatusCode) {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter updateNewAppVersion");
    if (ActivationCause.ONUPGRADEVERSION.toString().equals(lastCause)) {
      if (activationCompletedCode.equals(lastHttpStatusCode)) {
        Logger.d("SmartChat:ConfigurationPullOnVersion",
            "UpdateNewAppVersion ACTIVATION_NO_CHANGE OR ACTIVATION_COMPLETED : "
                + lastHttpStatusCode);

        try {
          Logger.d("SmartChat:ConfigurationPullOnVersion",
              "Enter try updateNewAppVersion ACTIVATION_COMPLETED");
          // versionCode of the installed package. On NameNotFoundException the stored value stays
          // unchanged.
          int appVersionInt = AppContext.getContext().getPackageManager()
              .getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode;
          Preferences prefernce = SmartChatEngine.getInstance().getPreferences();
          prefernce.putInt(NgnConfig.VERSION_CODE_KEY, appVersionInt);
          prefernce.commit();
          Logger.d("SmartChat:ConfigurationPullOnVersion",
              "updateNewAppVersion newPackageVersion" + appVersionInt);
          Logger.d("SmartChat:ConfigurationPullOnVersion",
              "updateNewAppVersion newPackageVersion retrieved"
                  + SmartChatEngine.getInstance().getPreferences().getInt(
                      NgnConfig.VERSION_CODE_KEY, NgnConfig.versionCode));

        } catch (PackageManager.NameNotFoundException exception) {
          Logger.e("SmartChat:ConfigurationPullOnVersion",
              "Exception in extractign client version " + exception);
        }
      } else {
        Logger.d("SmartChat:ConfigurationPullOnVersion",
            "UpdateNewAppVersion ACTIVATION ERRORS");
      }
    } else {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "UpdateNewAppVersion ACTIVATION with purpose = others completed");
      lastCause = ActivationCause.NONE.toString();
    }
    lastCause = ActivationCause.NONE.toString();
    // Updating Status of ConfigPullDone
    RegistrationRules.activationInProgress = false;
    RegistrationRules.handleConfigPullEnded();
  }

  /**
   * Starts the CS procedure only when the pull-back service and location are both enabled. From
   * KitKat on, the app must also be the default SMS app; earlier releases skip that check.
   */
  private static void initiateSelfCsSms() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter initiateSelfCSSMS");
    CarrierRules mainAppLib = AppLibBridge.getAppLib();
    if (RegistrationRules.isPullBackServiceEnabled() && mainAppLib.isLocationEnabled()) {
      if (PhoneUtils.isKitKatOrHigher()) {
        boolean isDefaultSmsApp = PhoneUtils.isDefaultSmsApp();
        if (isDefaultSmsApp) {
          RegistrationRules.startCsProcedure();
        } else {
          Logger.i("SmartChat:ConfigurationPullOnVersion",
              "not default messaging app and hence self CS procedure is not required ");
        }
      } else {
        RegistrationRules.startCsProcedure();
      }
    } else {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "Not in VLR mode and force re-activation is not set and hence self CS procedure not required");
    }
  }

  /**
   * Starts an OTHER pull only when the stored version-validity flag is true.
   * handleConfigPullResult sets that flag to false whenever it reaches the timer step.
   */
  public void retryConfigPullIfFlagged() {
    boolean status = SmartChatEngine
        .getInstance()
        .getPreferences()
        .getBoolean(NgnConfig.VERSION_VALIDITY_FLAG,
            NgnConfig.versionValidityFlag);
    if (status) {
      triggerConfigPullDefault();
    }
  }

  /**
   * The TOKEN_EXPIRED_FLAG guard makes repeated expiries no-ops until a 1001 result in
   * handleConfigPullResult resets the flag. It clears the stored token and its absolute timer. It
   * deregisters only when no session is active, Wi-Fi calling is enabled and a network is
   * connected.
   */
  public void onActivationTokenValidityTimerExpiry() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter ActivationTokenValidityTimerExpiry");
    if (!mPrefs.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false)) {
      mPrefs.putBooleanFlag(NgnConfig.TOKEN_EXPIRED_FLAG, true, true);
      mPrefs.putStringFlag("configAcs_ACTIVATION_TOKEN", "", true);
      mPrefs.putLongFlag("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", 0L, true);
      if (!CallController.hasActiveSession()
          && FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext())
          && NetworkUtils.isNetworkConnected()) {
        Logger.d("SmartChat:ConfigurationPullOnVersion",
            "temp : OnTokenValidityTimerExpiry : call in prog? " + CallController.hasActiveSession());
        RegistrationRules.deregisterAppOnTokenExpiry();
      }
    }
  }

  /**
   * Reports code 1111. When the preferred mode is COMBO2 and the current mode is CELL,
   * handleConfigPullResult turns it into an AOI attempt.
   */
  public void onCdTimerExpiry() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter OnCDTimerExpiry");
    cdTimerActive = false;
    // Check If mobile data enabled
    boolean isMobileDataEnabled = PhoneUtils.isMobileDataEnabled();
    // While mobile data is on, the receiver stays registered.
    if (!isMobileDataEnabled && cdReceiver != null) {
      AppContext.getContext().unregisterReceiver(cdReceiver);
    }
    handleConfigPullResult(1111);
  }

  /**
   * Gate for every pull. Each of the three guards returns without recording anything, so a pull
   * refused during a call is not queued here. activationInProgress is set after the mode dispatch,
   * and updateNewAppVersion or restartActivation clears it.
   */
  private void triggerConfigPull(ActivationCause cause) {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter triggerConfigPull");

    if (RegistrationRules.activationInProgress) {
      Logger.d("SmartChat:ConfigurationPullOnVersion", "configPullRunning is already true");
      return;
    }
    if (!ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
      Logger.d("SmartChat:ConfigurationPullOnVersion", "Cannot perform Config Pull");
      return;
    }
    boolean isCallInProgress = CallController.hasActiveSession();
    if (!isCallInProgress) {
      String prefActMode = ServiceActivationUtil.getPreferredActivationMode();
      Logger.d("SmartChat:ConfigurationPullOnVersion", "triggerConfigPull prefActMODE : "
          + prefActMode);
      // The cause must be stored before dispatch. For AOI, executeOnExecutor runs onPreExecute
      // straight away and that method reads lastCause.
      lastCause = cause.toString();
      activateByPreferredMode(prefActMode);
      RegistrationRules.activationInProgress = true;
    } else {
      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "Config pull(version validity) not done since call is in progress. Will be done once the call ends");
    }

  }

  public void triggerConfigPullDefault() {
    triggerConfigPull(ActivationCause.OTHER);
  }

  /**
   * Full restart. It clears the SIP error window, deregisters, resets the app lib, clears
   * activationInProgress and registers again. When the app interface is null it only logs a
   * warning.
   */
  public void restartActivation() {

    Logger.d("SmartChat:ConfigurationPullOnVersion", "restartactivation");

    if (AppLibBridge.appInterface != null) {
      resetReconfigurationCounters();
      AppLibBridge.appInterface.deregisterAppLib(AppContext.getContext(), false);
      CarrierRules appLibInstance = AppLibBridge.getAppLib();
      appLibInstance.reset();
      RegistrationRules.activationInProgress = false;
      AppLibBridge.appInterface.registerAppLib(AppContext.getContext(), false);
    } else {
      Logger.w("SmartChat:ConfigurationPullOnVersion",
          "AppLibIntf.mAppInstance == null");
    }

  }

  /**
   * Forced reactivation. It sets CONFIG_PULL_ACCESS_ERROR in the preferences and deregisters with
   * true. Unlike restartActivation, it calls neither reset nor registerAppLib and leaves
   * activationInProgress as it is.
   */
  public void restartActivationWithErrorFlag() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "restartactivation2");
    if (AppLibBridge.appInterface != null) {
      resetReconfigurationCounters();
      Preferences config = SmartChatEngine.getInstance().getPreferences();
      config.putBool("CONFIG_PULL_ACCESS_ERROR", true);
      AppLibBridge.appInterface.deregisterAppLib(AppContext.getContext(), true);
      AppLibBridge.getAppLib();
    } else {
      Logger.w("SmartChat:ConfigurationPullOnVersion",
          "AppLibIntf.mAppInstance == null");
    }
  }

  /**
   * Writes and commits the access-error flag in SharedConfig before opening the activation start
   * screen. NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
   * clears the existing task before the new activity starts.
   */
  public static void restartActivationWithAccessError() {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "restartactivation3()");
    resetReconfigurationCounters();
    SharedConfig.getInstance().putBoolean("CONFIG_PULL_ACCESS_ERROR", true).commit();
    AppContext.getContext().startActivity(new android.content.Intent(AppContext.getContext(), com.ixvolia.ello.activation.ui.ActivationStartActivity.class)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
  }

  /**
   * Deletes each file in the app's shared_prefs directory whose name contains "BACKUP" but not the
   * main preferences name. It runs on each 200 response, before the new configuration is parsed
   * and stored. If the directory is missing, nothing happens.
   */
  private void deleteBackupPrefFiles() {

    Logger.d("SmartChat:ConfigurationPullOnVersion", "Enter deleteBKPPreferenceFiles");

    File sharedPrefDir = new File(
        AppContext.getContext().getApplicationInfo().dataDir, "shared_prefs");
    if (sharedPrefDir.exists() && sharedPrefDir.isDirectory()) {

      for (File existingPrefFile : sharedPrefDir.listFiles()) {
        Logger.d("SmartChat:ConfigurationPullOnVersion",
            "existingPrefFile name : " + existingPrefFile.getName());
        if (!existingPrefFile.getName().contains(
            AppContext.getPreferencesName())
            && existingPrefFile.getName().contains("BACKUP")) {
          String prefFilePath = sharedPrefDir.getAbsolutePath() + "/"
              + existingPrefFile.getName();
          File prefFile = new File(prefFilePath);
          Logger.d("SmartChat:ConfigurationPullOnVersion",
              "backupPrefFile : " + prefFile.getAbsolutePath());
          Logger.w("SmartChat:ConfigurationPullOnVersion",
              "Deleting secure prefernce file as it will be stored back after configpull on app upgrade");
          prefFile.delete();
        }
      }
    }

    Logger.d("SmartChat:ConfigurationPullOnVersion", "Exit updatePreferenceFiles");

  }

  /**
   * Routes one result code. 1001 restarts the token timer and schedules the next pull after the
   * stored validity, uncapped. Other codes may be re-routed, either by the COMBO2 AOI fallback or
   * by handleConfigPullErrors; those paths return early without touching timers or
   * activationInProgress. All remaining codes schedule a retry after the validity, capped at 6
   * hours.
   */
  public void handleConfigPullResult(int errorCode) {

    // The int is compared with the Integer constants by unboxing, so these comparisons are by
    // value.
    if (errorCode != timeoutCode) {
      // The AcS address list is only kept for a retry after a timeout
      HttpUtil.acsIpAddressList = null;
    }

    Preferences mConfigPrefrences = SmartChatEngine.getInstance().getPreferences();
    // Seconds to milliseconds; for example, a stored 3600 gives 3,600,000 ms. This value is used
    // unchanged only on the 1001 path.
    long versionValidityTimer = mConfigPrefrences.getLong2(
        "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",
        NgnConfig.ACTIVATION_VERSION_VALIDITY_TIMER_DEFAULT) * 1000;
    Logger.d("SmartChat:ConfigurationPullOnVersion", "handleConfigPullResult : versionValidityTimer val :"
        + versionValidityTimer);
    if (errorCode == activationCompletedCode) {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "Starting token validity timer from activation ACTIVATION_COMPLETED");
      mPrefs.putBooleanFlag(NgnConfig.TOKEN_EXPIRED_FLAG, false, true);
      AppLibBridge.appInterface.notifyTokenValidityStarted();

    } else {
      // COMBO2 falls back from cellular to AOI for these four codes before any other error
      // handling. A 1012 in CELL mode under COMBO2 therefore never reaches handleConfigPullErrors.
      if (ServiceActivationUtil.getPreferredActivationMode().equals("COMBO2")
          && ConfigStore.Activation.getCurrentActivationMode().equals("CELL")
          && (errorCode == accessCodeErrorCode || errorCode == timeoutCode
              || errorCode == 1101 || errorCode == 1111)) {
        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "COMBO2: Attempt AoI Activation");
        handleAOIModeActivation();
        return;
      }

      if (handleConfigPullErrors(errorCode)) {
        return;
      }

      // HANDLE ACTIVATION ERROR CASES
      // Initializing and Starting the versionValidityTimer for error
      // scenarios
      versionValidityTimer = getVersionValidityTimerSeconds();

      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "Enter ACTIVATION ERRORS. Retry in seconds " + versionValidityTimer);
      Preferences config = SmartChatEngine.getInstance().getPreferences();
      config.putLong("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER", versionValidityTimer);
      SmartChatEngine.getInstance().getPreferences().commit();
      versionValidityTimer = versionValidityTimer * 1000;
      if (Logger.isDebugEnabled()) {
        ConfigurationDetails.showToast(123, AppContext.getContext());
      }
    }
    Logger.d("SmartChat:ConfigurationPullOnVersion", "versionValidityTimer " + versionValidityTimer);

    // Setting VersionValidityFlag to false after processing
    setVersionValidityFlag(false);
    // Records AppConfig.activationStatus as it stands when the result is handled.
    SmartChatEngine.getInstance().getPreferences().putBoolean("ACTIVATION_STATUS", AppConfig.activationStatus);
    // A value of 0 is replaced by re-reading the stored validity. With 0 stored, the timer still
    // gets 0.
    versionValidityTimer = getValidityTimerInterval(versionValidityTimer);
    TimerHandler.getInstance().manageActivationVersionValidityTimer(true, versionValidityTimer);

    // Clears activationInProgress and, for an upgrade pull that ended in 1001, stores the new
    // version code.
    updateNewAppVersion(Integer.valueOf(errorCode));
    // Making null as activation completed or error
    activationUi = null;

  }

  /**
   * Returns true when a new activation or retry was started here, so the caller skips the retry
   * timer; false sends the caller on to the capped retry timer. Order matters: the TRUSTEDAP and
   * CELL checks for 1012 come before the generic one, so only other modes restart on 1012.
   */
  private boolean handleConfigPullErrors(final int errorCode) {
    Logger.d("SmartChat:ConfigurationPullOnVersion", "handleConfigPullErrors");
    String currentActivationMode = ConfigStore.Activation
        .getCurrentActivationMode();
    if (errorCode == accessCodeErrorCode
        && currentActivationMode
            .equalsIgnoreCase("TRUSTEDAP")) {
      handleAOIModeActivation();
      return true;
    } else if (errorCode == accessCodeErrorCode
        && currentActivationMode.equalsIgnoreCase("CELL")) {
      return false;
    } else if ((errorCode == accessCodeErrorCode)
        || (errorCode == badRequestCode)
        || (errorCode == forbiddenCode)
        || (errorCode == invalidConfigCode)) {

      restartActivationWithErrorFlag();

      return true;
    } else if (errorCode == 1009) {

      ServiceActivationUtil
          .setBlacklistErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);

      restartActivationWithAccessError();
      return true;
    } else if (errorCode == timeoutCode) {

      // The retry uses HttpUtil's remaining address list, which handleConfigPullResult keeps only
      // after a timeout. A new task object is needed because an AsyncTask runs once.
      if (HttpUtil.hasMoreAddress()) {
        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "Request TimeOut.Retry with another mAcSIpAddressList. mAcSIpAddressList.size(): "
                + HttpUtil.acsIpAddressList.size());
        Task = null;
        // Retry the activation with the remaining address list in
        // mAcSIpAddressList
        Task = new ActivationVersionRequestTask();
        Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;

      } else {
        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "DnsIpAddressList list is exhausted.Treating it as a timeout error");
        // With the list used up, the timeout goes on to the regular retry timer.
        HttpUtil.acsIpAddressList = null;
      }
    }
    return false;
  }

  /**
   * Inner class so it can write the manager's imsi and localAddress and read lastCause.
   * onPreExecute runs inside executeOnExecutor on the calling thread, doInBackground does the
   * network and parsing work, and onPostExecute runs on the main thread.
   */
  public class ActivationVersionRequestTask extends
      AsyncTask<Void, Void, Integer> {

    /**
     * Filled from AppContext in onPreExecute when it is null.
     */
    Context context = null;
    /**
     * Set to 1006 at the start of 200 handling, so a parse exception reports 1006.
     */
    Integer result;

    @Override
    protected void onPreExecute() {
      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "Enter ActivationVersionRequestTask onPreExecute");
      configPullRunning = true;
      if (null == context) {
        context = AppContext.getContext();
      }

      Logger.d("SmartChat:ConfigurationPullOnVersion", "ActivationVersionRequestTask : cause : "
          + lastCause);

    }

    /**
     * Checks, in order, the SIM state, then internet connectivity, then sends one HTTPS request.
     * The first two can return a result before any request is sent.
     */
    @Override
    protected Integer doInBackground(Void... arg0) {
      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "Enter ActivationVersionRequestTask doInBackground");
      HttpResponse mResponse = null;
      // Service type sent with every request.
      String mSvc = "other";

      String mTerminalSWVersion = String.valueOf(AppContext.getSoftwareVersion());
      String mTerminalModel = AppContext.getModel();
      String mTerminalBuildNum = AppContext.getBuildNumber();

      Logger.d("SmartChat:ConfigurationPullOnVersion", "ActivationVersionRequestTask : oprCODE : "
          + ConfigStore.Activation.getOperatorId());
      localAddress = ServiceActivationUtil.getActivationKey(context);
      TelephonyInfo telInfo = TelephonyInfo.getInstance(context);
      if (AppLibBridge.appInterface.isIsimAvailable()) {
        String impiString = SmartChatEngine.getInstance().getPreferences()
            .getString("configAcs_IDENTITY_IMPI", NgnConfig.IDENTITY_IMPI_DEFAULT);
        imsi = PhoneUtils.getIMSIFromIMPI(impiString);
      } else {
        imsi = telInfo.getSubscriberId2(0);
      }
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "ActivationVersionRequestTask : imsi : " + imsi);
      Logger.i("SmartChat:ConfigurationPullOnVersion", "INET Reconfiguration ");

      // Holds the phone type, compared below with the PHONE_TYPE constants.
      int phoneCount = telInfo.getPhoneType();
      int simState = telInfo.getSimState(0);

      // The SIM state only counts for phone types other than NONE and SIP
      boolean isPhoneTypeValid = phoneCount != TelephonyManager.PHONE_TYPE_NONE
          && phoneCount != TelephonyManager.PHONE_TYPE_SIP;

      // Example: a GSM phone with SIM_STATE_ABSENT returns 6005 before the connectivity check. A
      // device reporting PHONE_TYPE_NONE or PHONE_TYPE_SIP skips the SIM test.
      if (isPhoneTypeValid && (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED)) {
        Logger.w("SmartChat:ConfigurationPullOnVersion",
            "SIM_STATE_ABSENT | SIM_STATE_NETWORK_LOCKED");
        return simErrorCode;
      }

      ServiceActivationUtil.ConnectivityState connectivityState = ServiceActivationUtil
          .checkInternetConnectivity(context);
      // An ICT_FAILED connectivity result returns 1002 without sending the request.
      boolean isICTFAILED = (connectivityState == ServiceActivationUtil.ConnectivityState.ICT_FAILED);

      if (isICTFAILED) {
        Logger.w("SmartChat:ConfigurationPullOnVersion", "ICT FAILED");
        return icTFailedCode;

      }

      String storedActVersion;
      Preferences mConfig = SmartChatEngine.getInstance().getPreferences();
      // ERROR pulls send "0" whatever is stored. Other causes send the stored version, or the
      // default when none is stored.
      if (lastCause.equals(ActivationCause.ERROR.toString())) {
        storedActVersion = "0";
      } else {
        storedActVersion = mConfig.getString("configAcs_ACTIVATION_VERSION",
            NgnConfig.ACTIVATION_VERSION_DEFAULT);
      }

      String terminalClientVersion = "";

      try {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        terminalClientVersion = pInfo.versionName;
        // The client version is cut to 15 characters; a 20-character versionName keeps its first
        // 15. If the package cannot be read, "A-temp" is sent.
        if (terminalClientVersion.length() > 15) {
          terminalClientVersion = terminalClientVersion.substring(0, 15);
        }
      } catch (PackageManager.NameNotFoundException exception) {
        Logger.e("SmartChat:ConfigurationPullOnVersion",
            "Exception in extractign client version " + exception);
        terminalClientVersion = "A-temp";
      }
      // An empty stored version is only logged, with a toast in debug builds; the request still
      // goes out with it.
      if (StringUtils.isEmpty(storedActVersion)) {
        Logger.i("SmartChat:ConfigurationPullOnVersion", "Hit empty version");
        if (Logger.isDebugEnabled()) {
          ConfigurationDetails.showToast(123, AppContext.getContext());
        }

      }

      String actToken = SmartChatEngine.getInstance().getPreferences().getString(
          "configAcs_ACTIVATION_TOKEN", NgnConfig.ACTIVATION_TOKEN_DEFAULT);
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "terminal_sw_version : " + mTerminalSWVersion + "terminal_model : "
              + mTerminalModel + "terminal_build_number :" + mTerminalBuildNum);
      // First four characters of the manufacturer; for example, "samsung" becomes "sams". Names of
      // four characters or fewer are sent whole.
      int length = Build.MANUFACTURER.length();
      String buildManufacturer;
      if (length > 4) {
        buildManufacturer = Build.MANUFACTURER.substring(0, 4);
      } else {
        buildManufacturer = Build.MANUFACTURER.substring(0, length);
      }
      String userPartPai = ConfigStore.Activation.getUserPartPai();

      // A null response is interpreted below through HttpUtil.lastException.
      mResponse = HttpUtil.sendHttpConfigVersionValidityRequest(context,
          storedActVersion, actToken, "5.1B", "KWI1", terminalClientVersion,
          buildManufacturer, mTerminalModel, mTerminalSWVersion,
          mTerminalBuildNum, mSvc, imsi, alternateId, userPartPai);

      int statusCode;
      // Without a response, the exception is mapped to an HTTP-like code so one switch handles
      // both cases. Key and certificate failures become 403, timeouts 408, an unresolved host or a
      // non-IO exception 404, other IO errors 408, and no exception at all 1006.
      if (mResponse != null) {
        statusCode = mResponse.getStatusLine().getStatusCode();
      } else if (null == HttpUtil.lastException) {
        statusCode = 1006;
      } else { // Exception return different value
        Exception e = HttpUtil.lastException;
        // The timeout types are tested before the IOException branch because both are IOException
        // subclasses. In the other order, timeouts would go through the message checks instead.
        if (e instanceof KeyManagementException
            || e instanceof UnrecoverableKeyException
            || e instanceof KeyStoreException
            || e instanceof NoSuchAlgorithmException
            || e instanceof CertificateException) {
          statusCode = 403;
        } else if (e instanceof ConnectTimeoutException
            || e instanceof SocketTimeoutException) {
          statusCode = 408;
        } else if (e instanceof IOException) {
          String message = e.getMessage();
          if (message != null && message.contains(
              "KeyStore integrity check failed")) {
            statusCode = 403;
          } else if (message != null && message.contains(
              "Unable to resolve host")) {
            Logger.e("SmartChat:ConfigurationPullOnVersion", "Unable to resolve host ");
            statusCode = 404;
          } else {
            statusCode = 408;
          }
        } else {
          statusCode = 404;
        }
        // Cleared so the next request does not read this exception again.
        HttpUtil.lastException = null;
      }
      Logger.i("SmartChat:ConfigurationPullOnVersion", "statusCode is : " + statusCode);

      // get error code from response
      switch (statusCode) {
      // REGISTRATION_STATUS is set to false and committed, and backup preference files are
      // removed, all before the body is parsed. A parse exception leaves result at 1006.
      case 200:
        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "200 OK received for configuration pull");

        // When receive successful ACS response, persistance value will be set
        // to "FALSE"
        SmartChatEngine.getInstance().getPreferences().putBool(
            "REGISTRATION_STATUS", false);
        SmartChatEngine.getInstance().getPreferences().commit();

        deleteBackupPrefFiles();

        try {
          result = 1006;
          ConfigurationDetails configDetails = parseConfigDetails(mResponse);
          if (null == configDetails) {
            Logger.w("SmartChat:ConfigurationPullOnVersion", "invalid configDetails");

          } else {
            Integer actVersion = Integer.parseInt(configDetails.activationVersion);
            Integer actVersionValidity = Integer.parseInt(configDetails.activationValidity);
            // If either value parses to -1, the result is 1010. Otherwise processVersionDetails
            // supplies the result.
            if (actVersion != -1 && actVersionValidity != -1) {
              result = processVersionDetails(configDetails, lastCause);
            } else {
              result = invalidConfigCode;
            }

          }

        } catch (IllegalStateException e) {
          Logger.e("SmartChat:ConfigurationPullOnVersion",
              "ServiceActivationResponseTask IllegalStateException " + e);

        } catch (ParserConfigurationException e) {
          Logger.e("SmartChat:ConfigurationPullOnVersion",
              "ServiceActivationResponseTask ParserConfigurationException "
                  + e);
        } catch (SAXException e) {
          Logger.e("SmartChat:ConfigurationPullOnVersion",
              "ServiceActivationResponseTask SAXException " + e);
        } catch (IOException e) {
          Logger.e("SmartChat:ConfigurationPullOnVersion",
              "ServiceActivationResponseTask IOException " + e);
        }
        break;
      case 404:
        result = notFoundCode;
        break;
      case 400:
        result = badRequestCode;
        break;
      case 401:
        result = unauthorizedCode;
        break;
      // A 403 can also come from the exception mapping, with no response. Only a real 403 that has
      // a body is checked for the blacklist marker, which changes the result to 1009.
      case 403:
        result = forbiddenCode;
        if (mResponse != null) {
          if (mResponse.getStatusLine().getStatusCode() == 403) {
            HttpEntity httpEntity = mResponse.getEntity();
            if (httpEntity != null) {
              try {
                String jsonString = EntityUtils.toString(httpEntity);
                if (ServiceActivationUtil.isJsonBlacklisted(jsonString)) {
                  result = 1009;
                }
              } catch (IOException e) {
                Logger.i("SmartChat:ConfigurationPullOnVersion", "IOException ", e);
              }
            }
          }
        }
        break;
      case 408:
        result = timeoutCode;
        break;
      // 511 marks an access-code error. The access-error flag is committed before 1012 is
      // returned.
      case 511:
        Logger.w("SmartChat:ConfigurationPullOnVersion",
            "Received Invalid Access Code Response or SC_FORBIDDEN");
        mPrefs.putBool("CONFIG_PULL_ACCESS_ERROR", true);
        mPrefs.commit();
        result = accessCodeErrorCode;
        break;
      case 503:
        result = serviceUnvailableCode;
        break;
      // Any other status, including 1006 from a missing response, ends as 1006.
      default:
        result = 1006;
      }
      // Closes the HTTP connection after the status and any body have been read.
      HttpUtil.shutdownConnection();
      return result;

    }

    /**
     * Passes the result to handleConfigPullResult only when the current mode is neither CELL nor
     * TRUSTEDAP, as it is after handleAOIModeActivation sets INET. This method does not handle
     * results for those two modes.
     */
    @Override
    protected void onPostExecute(Integer result) {

      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "Enter ActivationVersionRequestTask onPostExecute");

      String currentActivationMode = ConfigStore.Activation
          .getCurrentActivationMode();
      Logger.d("SmartChat:ConfigurationPullOnVersion",
          "ActivationVersionRequestTask : currActMODE : " + currentActivationMode);
      if (currentActivationMode
          .equalsIgnoreCase("CELL")
          || currentActivationMode
              .equalsIgnoreCase("TRUSTEDAP")) {
        super.onPostExecute(result);
      } else {
        super.onPostExecute(result);
        handleConfigPullResult(result);
      }
    }
  }

  /**
   * Resolves the cellular hostname off the main thread. A non-null answer selects trusted-AP
   * activation; null selects cellular activation.
   */
  private class HostnameResolveTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... param) {
      String hostname = param[0];
      Logger.d("SmartChat:ConfigurationPullOnVersion", "hostname : " + hostname);
      return PhoneUtils.resolveDNSQuery(hostname);
    }

    @Override
    protected void onPostExecute(String result) {
      Logger.d("SmartChat:ConfigurationPullOnVersion", "result : " + result);
      if (result != null) {
        handleTrustedAPModeActivation();
      } else {
        handleAOCModeActivation();
      }
    }
  }

  /**
   * A new CellularActivation is created and CURRENT_ACTIVATION_MODE is set to TRUSTEDAP before
   * startActivation, so later result handling sees that mode.
   */
  public void handleTrustedAPModeActivation() {
    Logger.d("SmartChat:ConfigurationPullOnVersion",
        "Enter handleTrustedAPModeActivationForCPull");
    createActivationUi();
    mPrefs.putStringFlag("CURRENT_ACTIVATION_MODE",
        "TRUSTEDAP", true);
    activationUi.startActivation();
  }

  /**
   * Same as trusted-AP activation but with the mode set to CELL; both branches below start the
   * activation the same way.
   */
  public void handleAOCModeActivation() {
    Logger.i("SmartChat:ConfigurationPullOnVersion",
        "Enter handleAOCModeActivationforCPull");
    createActivationUi();
    mPrefs.putStringFlag("CURRENT_ACTIVATION_MODE",
        "CELL", true);
    if (!PhoneUtils.isLollipopOrHigher()) {
      activationUi.startActivation();
    } else {
      activationUi.startActivation();
    }
  }

  private void createActivationUi() {
    activationUi = new CellularActivation(AppContext.getContext());
  }

  /**
   * Sets the mode to INET, which makes onPostExecute pass the result on. It then starts a new
   * request on the thread-pool executor rather than the serial default executor.
   */
  public void handleAOIModeActivation() {
    Logger.i("SmartChat:ConfigurationPullOnVersion",
        "Enter handleAOIModeActivationforCPull");
    mPrefs.putStringFlag("CURRENT_ACTIVATION_MODE",
        "INET", true);
    Task = null;
    Task = new ActivationVersionRequestTask();
    Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }

  /**
   * Matches the exact, case-sensitive mode string. COMBO2 and any unrecognised value start
   * cellular activation; COMBO2's AOI fallback happens later in handleConfigPullResult.
   */
  public void activateByPreferredMode(String prefActMode) {
    if (prefActMode
        .equals("AOI")) {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
      handleAOIModeActivation();
    } else if (prefActMode.equals("AOC")) {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
      handleAOCModeActivation();
    } else if (prefActMode.equals("COMBO")) {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "PREFERRED_ACTIVATION_MODE is COMBO");
      handleComboModeActivation();
    } else {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "PREFERRED_ACTIVATION_MODE is COMBO2");
      handleAOCModeActivation();
    }

  }

  /**
   * Without Wi-Fi, COMBO goes straight to cellular. With Wi-Fi, the cellular hostname is resolved
   * first to choose between trusted-AP and cellular.
   */
  public void handleComboModeActivation() {
    Logger.i("SmartChat:ConfigurationPullOnVersion",
        "Enter handleComboModeActivationforCPull");
    if (!ConnectivityState.isWifiConnected()) {
      Logger.d("SmartChat:ConfigurationPullOnVersion", "Combo. Wifi is not connected");
      handleAOCModeActivation();
    } else {
      Logger.d("SmartChat:ConfigurationPullOnVersion", "Combo. Wifi connected");
      String cellularHostName = PhoneUtils.getCellularHostName();
      new HostnameResolveTask().execute(cellularHostName);
    }
  }

  /**
   * Returns the stored validity in seconds, capped at 21600. For example, 3600 stays 3600 and
   * 43200 becomes 21600; 0 is returned unchanged.
   */
  private long getVersionValidityTimerSeconds() {
    Preferences mPrefs = SmartChatEngine.getInstance().getPreferences();
    long vTimer = mPrefs.getLong2(
        "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",
        NgnConfig.ACTIVATION_VERSION_VALIDITY_TIMER_DEFAULT);

    // Setting maximum VERSION_VALIDITY_TIMER to 6 hrs
    if (vTimer > 21600L) {
      vTimer = 21600L;
    }
    return vTimer;
  }

  /**
   * Stores and commits the flag that retryConfigPullIfFlagged reads.
   */
  public void setVersionValidityFlag(boolean flagValue) {
    Logger.i("SmartChat:ConfigurationPullOnVersion", "Enter setVersionValidityFlag. Status : "
        + flagValue);
    SmartChatEngine.getInstance().getPreferences().putBool(
        NgnConfig.VERSION_VALIDITY_FLAG, flagValue);
    SmartChatEngine.getInstance().getPreferences().commit();

  }

  /**
   * Returns the given milliseconds unless they are 0. In that case the stored validity in seconds
   * is re-read and multiplied by 1000; a stored 7200 gives 7,200,000.
   */
  public long getValidityTimerInterval(long verValTim) {

    Logger.d("SmartChat:ConfigurationPullOnVersion", "getActivationVersionValidityTimerInterval");
    if (verValTim == 0) {

      Preferences mConfigPrefrences = SmartChatEngine.getInstance().getPreferences();
      verValTim = mConfigPrefrences
          .getLong2(
              "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",
              NgnConfig.ACTIVATION_VERSION_VALIDITY_TIMER_DEFAULT) * 1000;
    }
    Logger.d("SmartChat:ConfigurationPullOnVersion",
        "getActivationVersionValidityTimerInterval verValTim" + verValTim);
    return verValTim;
  }

  /**
   * Forces a pull with version "0" for SIP and IPsec errors, limited by a window. getTtl() is
   * compared as the window length in minutes, and getMaxLength() is the count allowed inside it.
   * Example with 3 and 10: errors one to four inside 10 minutes raise the counter to 1..4 and each
   * pull. The fifth sees 4 > 3, shows toast 125 and forces reactivation, which resets the
   * counters.
   */
  public void handleVersionValidityError(int errorCode) {
    Logger.i("SmartChat:ConfigurationPullOnVersion",
        "Enter ActivationVersionValidtyError errorCode : " + errorCode);
    int maxTimerForReconfig = AppLibBridge.getAppLib().getTtl();
    int maxReconfigCount = AppLibBridge.getAppLib().getMaxLength();

    if (errorCode == 401) {
      // The window starts at the first counted error and is not restarted while the counter is
      // above 0.
      if (sipErrorReconfig_Cnt == 0) {
        Logger.i("SmartChat:ConfigurationPullOnVersion", "Initialising sipErrorReconfig_Cnt for 401");
        startTime = System.currentTimeMillis();
      }
      float elapsedTimeMin = elapsedMinutes(startTime);
      Logger.i("SmartChat:ConfigurationPullOnVersion", "sipErrorReconfig_Cnt: "
          + sipErrorReconfig_Cnt + " elapsedTimeMin: " + elapsedTimeMin);

      if (((sipErrorReconfig_Cnt > maxReconfigCount) && (elapsedTimeMin <= maxTimerForReconfig))) {

        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "ConfigPull triggered maxCntReconfig times before within configured maxTimerSipReconfig(in minutes) for 401 error.Trigger user to perform Initial Activation");

        showMaxReconfigToast(125,
            AppContext.getContext());
        restartActivationWithErrorFlag();
      }

      else {
        // Past the window, the counter is set to 0 without counting this error, so the next error
        // stamps a new window start.
        if (elapsedTimeMin > maxTimerForReconfig) {
          Logger.i("SmartChat:ConfigurationPullOnVersion",
              "Resetting the sipErrorReconfig_Cnt since elapsed time is more than configured maxTimerSipReconfig(in minutes)");
          sipErrorReconfig_Cnt = 0;
          SmartChatEngine.getInstance().getPreferences().putStr("configAcs_ACTIVATION_VERSION", "0");
          SmartChatEngine.getInstance().getPreferences().commit();

          triggerConfigPull(ActivationCause.ERROR);

        } else {
          Logger.i("SmartChat:ConfigurationPullOnVersion",
              "Trigger Config pull due to 401 error");
          sipErrorReconfig_Cnt++;
          SmartChatEngine.getInstance().getPreferences().putStr("configAcs_ACTIVATION_VERSION", "0");
          SmartChatEngine.getInstance().getPreferences().commit();

          triggerConfigPull(ActivationCause.ERROR);
        }
      }
    } else if (errorCode == forbiddenCode
        || errorCode == 963
        || errorCode == 964) {

      // 403 and the two IPsec codes share the 401 counter and window, so mixed errors count
      // together.
      if (errorCode == forbiddenCode) {
        if (sipErrorReconfig_Cnt == 0) {
          Logger.i("SmartChat:ConfigurationPullOnVersion",
              "Initialising startTime sipErrorReconfig_Cnt for 403");
          startTime = System.currentTimeMillis();
        }
      } else if (sipErrorReconfig_Cnt == 0) {
        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "Initialising startTime sipErrorReconfig_Cnt for IPSEC ERROR");
        startTime = System.currentTimeMillis();
      }
      float elapsedTimeMin = elapsedMinutes(startTime);
      Logger.i("SmartChat:ConfigurationPullOnVersion", "sipErrorReconfig_Cnt: "
          + sipErrorReconfig_Cnt + " elapsedTimeMin: " + elapsedTimeMin);

      if (((sipErrorReconfig_Cnt > maxReconfigCount) && (elapsedTimeMin <= maxTimerForReconfig))) {

        Logger.i("SmartChat:ConfigurationPullOnVersion",
            "ConfigPull triggered 3 times before within configured maxTimerSipReconfig(in minutes) for 401 error.Trigger user to perform Initial Activation");

        showMaxReconfigToast(125,
            AppContext.getContext());
        restartActivationWithErrorFlag();
      }

      else {
        if (elapsedTimeMin > maxTimerForReconfig) {
          Logger.i("SmartChat:ConfigurationPullOnVersion",
              "Resetting the sipErrorReconfig_Cnt since elapsed time is more than configured maxTimerSipReconfig(in minutes)");
          sipErrorReconfig_Cnt = 0;

          SmartChatEngine.getInstance().getPreferences().putStr("configAcs_ACTIVATION_VERSION", "0");
          SmartChatEngine.getInstance().getPreferences().commit();

          triggerConfigPull(ActivationCause.ERROR);

        } else {
          if (errorCode == forbiddenCode) {
            Logger.i("SmartChat:ConfigurationPullOnVersion",
                "Trigger Config pull due to 403 error");
          } else {
            Logger.i("SmartChat:ConfigurationPullOnVersion",
                "Trigger Config pull due to IPSEC error");
          }
          sipErrorReconfig_Cnt++;
          SmartChatEngine.getInstance().getPreferences().putStr("configAcs_ACTIVATION_VERSION", "0");
          SmartChatEngine.getInstance().getPreferences().commit();

          triggerConfigPull(ActivationCause.ERROR);
        }
      }

    } else if (errorCode == 404) {
      // A 404 zeroes the stored version and requests a pull, with no counting or limit.
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "errorCode == ERROR_CODE_404");
      SmartChatEngine.getInstance().getPreferences().putStr("configAcs_ACTIVATION_VERSION", "0");
      SmartChatEngine.getInstance().getPreferences().commit();
      triggerConfigPull(ActivationCause.ERROR);
    }
  }

  /**
   * Posts to the main looper so the toast is shown on the main thread whatever thread calls this.
   */
  private static void showMaxReconfigToast(final int errorCode, final Context context) {
    Logger.i("SmartChat:ConfigurationPullOnVersion",
        "Enter showToastForMaxReconfigurationsError");
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (AppLibBridge.appInterface != null) {
          Logger.d("SmartChat:ConfigurationPullOnVersion",
              "showToastForMaxReconfigurationsError call toast");
          AppLibBridge.appInterface.showToast(errorCode, context);
        } else {
          Logger.d("SmartChat:ConfigurationPullOnVersion",
              "AppLibIntf.mAppInstance == null, cannot display toast");
        }
      }
    });
  }

  /**
   * Static so restartActivationWithAccessError can use it without an instance. A zero counter
   * makes the next SIP error start a new window.
   */
  public static void resetReconfigurationCounters() {
    Logger.i("SmartChat:ConfigurationPullOnVersion", "Enter resetReconfigurationsCounters");
    sipErrorReconfig_Cnt = 0;
    startTime = 0;
  }

  /**
   * Wall-clock difference in fractional minutes; 90,000 ms gives 1.5.
   */
  private static float elapsedMinutes(long startTime2) {
    long elapsedTime = System.currentTimeMillis() - startTime2;
    float elapsedTimeMin = elapsedTime / 60000.0f;
    Logger.i("SmartChat:ConfigurationPullOnVersion", "elapsedTimeMin: " + elapsedTimeMin);

    return elapsedTimeMin;
  }

  /**
   * Logs every response header, then parses the entity content as configuration XML. The response
   * must have an entity. Exceptions propagate to the 200 handler in doInBackground, which keeps
   * the result at 1006.
   */
  public ConfigurationDetails parseConfigDetails(HttpResponse resp)
      throws IllegalStateException, IOException, ParserConfigurationException,
      SAXException {

    ConfigurationDetails configDetails = null;

    InputStream in = resp.getEntity().getContent();
    Header allHeaders[] = resp.getAllHeaders();
    for (Header header : allHeaders) {
      Logger.i("SmartChat:ConfigurationPullOnVersion", "header name : "
          + header.getName());
      Logger.i("SmartChat:ConfigurationPullOnVersion", "header value : "
          + header.getValue());
    }

    configDetails = XmlParser.parseConfigurationXml(in);
    return configDetails;
  }

  /**
   * Finishes a 200 response. It downloads certificates that are named and whose path is not
   * DEFAULT, attaches imsi, localAddress and a millisecond timestamp, and validates. Parameters
   * are stored only when validation returns 0 and imsi is non-null. It returns 1001 on every path,
   * so invalid parameters still lead to 1001 handling while the earlier stored values stay in
   * place.
   */
  public int processVersionDetails(ConfigurationDetails configDetails,
      String currentCause) {

    int errorCode = 0;
    String storedActVersion = SmartChatEngine.getInstance().getPreferences().getString("configAcs_ACTIVATION_VERSION",
        NgnConfig.ACTIVATION_VERSION_DEFAULT);
    if (StringUtils.isEmpty(storedActVersion)) {
      Logger.i("SmartChat:ConfigurationPullOnVersion", "Hit empty version");
      if (Logger.isDebugEnabled()) {
        ConfigurationDetails.showToast(123, AppContext.getContext());
      }

    }

    Logger.d("SmartChat:ConfigurationPullOnVersion", "versionProcessingMethod configDetails.activationVersion"
        + configDetails.activationVersion + "CurrentVersion" + storedActVersion);

    // A named certificate gets its path replaced by the downloaded file name, unless the path is
    // DEFAULT.
    if (configDetails.sbcCertificateName != null) {
      if (!configDetails.sbcCertPath.equalsIgnoreCase("DEFAULT")) {
        String SBCCertFileName = ServiceActivationUtil.downloadFile(
            AppContext.context, configDetails.sbcCertificateName, NgnConfig.SBC_CERT_PATH_KEY);
        configDetails.sbcCertPath = SBCCertFileName;
      }
    }
    Logger.i("SmartChat:ConfigurationPullOnVersion",
        "configDetails.mSBCCert_Path is : " + configDetails.sbcCertPath);

    if (configDetails.segwCertificateName != null) {
      if (!configDetails.segwCertPath.equalsIgnoreCase("DEFAULT")) {
        String SegwCertFileName = ServiceActivationUtil.downloadFile(
            AppContext.context, configDetails.segwCertificateName, NgnConfig.SEGW_CERT_PATH_KEY);
        configDetails.segwCertPath = SegwCertFileName;

      }
    }

    if (AppLibBridge.appInterface.isIsimAvailable()) {
      String impiString = SmartChatEngine.getInstance().getPreferences().getString(
          "configAcs_IDENTITY_IMPI", NgnConfig.IDENTITY_IMPI_DEFAULT);
      imsi = PhoneUtils.getIMSIFromIMPI(impiString);
    } else {
      imsi = TelephonyInfo.getInstance(AppContext.getContext())
          .getSubscriberId2(0);
    }
    Logger.i("SmartChat:ConfigurationPullOnVersion", "versionProcessingMethod : imsi : "
        + imsi);
    configDetails.imsi = imsi;
    configDetails.localAddress = localAddress;
    configDetails.lastUpdater = System.currentTimeMillis();

    errorCode = configDetails.validateActivationParams(configDetails, false);
    Logger.i("SmartChat:ConfigurationPullOnVersion", "config_errorCode : " + errorCode);
    if (errorCode == 0 && imsi != null) {

      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "All the params received from AcS are valid. Saving into persistance...(for config pull) ");
      Preferences pref = SmartChatEngine.getInstance().getPreferences();
      configDetails.storeVersionedParameters(pref, configDetails);
    } else {
      Logger.i("SmartChat:ConfigurationPullOnVersion",
          "AcS parameters invalid. Previous values being taken again. Invalid value : "
              + errorCode);
    }
    // Committed whether or not the parameters were stored.
    SmartChatEngine.getInstance().getPreferences().commit();
    return activationCompletedCode;
  }
}
