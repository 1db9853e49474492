/*
 * Builds PANI header strings that describe the current access network. A WLAN form is made from a
 * node id plus an optional country code. Cellular forms for LTE, WCDMA, GSM and CDMA are made from
 * cell identity fields: a decimal MCC/MNC followed by hex area and cell ids.
 * getCarrierSpecificCellularPaniHeader2 walks the cell list from TelephonyInfo and hands the first
 * suitable registered cell to the matching builder; otherwise it falls back to
 * getCellLocationPaniHeader with the legacy location objects. The class also matches incoming text
 * against a stored config push string and declares the abstract carrier settings that subclasses
 * supply, some of which feed small default methods.
 */
package com.selnevan.ello;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import core.geo.android.base.app.i18n.CountryResolver;

import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.List;

/**
 * The header builders are concrete and read only their arguments, AppContext, TelephonyInfo and
 * stored settings; subclasses add the carrier-specific answers through the abstract methods below.
 */
public abstract class CarrierRules extends AppLib {
	/**
	 * @brief Get WLAN PANI header
	 * @param nodeId the WLAN node id
	 * @return PANI header string
	 */
	public String buildWlanPaniHeader(String nodeId) {
		String wlanPaniHeader = null;
		// The PANI flag comes from AppLibBridge.getAppLib(), not from this object's own
		// isPaniEnabled, so the result follows whichever AppLib the bridge returns.
		if (AppLibBridge.getAppLib().isPaniEnabled()) {
			String isoCountry = null;
			Context context = AppContext.getContext();
			// The country comes from the app context's configured locale; when the resolver gives
			// null or empty, the country parameter is left out. Example: node id AABBCC and
			// country CC give IEEE-802.11;i-wlan-node-id=AABBCC;country=CC.
			isoCountry = CountryResolver.getCountryIso(
					context,
					context.getResources().getConfiguration().locale, false);
			if (TextUtils.isEmpty(isoCountry)) {
				Logger2.debug("ICarrierRules", "Do not include country in PANI header");
				wlanPaniHeader = String.format("%s%s",
						"IEEE-802.11;i-wlan-node-id=", nodeId);
			} else {
				wlanPaniHeader = String.format("%s%s%s",
						"IEEE-802.11;i-wlan-node-id=", nodeId, ";country=" + isoCountry);
			}
		} else {
			// With PANI disabled the header carries only the node id, exactly as in the no-country
			// case.
			wlanPaniHeader = String.format("%s%s",
					"IEEE-802.11;i-wlan-node-id=", nodeId);
		}
		return wlanPaniHeader;
	}

	/**
	 * Chooses the form by cell id size: ids below 65536 fit 16 bits and give a GERAN CGI with four
	 * hex digits, while larger ids switch to the UTRAN prefix with seven hex digits.
	 */
	public String buildGeranPaniHeader(int cellIdVal, int lacVal, int mccVal, int mncVal) {

		String paniHeader = null;
		String inputCellID = String.valueOf(cellIdVal);
		Logger2.info("ICarrierRules", "cellID: string: " + inputCellID + " Length: " + inputCellID.length());
		// The MNC is printed with three digits only when its decimal form already has three;
		// otherwise it is zero-padded to two, so 5 becomes 05 and 260 stays 260.
		int mnclen = Integer.toString(mncVal).length();
		// The string round trip parses back to cellIdVal itself. Example: mcc 310, mnc 26, lac
		// 6699, cell 1234 give 3GPP-GERAN;cgi-3gpp=310261A2B04D2. A negative id also takes this
		// branch, and %X prints its full two's complement, so -1 gives FFFFFFFF.
		if (Integer.parseInt(inputCellID) < 65536) {

			String formattedString = "";

			if (mnclen == 3) {
				Logger2.info("ICarrierRules", "mnclen is 3");
				formattedString = String.format("%d%03d%04X%04X",
						mccVal, mncVal, lacVal, cellIdVal);
			} else {
				formattedString = String.format("%d%02d%04X%04X",
						mccVal, mncVal, lacVal, cellIdVal);
			}

			paniHeader = String.format("%s%s",
					"3GPP-GERAN;cgi-3gpp=", formattedString);
			Logger2.info("ICarrierRules", "paniHeader is " + paniHeader);

		} else {

			String formattedString = "";

			if (mnclen == 3) {

				// Example: cell 70000 prints as 0011170 with %07X, placed after the four-digit
				// LAC.
				formattedString = String.format("%d%03d%04X%07X",
						mccVal, mncVal, lacVal, cellIdVal);

			} else {

				formattedString = String.format("%d%02d%04X%07X",
						mccVal, mncVal, lacVal, cellIdVal);
			}
			paniHeader = String.format("%s%s",
					"3GPP-UTRAN-FDD;utran-cell-id-3gpp=", formattedString);

			Logger2.info("ICarrierRules", "paniHeader is " + paniHeader);
		}
		return paniHeader;
	}

