/*
 * Captures the device's last known location as a one-line address string when constructed, and
 * carries only that string through a Parcel. The Context constructor reads the last location from
 * the engine's location tracker and reverse-geocodes it with the default locale. getContentType
 * returns the fixed "location" string that isLocationType checks for.
 */
package com.selnevan.ello.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationAttachmentModel implements IAttachmentModel {

	/**
	 * Stays null when there is no last location, when geocoding throws, or when no address comes
	 * back.
	 */
	private String address;

	public LocationAttachmentModel(Context context) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		SmartChatEngine engine = SmartChatEngine.getInstance();
		Location location = engine.getLocationTracker().getLastLocation();
		List<Address> addresses = null;
		if (location != null) {
			try {
				// Up to 100 results are requested, but only the first is used below.
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 100);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			StringBuilder locationInfo = new StringBuilder();
			if (addresses != null && addresses.size() > 0) {
				// Joins four parts of the first address with dashes. For example, feature "12",
				// locality "Springfield", admin area "IL" and country "United States" give
				// "12-Springfield-IL-United States". A missing part appears as "null".
				locationInfo.append(addresses.get(0).getFeatureName() + "-" + addresses.get(0).getLocality() + "-" + addresses.get(0).getAdminArea() + "-" + (addresses.get(0)).getCountryName());
				Logger2.debug("SmartChat:LocationAttachmentModel", "Location is : " + locationInfo);
				address = locationInfo.toString();
			}
		}
	}

	@Override
	public String getContentType() {
		return "location";
	}

	@Override
	public Uri getUri() {
		// There is no Uri; the attachment's content is the address string alone.
		return null;
	}

	@Override
	public Bitmap getThumbnail() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.address);
	}

	public LocationAttachmentModel(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		this.address = in.readString();
	}

	public String getAddress() {
		return this.address;
	}

	public static final Parcelable.Creator<LocationAttachmentModel> CREATOR = new Parcelable.Creator<LocationAttachmentModel>() {
		public LocationAttachmentModel createFromParcel(Parcel in) {
			return new LocationAttachmentModel(in);
		}

		public LocationAttachmentModel[] newArray(int size) {
			return new LocationAttachmentModel[size];
		}
	};

	public static boolean isLocationType(String mimeType) {
		if (mimeType != null && mimeType.equals("location")) {
			return true;
		}

		return false;
	}
}
