/*
 * Models one phone number with its kind, label, preferred, primary and verified flags and an
 * optional E.164 form, and moves it between components as a Parcelable. equals delegates to
 * PhoneUtils.isSameNumber, hashCode uses the last three digits of the normalized number, and
 * compareTo orders by computed E.164 form; these decide how the number behaves as a HashMap,
 * HashSet or TreeMap key. PhoneType converts to an integer code through getAndroidType and back
 * through typeFromInt, and the parcel stores that code. The E.164 form is computed on demand and
 * cached by getE164Number.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ngn.util.Predicate;
import com.selnevan.ello.ngn.util.StringUtils;

import java.util.regex.Pattern;

public class NgnPhoneNumber implements Parcelable, Comparable<NgnPhoneNumber> {
    public static final Creator<NgnPhoneNumber> CREATOR = new Creator<NgnPhoneNumber>() {
        @Override
        public NgnPhoneNumber createFromParcel(Parcel source) {
            return new NgnPhoneNumber(source);
        }

        @Override
        public NgnPhoneNumber[] newArray(int size) {
            return new NgnPhoneNumber[size];
        }
    };
    /**
     * Whole-string digits check, used by hashCode on its three characters.
     */
    static Pattern digitsPattern = Pattern.compile("^[\\d]+$");
    private String label;
    private boolean preferred;
    private String e164Number;
    private String number;
    private PhoneType type;
    private static Pattern numPattern = Pattern.compile("^[[\\d] \\+]+$");
    private boolean primary;
    private boolean verified;

    /**
     * Accepts an element whose number is non-null and non-empty; the package-private constructor
     * limits creation to this package, such as NgnContact.getFirstValidNumber.
     */
    public static class ValidNumberFilter implements Predicate<NgnPhoneNumber> {
        ValidNumberFilter() {
        }

        @Override
        public boolean apply(NgnPhoneNumber element) {
            return (element == null || StringUtils.isNullOrEmpty(element.getNumber())) ? false : true;
        }
    }

    public enum PhoneType {
        CUSTOM,
        HOME,
        MOBILE,
        WORK,
        FAX_WORK,
        FAX_HOME,
        PAGER,
        OTHER,
        CALLBACK,
        CAR,
        COMPANY_MAIN,
        ISDN,
        MAIN,
        OTHER_FAX,
        RADIO,
        TELEX,
        TTY_TDD,
        WORK_MOBILE,
        WORK_PAGER,
        ASSISTANT,
        MMS
    }

    /**
     * Constructors without a type default to MOBILE with the label dummy; primary and verified
     * stay false unless read from a parcel.
     */
    public NgnPhoneNumber(String number, String e164Number2) {
        this.number = number;
        this.e164Number = e164Number2;
        this.type = PhoneType.MOBILE;
        this.label = "dummy";
        this.preferred = false;
    }

    public NgnPhoneNumber(PhoneType type, String number, String label) {
        this.type = type;
        this.number = number;
        this.label = label;
        this.preferred = false;
    }

    public NgnPhoneNumber(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Order must mirror writeToParcel; booleans arrive as 1 or 0 and any other int reads as false,
     * and an unknown type code becomes CUSTOM.
     */
    public void readFromParcel(Parcel source) {
        this.number = source.readString();
        this.e164Number = source.readString();
        this.type = typeFromInt(source.readInt());
        this.label = source.readString();
        this.preferred = source.readInt() == 1;
        this.primary = source.readInt() == 1;
        this.verified = source.readInt() == 1;
    }

    public NgnPhoneNumber(String number2) {
        this.number = number2;
        this.type = PhoneType.MOBILE;
        this.label = "dummy";
        this.preferred = false;
    }

    public PhoneType getType() {
        return this.type;
    }

    public String getNumber() {
        return this.number;
    }

    public boolean isPreferred() {
        return this.preferred;
    }

    public boolean isPrimary() {
        return this.primary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Inverse of typeFromInt for all 21 constants: CUSTOM reaches default and gives 0, which
     * typeFromInt turns back into CUSTOM, so a parcel round trip keeps the type. A null type,
     * possible only through a constructor argument, throws NullPointerException here.
     */
    public int getAndroidType() {
        switch (getType()) {
            case HOME:
                return 1;
            case MOBILE:
                return 2;
            case WORK:
                return 3;
            case FAX_WORK:
                return 4;
            case FAX_HOME:
                return 5;
            case PAGER:
                return 6;
            case OTHER:
                return 7;
            case CALLBACK:
                return 8;
            case CAR:
                return 9;
            case COMPANY_MAIN:
                return 10;
            case ISDN:
                return 11;
            case MAIN:
                return 12;
            case OTHER_FAX:
                return 13;
            case RADIO:
                return 14;
            case TELEX:
                return 15;
            case TTY_TDD:
                return 16;
            case WORK_MOBILE:
                return 17;
            case WORK_PAGER:
                return 18;
            case ASSISTANT:
                return 19;
            case MMS:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Example: if the normalized number is 5551234567, the stripped reversed string is 7654321555
     * and the hash is 765. Numbers ending in the same three digits share a bucket whatever
     * precedes them; null numbers and forms of three or fewer characters hash to 0.
     */
    @Override
    public int hashCode() {
        if (this.number == null) {
            return 0;
        }
        String hashstring = PhoneNumberUtils.getStrippedReversed(ProviderUtil.normalizePhoneNumber(this.number));
        if (hashstring == null || hashstring.length() <= 3) {
            return 0;
        }
        String lessDigits = hashstring.substring(0, 3);
        // Guards Integer.parseInt against a non-digit among the three characters kept by the
        // stripping; such numbers hash to 0.
        if (!digitsPattern.matcher(lessDigits).matches()) {
            return 0;
        }
        return Integer.parseInt(lessDigits);
    }

    public boolean isVerified() {
        return this.verified;
    }

    /**
     * Computes through PhoneUtils on first use and stores the result; a null result is not cached,
     * so a later call tries again.
     */
    public String getE164Number() {
        if (this.e164Number != null) {
            return this.e164Number;
        }
        if (this.number != null) {
            this.e164Number = PhoneUtils.getE164Number(this.number);
        }
        return this.e164Number;
    }

    /**
     * Returns only what was given or already computed, without converting, so it can be null where
     * getE164Number is not.
     */
    public String getStoredE164Number() {
        Log2.Logger2.debug("SmartChat:NgnPhoneNumber", "getE164NumberStored : mE164Number : " + this.e164Number);
        return this.e164Number;
    }

    /**
     * Null on either side gives false before PhoneUtils is consulted.
     */
    public static boolean sameNumber(String phoneNumber1, String phoneNumber2) {
        if (phoneNumber1 == null || phoneNumber2 == null) {
            return false;
        }
        return PhoneUtils.isSameNumber(phoneNumber1, phoneNumber2);
    }

    /**
     * Requires the exact class, so a subclass instance is never equal; if either number is null
     * the result is false, even against itself.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (NgnPhoneNumber.class != object.getClass()) {
            return false;
        }
        if (this.number == null || ((NgnPhoneNumber) object).number == null) {
            return false;
        }
        return sameNumber(getNumber(), ((NgnPhoneNumber) object).getNumber());
    }

    public NgnPhoneNumber(PhoneType type, String number, String e164Number, String label) {
        this.type = type;
        this.number = number;
        this.e164Number = e164Number;
        this.label = label;
        this.preferred = false;
    }

    /**
     * Codes outside 0 to 20, such as -1 or 21, fall to default and return CUSTOM.
     */
    public static PhoneType typeFromInt(int typeInt) {
        PhoneType phoneType = PhoneType.CUSTOM;
        switch (typeInt) {
            case 0:
                return PhoneType.CUSTOM;
            case 1:
                return PhoneType.HOME;
            case 2:
                return PhoneType.MOBILE;
            case 3:
                return PhoneType.WORK;
            case 4:
                return PhoneType.FAX_WORK;
            case 5:
                return PhoneType.FAX_HOME;
            case 6:
                return PhoneType.PAGER;
            case 7:
                return PhoneType.OTHER;
            case 8:
                return PhoneType.CALLBACK;
            case 9:
                return PhoneType.CAR;
            case 10:
                return PhoneType.COMPANY_MAIN;
            case 11:
                return PhoneType.ISDN;
            case 12:
                return PhoneType.MAIN;
            case 13:
                return PhoneType.OTHER_FAX;
            case 14:
                return PhoneType.RADIO;
            case 15:
                return PhoneType.TELEX;
            case 16:
                return PhoneType.TTY_TDD;
            case 17:
                return PhoneType.WORK_MOBILE;
            case 18:
                return PhoneType.WORK_PAGER;
            case 19:
                return PhoneType.ASSISTANT;
            case 20:
                return PhoneType.MMS;
            default:
                return phoneType;
        }
    }

    /**
     * Converts both numbers on every call instead of using the stored E.164 field; a null
     * conversion becomes the empty string, so unconvertible numbers sort first and compare equal
     * to each other, which makes them a single key in a TreeMap.
     */
    @Override
    public int compareTo(NgnPhoneNumber another) {
        String number1 = PhoneUtils.getE164Number(this.number);
        String number2 = PhoneUtils.getE164Number(another.number);
        if (number1 == null) {
            number1 = "";
        }
        if (number2 == null) {
            number2 = "";
        }
        return number1.compareTo(number2);
    }

    /**
     * Type is stored as its getAndroidType code and booleans as 1 or 0, in the order
     * readFromParcel reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.number);
        dest.writeString(this.e164Number);
        dest.writeInt(getAndroidType());
        dest.writeString(this.label);
        dest.writeInt(this.preferred ? 1 : 0);
        dest.writeInt(this.primary ? 1 : 0);
        dest.writeInt(this.verified ? 1 : 0);
    }
}