	/**
	 * Uses the UTRAN layout: the tracking area code in four hex digits and the cell identity in
	 * seven, so tac 1 and ci 0x1234567 end in 00011234567. The prefix is returned exactly as
	 * written, including the space after its semicolon.
	 */
	public String buildEUtranPaniHeader(int tac, int ci, int mcc, int mnc) {
		String paniHeader = null;
		String formattedString = "";
		Logger2.info("ICarrierRules", "cellID: string: " + ci);
		int mnclen = Integer.toString(mnc).length();
		if (mnclen == 3) {
			Logger2.info("ICarrierRules", "mnclen is 3");
			formattedString = String.format("%d%03d%04X%07X",
					mcc, mnc, tac, ci);
		} else {
			formattedString = String.format("%d%02d%04X%07X",
					mcc, mnc, tac, ci);
		}
		paniHeader = String.format("%s%s",
				"3GPP-E-UTRAN-FDD; utran-cell-id-3gpp=", formattedString);
		Logger2.info("ICarrierRules", "PaniHeader is " + paniHeader);
		return paniHeader;
	}

	/**
	 * Compares case-insensitively with CONFIG_PUSH_TEXT from the SmartChatEngine settings. When
	 * nothing is stored the result is false; when a value is stored, text must not be null because
	 * equalsIgnoreCase is called on it.
	 */
	public boolean matchesConfigPush(String text) {
		String configPushText = SmartChatEngine.getInstance().getSettings().getString("CONFIG_PUSH_TEXT", null);
		if (configPushText == null) {
			Logger2.debug("ICarrierRules", "config push received as null");
		} else {
			Logger2.debug("ICarrierRules", " the config push text = " + configPushText + " |received text = " + text);
		}
		return configPushText != null && text.equalsIgnoreCase(configPushText);
	}

	/**
	 * Unlike the GERAN builder, this always uses the UTRAN prefix and seven hex digits for the
	 * cell id, whatever its size: cid 1234 becomes 00004D2.
	 */
	public String buildUtranPaniHeader(int cidVal, int lacVal, int mccVal, int mncVal) {

		String paniHeader = null;
		int mnclen = Integer.toString(mncVal).length();
		String formattedString = "";

		if (mnclen == 3) {
			Logger2.info("ICarrierRules", "mnclen is 3");
			formattedString = String.format("%d%03d%04X%07X",
					mccVal, mncVal, lacVal, cidVal);
		} else {
			formattedString = String.format("%d%02d%04X%07X",
					mccVal, mncVal, lacVal, cidVal);
		}

		paniHeader = String.format("%s%s",
				"3GPP-UTRAN-FDD;utran-cell-id-3gpp=", formattedString);
		Logger2.info("ICarrierRules", "UMTS paniHeader is " + paniHeader);
		return paniHeader;
	}

	public String buildCdmaPaniHeader(int systemId, int networkId, int pzid, int baseStationId) {

		String paniHeader = null;

		// A zero sum of the four ids, for example all zeros, returns null. Otherwise the system
		// and network ids take four hex digits, the packet zone two and the base station four: sid
		// 4, nid 1, pzid 0, bid 100 give 3GPP2-1X;ci-3gpp2=00040001000064.
		int total = systemId + networkId + pzid + baseStationId;
		if (total != 0) {
			paniHeader = String.format("%s%04X%04X%02X%04X",
					"3GPP2-1X;ci-3gpp2=", systemId, networkId, pzid, baseStationId);
		}

		return paniHeader;

	}


