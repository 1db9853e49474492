/*
 * Represents one device contact: ids, stored name, structured name parts, phone numbers and an
 * optional photo, and moves it between components as a Parcelable. Numbers enter through the two
 * add methods, which keep mobile numbers in front and refresh phoneHash from the number just
 * added. Display strings are assembled from the name parts in first-name or last-name order,
 * chosen by a phone setting, with the stored name and then a default as fallbacks. The photo is
 * read from the contacts provider only when loadPhoto is first asked, and is then kept.
 * writeToParcel and readFromParcel share one fixed field order.
 */
package com.selnevan.ello.ngn.model;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnPhoneNumber.PhoneType;
import com.selnevan.ello.ngn.util.BaseModel;
import com.selnevan.ello.ngn.util.CollectionUtils;
import com.selnevan.ello.ngn.util.Predicate;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.PhoneUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NgnContact extends BaseModel implements Parcelable {
    private String firstName;
    private String middleName;
    private String lastName;
    private int rawContactId;
    /**
     * Rebuilds a contact through the Parcel constructor, which reads fields in writeToParcel
     * order.
     */
    public static final Parcelable.Creator<NgnContact> CREATOR = new Parcelable.Creator<NgnContact>() {
        @Override
        public NgnContact createFromParcel(Parcel source) {
            return new NgnContact(source);
        }

        @Override
        public NgnContact[] newArray(int size) {
            return new NgnContact[size];
        }
    };
    /**
     * Used by readFromParcel to rebuild each phone number; it creates objects the same way as
     * NgnPhoneNumber.CREATOR.
     */
    public static final Parcelable.Creator<NgnPhoneNumber> PHONE_NUMBER_CREATOR = new Parcelable.Creator<NgnPhoneNumber>() {
        @Override
        public NgnPhoneNumber createFromParcel(Parcel source) {
            return new NgnPhoneNumber(source);
        }

        @Override
        public NgnPhoneNumber[] newArray(int size) {
            return new NgnPhoneNumber[size];
        }
    };
    private int contactId;
    private String name;
    private String nickname;
    private String company;
    private String sortKey;

    public String getDisplayName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCompany() {
        return company;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
    /**
     * Mobile numbers sit in front: each new mobile number goes to index 0, and every other type is
     * appended.
     */
    private List<NgnPhoneNumber> phoneNumbers;
    /**
     * Index value of the most recently added number only, set by both add methods and carried
     * through the parcel rather than recomputed.
     */
    private int phoneHash;
    private String prefix;
    private String suffix;
    /**
     * Zero stops loadPhoto from querying the contacts provider.
     */
    private int photoFlag;
    private Bitmap photo;
    private int flags;

    /**
     * Selects contacts that hold a number PhoneUtils considers the same as the given one; a null
     * given number matches no contact because sameNumber returns false on null.
     */
    public static class ContactByNumberFilter implements Predicate<NgnContact> {
        private final String number;

        public ContactByNumberFilter(String contactNumber) {
            this.number = contactNumber;
        }

        @Override
        public boolean apply(NgnContact contact) {
            // Stops at the first matching number; a contact with an empty list never matches.
            for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                if (NgnPhoneNumber.sameNumber(this.number, phoneNumber.getNumber())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The list must exist first because readTypedList fills a given list instead of creating one.
     */
    public NgnContact(Parcel source) {
        this.phoneNumbers = new ArrayList<>();
        readFromParcel(source);
    }

    public int getRawContactId() {
        return this.rawContactId;
    }

    public void setRawContactId(int rawContactId) {
        this.rawContactId = rawContactId;
    }

    /**
     * Name parts, photo and flags stay null or zero until set; photoFlag 0 means loadPhoto returns
     * null without a query.
     */
    public NgnContact(int contactId2, String name2) {
        this.contactId = contactId2;
        this.name = name2;
        this.phoneNumbers = new ArrayList();
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
     * field.
     */
    public void readFromParcel(Parcel source) {
        this.contactId = source.readInt();
        this.name = source.readString();
        source.readTypedList(this.phoneNumbers, PHONE_NUMBER_CREATOR);
        this.photoFlag = source.readInt();
        // The photo travels inside a Bundle under the key photo; a contact written without one
        // reads back null.
        this.photo = (Bitmap) source.readBundle().get("photo");
        this.rawContactId = source.readInt();
        this.prefix = source.readString();
        this.firstName = source.readString();
        this.middleName = source.readString();
        this.lastName = source.readString();
        this.suffix = source.readString();
        this.flags = source.readInt();
        this.phoneHash = source.readInt();
    }

    /**
     * Example: adding HOME a, then MOBILE b, then MOBILE c leaves the list as c, b, a, and
     * phoneHash is computed from c.
     */
    public void addPhoneNumber(PhoneType type, String number, String label) {
        NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(type, number, label);
        Log2.Logger2.debug("SmartChat:NgnContact", "addPhoneNumber==> number==>" + number + " Type==>" + type);
        if (type == PhoneType.MOBILE) {
            this.phoneNumbers.add(0, ngnPhoneNumber);
        } else {
            this.phoneNumbers.add(ngnPhoneNumber);
        }
        this.phoneHash = PhoneUtils.getIndexedValue(ngnPhoneNumber.getNumber());
    }

    /**
     * Same ordering and phoneHash rules as addPhoneNumber, but the E.164 form is stored up front
     * so NgnPhoneNumber.getE164Number need not compute it.
     */
    public void addPhoneNumberWithE164Number(PhoneType type, String number, String e164Number, String label) {
        NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(type, number, e164Number, label);
        Log2.Logger2.debug("SmartChat:NgnContact", "addPhoneNumberWithE164Number==> number==>" + number + " Type==>" + type);
        if (type == PhoneType.MOBILE) {
            this.phoneNumbers.add(0, ngnPhoneNumber);
        } else {
            this.phoneNumbers.add(ngnPhoneNumber);
        }
        this.phoneHash = PhoneUtils.getIndexedValue(ngnPhoneNumber.getNumber());
    }

    public int getId() {
        return getContactId();
    }

    /** The contact's photo id (0 when it has none), kept in photoFlag. */
    public int getPhotoId() {
        return this.photoFlag;
    }

    public int getContactId() {
        return this.contactId;
    }

    /**
     * A null or empty stored name is replaced by StringUtils.defaultName(), so this returns the
     * default rather than the raw empty value.
     */
    public String getName() {
        if (StringUtils.isNullOrEmpty(this.name)) {
            return StringUtils.defaultName();
        }
        return this.name;
    }

    /**
     * Both branches fall back to the stored name and then the default when no name part is usable.
     */
    public String getDisplayNameByOrder() {
        Log2.Logger2.info("SmartChat:NgnContact", "Enter getDisplayNameByOrder");
        if (PhoneUtils.isViewContactNameAsFirstNameFirst()) {
            return getDisplayNameByFirstName();
        }
        return getDisplayNameByLastName();
    }

    /**
     * Returns the live list, so changes made by callers alter this contact and what it writes to a
     * parcel.
     */
    public List<NgnPhoneNumber> getPhoneNumbers() {
        return this.phoneNumbers;
    }

    /**
     * Queries only when photoFlag is non-zero and nothing is cached; a decoded bitmap is kept, so
     * later calls return it without a query. An exception is printed and leaves photo unchanged,
     * so the next call queries again.
     */
    public Bitmap loadPhoto() {
        if (!(this.photoFlag == 0 || this.photo != null)) {
            try {
                Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.contactId);
                Log2.Logger2.debug("SmartChat:NgnContact", "contactPhotoUri : " + contactPhotoUri);
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(AppContext.getContext().getContentResolver(), contactPhotoUri);
                // A null stream, returned when the provider has no photo for the id, leaves photo
                // null.
                if (is != null) {
                    this.photo = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.photo;
    }

    public String getPrefix() {
        return this.prefix;
    }

    /**
     * Joins usable parts in the order prefix, first, middle, last with single spaces, then ", "
     * before the suffix; null, empty or the text null in any case counts as unusable. Example:
     * prefix Dr, first John, last Doe, suffix Jr gives Dr John Doe, Jr. With no usable part at
     * all, it uses the stored name, or the default when that is empty too.
     */
    public String getDisplayNameByFirstName() {
        Log2.Logger2.info("SmartChat:NgnContact", "Enter getDisplayByFirstName");
        String cntcPrefix = getPrefix();
        String cntcFName = getFirstName();
        String cntcMName = getMiddleName();
        String cntcLName = getLastName();
        String cntcSuffix = getSuffix();
        StringBuffer displayNamebyFirst = new StringBuffer();
        if (!(cntcPrefix == null || cntcPrefix.equalsIgnoreCase("null") || cntcPrefix.isEmpty())) {
            displayNamebyFirst.append(cntcPrefix);
        }
        if (!(cntcFName == null || cntcFName.equalsIgnoreCase("null") || cntcFName.isEmpty())) {
            if (displayNamebyFirst.length() > 0) {
                displayNamebyFirst.append(" ");
            }
            displayNamebyFirst.append(cntcFName);
        }
        if (!(cntcMName == null || cntcMName.equalsIgnoreCase("null") || cntcMName.isEmpty())) {
            if (displayNamebyFirst.length() > 0) {
                displayNamebyFirst.append(" ");
            }
            displayNamebyFirst.append(cntcMName);
        }
        if (!(cntcLName == null || cntcLName.equalsIgnoreCase("null") || cntcLName.isEmpty())) {
            if (displayNamebyFirst.length() > 0) {
                displayNamebyFirst.append(" ");
            }
            displayNamebyFirst.append(cntcLName);
        }
        if (!(cntcSuffix == null || cntcSuffix.equalsIgnoreCase("null") || cntcSuffix.isEmpty())) {
            if (displayNamebyFirst.length() > 0) {
                displayNamebyFirst.append(", ");
            }
            displayNamebyFirst.append(cntcSuffix);
        }
        String displayname = "";
        if (displayNamebyFirst.length() > 0) {
            displayname = displayNamebyFirst.toString();
        } else if (StringUtils.isNullOrEmpty(this.name)) {
            displayname = StringUtils.defaultName();
        } else {
            displayname = this.name;
        }
        Log2.Logger2.debug("SmartChat:NgnContact", "displayName : " + displayname);
        return displayname;
    }

    /**
     * Order is prefix, last, first, middle, suffix; a comma goes before the first name whenever
     * something precedes it. Example: Dr, John, Q, Doe, Jr gives Dr Doe, John Q, Jr, and prefix Dr
     * with only first name John gives Dr, John.
     */
    public String getDisplayNameByLastName() {
        Log2.Logger2.info("SmartChat:NgnContact", "Enter getDisplayByLastName");
        String cntcPrefix = getPrefix();
        String cntcFName = getFirstName();
        String cntcMName = getMiddleName();
        String cntcLName = getLastName();
        String cntcSuffix = getSuffix();
        StringBuffer displayNamebyLaste = new StringBuffer();
        if (!(cntcPrefix == null || cntcPrefix.equalsIgnoreCase("null") || cntcPrefix.isEmpty())) {
            displayNamebyLaste.append(cntcPrefix);
        }
        if (!(cntcLName == null || cntcLName.equalsIgnoreCase("null") || cntcLName.isEmpty())) {
            if (displayNamebyLaste.length() > 0) {
                displayNamebyLaste.append(" ");
            }
            displayNamebyLaste.append(cntcLName);
        }
        if (!(cntcFName == null || cntcFName.equalsIgnoreCase("null") || cntcFName.isEmpty())) {
            if (displayNamebyLaste.length() > 0) {
                displayNamebyLaste.append(",");
                displayNamebyLaste.append(" ");
            }
            displayNamebyLaste.append(cntcFName);
        }
        if (!(cntcMName == null || cntcMName.equalsIgnoreCase("null") || cntcMName.isEmpty())) {
            if (displayNamebyLaste.length() > 0) {
                displayNamebyLaste.append(" ");
            }
            displayNamebyLaste.append(cntcMName);
        }
        if (!(cntcSuffix == null || cntcSuffix.equalsIgnoreCase("null") || cntcSuffix.isEmpty())) {
            if (displayNamebyLaste.length() > 0) {
                displayNamebyLaste.append(", ");
            }
            displayNamebyLaste.append(cntcSuffix);
        }
        String displayname = "";
        if (displayNamebyLaste.length() > 0) {
            displayname = displayNamebyLaste.toString();
        } else if (StringUtils.isNullOrEmpty(this.name)) {
            displayname = StringUtils.defaultName();
        } else {
            displayname = this.name;
        }
        Log2.Logger2.debug("SmartChat:NgnContact", "displayName : " + displayname);
        return displayname;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getSuffix() {
        return this.suffix;
    }

    /**
     * Returns the first entry with a non-empty number in list order, so a usable mobile number
     * wins over other types; null when none qualifies.
     */
    public String getFirstValidNumber() {
        NgnPhoneNumber phoneNumber = CollectionUtils.find(this.phoneNumbers, new NgnPhoneNumber.ValidNumberFilter());
        if (phoneNumber != null) {
            return phoneNumber.getNumber();
        }
        return null;
    }

    public int getPhoneHash() {
        return this.phoneHash;
    }

    /**
     * A non-zero value lets loadPhoto query; it does not clear a photo already cached.
     */
    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }

    /** The starred (favourite) mark of the contact, kept in flags. */
    public void setStarred(int starred) {
        this.flags = starred;
    }

    /**
     * Field order here defines the parcel layout and must match readFromParcel; the photo is
     * wrapped in a Bundle that readFromParcel unwraps.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.contactId);
        dest.writeString(this.name);
        dest.writeTypedList(this.phoneNumbers);
        dest.writeInt(this.photoFlag);
        Bundle bundle = new Bundle();
        bundle.putParcelable("photo", this.photo);
        dest.writeBundle(bundle);
        dest.writeInt(this.rawContactId);
        dest.writeString(this.prefix);
        dest.writeString(this.firstName);
        dest.writeString(this.middleName);
        dest.writeString(this.lastName);
        dest.writeString(this.suffix);
        dest.writeInt(this.flags);
        dest.writeInt(this.phoneHash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void onUpdate(String propertyName) {
    }

    public void setFirstName(String firstName2) {
        this.firstName = firstName2;
    }

    public void setMiddleName(String middleName2) {
        this.middleName = middleName2;
    }

    public void setLastName(String lastName2) {
        this.lastName = lastName2;
    }

    public void setPrefix(String prefix2) {
        this.prefix = prefix2;
    }

    public void setSuffix(String suffix2) {
        this.suffix = suffix2;
    }
}