	/**
	 * Scans getAllCellInfo on JB MR1 and later in two passes. The first pass returns the first
	 * registered LTE cell in list order for any phone type, or the first registered WCDMA cell
	 * when the phone type is GSM. Only if neither is found does a second pass look for a
	 * registered GSM cell on a GSM phone or a CDMA cell on a CDMA phone. Every other outcome ends
	 * in the cell location fallback.
	 */
	public String getCarrierSpecificCellularPaniHeader2(GsmCellLocation gsmCellLoc,
			CdmaCellLocation cdmaCellLoc) {

		String paniHeader = null;
		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(AppContext.getContext());
		Logger2.info("ICarrierRules", "Enter getCarrierSpecificCellularPaniHeader");
		if (PhoneUtils.isJellyBeanMr1OrHigher()) {
			Logger2.debug("ICarrierRules", "Device runs on JB MR1 or higher and support getAllCellInfo");
			List<CellInfo> listCellInfo = telephonyInfo.getAllCellInfo();

			// A null list skips both passes and goes straight to the location fallback.
			if (listCellInfo != null) {
				for (CellInfo cellInfo : listCellInfo) {

					if (cellInfo instanceof CellInfoLte) {
						Logger2.debug("ICarrierRules", "Cell info instance of LTE");
						CellInfoLte lteCellInfo = (CellInfoLte) cellInfo;
						if ((lteCellInfo != null) && lteCellInfo.isRegistered()) {
							int tac = lteCellInfo.getCellIdentity().getTac();
							int ci = lteCellInfo.getCellIdentity().getCi();
							int mcc = lteCellInfo.getCellIdentity().getMcc();
							int mnc = lteCellInfo.getCellIdentity().getMnc();
							Logger2.debug("ICarrierRules", "getCarrierSpecificCellularPaniHeader LTE--" + cellInfo);
							paniHeader = buildEUtranPaniHeader(tac, ci, mcc, mnc);
							return paniHeader;
						}
					}
					// WCDMA is accepted only on a GSM phone type, while the LTE check above is not
					// gated by phone type.
					if ((telephonyInfo != null)
							&& (telephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {
						if (cellInfo instanceof CellInfoWcdma) {
							Logger2.debug("ICarrierRules", "Cell info instance of WCDMA");
							CellInfoWcdma wcdmaCellInfo = (CellInfoWcdma) cellInfo;
							if ((wcdmaCellInfo != null) && wcdmaCellInfo.isRegistered()) {

								int cid = wcdmaCellInfo.getCellIdentity().getCid();
								int lac = wcdmaCellInfo.getCellIdentity().getLac();
								int mcc = wcdmaCellInfo.getCellIdentity().getMcc();
								int mnc = wcdmaCellInfo.getCellIdentity().getMnc();

								Logger2.debug("ICarrierRules", "getCarrierSpecificCellularPaniHeader WCDMA--" + cellInfo);
								paniHeader = buildUtranPaniHeader(cid, lac, mcc, mnc);
								return paniHeader;
							}
						}
					}
					Logger2.debug("ICarrierRules", "Cell info is not an instance of LTE/WCDMA");
				}

				Logger2.info("ICarrierRules", "instance of CellInfoLte and CellInfoWcdma are null, checking if gsm or cdma cell info is available");
				// The phone type decides which single technology the second pass looks for; any
				// other type goes to the fallback.
				if ((telephonyInfo != null) && (telephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {

					for (CellInfo cellInfo : listCellInfo) {

						/*
						 * Do GSM operations ONLY when the telephony info is
						 * for a GSM phone
						 */

						if (cellInfo instanceof CellInfoGsm) {
							Logger2.info("ICarrierRules", "Cell info instance of GSM");
							CellInfoGsm gsmCellInfo = (CellInfoGsm) cellInfo;
							if ((gsmCellInfo != null) && gsmCellInfo.isRegistered()) {

								int lac = gsmCellInfo.getCellIdentity().getLac();
								int cid = gsmCellInfo.getCellIdentity().getCid();
								int mcc = gsmCellInfo.getCellIdentity().getMcc();
								int mnc = gsmCellInfo.getCellIdentity().getMnc();

								Logger2.debug("ICarrierRules", "getCarrierSpecificCellularPaniHeader GSM--" + cellInfo);
								paniHeader = buildGeranPaniHeader(cid, lac, mcc, mnc);
								return paniHeader;
							}
						} else {
							Logger2.debug("ICarrierRules", "Cell info not instance of GSM");
						}
					}
				} else if ((telephonyInfo != null) && (telephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
					for (CellInfo cellInfo : listCellInfo) {
						if (cellInfo instanceof CellInfoCdma) {
							Logger2.info("ICarrierRules", "Cell info instance of CDMA");
							CellInfoCdma cdmaCellInfo = (CellInfoCdma) cellInfo;
							if ((cdmaCellInfo != null) && cdmaCellInfo.isRegistered()) {
								int baseId = cdmaCellInfo.getCellIdentity().getBasestationId();
								int nId = cdmaCellInfo.getCellIdentity().getNetworkId();
								int sId = cdmaCellInfo.getCellIdentity().getSystemId();
								// the packet zone id is always sent as 0
								Logger2.debug("ICarrierRules", "getCarrierSpecificCellularPaniHeader GSM--" + cellInfo);
								// A -1 id skips this cell and the loop moves to the next CDMA
								// entry. The packet zone is passed as 0, so when the other three
								// ids also sum to zero the builder returns null, and that null is
								// returned here without the fallback.
								if ((baseId != -1) && (nId != -1) && (sId != -1)) {
									Logger2.info("ICarrierRules", "CDMA-- BID: " + baseId
											+ " NID: " + nId + " SID: " + sId
											+ " pzid: 0");
									paniHeader = buildCdmaPaniHeader(sId, nId, 0, baseId);
									return paniHeader;
								}
							}
						} else {
							Logger2.info("ICarrierRules", "Cell info not instance of CDMA");
						}

					}
				}
			}
		}

		/*
		 * No registered cell found through getAllCellInfo, so fall back to
		 * the cell location.
		 */
		Logger2.debug("ICarrierRules", "Device  SDK version is < JB MR1, still not support getAllCellInfo, so calling try with cell location");
		// Reached on older releases, with a null cell list, or when no registered cell passed the
		// checks above; the passed location objects are then the only source.
		paniHeader = getCellLocationPaniHeader(gsmCellLoc, cdmaCellLoc);

		Logger2.info("ICarrierRules", "Exit getCarrierSpecificCellularPaniHeader()");
		return paniHeader;
	}

	/**
	 * @brief Get Default PANI header with cell location
	 * @param gsmCellLoc - gsmCell Loc object
	 * @param cdmaLoc - cdmaCell Loc object
	 * @return PANI header string
	 */
	public String getCellLocationPaniHeader(GsmCellLocation gsmCellLoc, CdmaCellLocation cdmaLoc) {
		String header = null;
		int cellId; // int values per both GSM and CDMA definitions
		int lacOrNid; // int values per both GSM and CDMA definitions
		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(AppContext.getContext());

		Logger2.debug("ICarrierRules", "getCellLocation");
		if (telephonyInfo != null
				&& telephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			Logger2.info("ICarrierRules", "GSM Phone Type");
			/*
			 * Do GSM operations ONLY when the telephony info is for a GSM phone
			 */
			if (gsmCellLoc != null) {
				cellId = gsmCellLoc.getCid();
				// A cid of -1 leaves the header null.
				if (cellId != -1) {
					lacOrNid = gsmCellLoc.getLac();
					int mcc = 0, mnc = 0;
					// The operator string is the MCC in its first three characters followed by the
					// MNC: 310260 gives mcc 310 and mnc 260, and 31026 gives mnc 26. Strings of
					// four characters or fewer leave the header null.
					String networkOpStr = telephonyInfo.getNetworkOperator(0);
					try {
						if (networkOpStr.length() > 4) {
							mcc = Integer.parseInt(networkOpStr.substring(0, 3));
							mnc = Integer.parseInt(networkOpStr.substring(3));

							Logger2.info("ICarrierRules", "GSM-- CellId: " + cellId + " LAC: "
									+ lacOrNid + " MCC: " + mcc + " MNC: " + mnc);

							header = buildGeranPaniHeader(cellId, lacOrNid, mcc, mnc);
						}
					} catch (Exception e) {
						Logger2.debug("ICarrierRules", "networkOperator "
								+ networkOpStr);
						return null;
					}
				}
			}
		} else if ((telephonyInfo != null)
				&& (telephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {

			Logger2.info("ICarrierRules", "CDMA Phone Type");

			/* Do CDMA operations ONLY when the telephony info is for a CDMA phone */
			if (cdmaLoc != null) {

				int bId = cdmaLoc.getBaseStationId();
				/* the packet zone id is always sent as 0 */
				int mpzid = 0;
				// A base station id of -1 leaves the header null, and a network or system id of -1
				// returns null at once, so any unknown id gives null.
				if (bId != -1) {

					int nId = cdmaLoc.getNetworkId();
					if (nId == -1) {
						return null;
					}

					int sId = cdmaLoc.getSystemId();
					if (sId == -1) {
						return null;
					}
					Logger2.info("ICarrierRules", "CDMA-- BID: " + bId + " NID: " + nId
							+ " SID: " + sId + " pzid: " + mpzid);

					header = buildCdmaPaniHeader(sId, nId, mpzid, bId);
				}
			}
		}

		Logger2.debug("ICarrierRules", "Exit getCellLocation");

		return header;
	}
	/**
	 * Concrete carriers implement every abstract member; the default methods at the end route
	 * through isSimPresent and getUsername.
	 */
	public abstract void reset();

	public abstract String getLabel();

	public abstract boolean isCompressed();

	public abstract boolean isPaniEnabled();

	public abstract int getPriority();

	public abstract int getPort();
	public abstract String getHttpPort();
	public abstract String getHttpsPort();
	public abstract int getPortType();
	public abstract int getDnsPortType();
	public abstract int getDnsQueryTypeCount();
	public abstract boolean isPersistent();

	public abstract int getTimeout();
	public abstract int getMtu();
	public abstract int getMaxRetries();
	public abstract int getSegmentCount();

	public abstract long getSessionId();
	public abstract int getWindowSize();

	public abstract int getCpuLoad();
	public abstract int getBufferSize();
	public abstract int getMaxLength();
	public abstract boolean isRetryable();
	public abstract String getServerAddress();
	public abstract boolean isAuthenticated();
	public abstract String getUsername();
	public abstract String getNonce();
	public abstract boolean isBlocked(String address);
	public abstract boolean isAllowedHost(String address);
	public abstract boolean isConnected();

	public abstract int getTtl();

	public abstract boolean isVolteEnabled();
	public abstract boolean isWifiCallingEnabled();
	public abstract String getRealm();
	public abstract String[] getServerList();
	public abstract boolean isDebugMode();
	public abstract String getPassword();
	public abstract boolean isAvpfInSdpUsed();
	public abstract boolean isLocationEnabled();
	public abstract boolean isAirplaneMode();
	public abstract boolean isRegistered();
	public abstract boolean isRoaming();
	public abstract boolean isDataEnabled();
	public abstract boolean isSimPresent();
	public abstract String getDeviceId();
	public abstract void registerListener(String dest, int duration, CallEvent.CallLogType status);
	public abstract void sendMessage(long startTime, String callee, int duration, int blockId,
			CallEvent.CallDirection direction, int status) throws ConnectionException;
	public abstract boolean isSmsEnabled();

	public abstract boolean isEmergencyCall();

	public abstract boolean isSecureMode();

	public abstract boolean isCarrierConfigLoaded();
	public abstract int getRetryCount();
	public abstract boolean isIpsecEnabled();
	public abstract boolean isServiceSupported();

	public abstract boolean isEnabled();

	/** The messaging feature is on when the configuration supports messaging (isSimPresent reads it). */
	public boolean isMessagingFeatureEnabled() {
		// Follows each subclass's isSimPresent, so overriding that method changes this result as
		// well.
		return isSimPresent();
	}

	/** No carrier configuration of this app syncs the phone contacts to a server. */
	public boolean isSyncEnabled() {
		// Fixed at false unless a subclass overrides it.
		return false;
	}

	/** The MT SMS format that the activation OTP arrives in (getUsername reads it). */
	public String getOtpSmsFormat() {
		// Any subclass override of getUsername changes this value too.
		return getUsername();
	}

	/** Whether a second call may be placed while one is active (the active one is held). */
	public abstract boolean allowsConcurrentCalls();


}
