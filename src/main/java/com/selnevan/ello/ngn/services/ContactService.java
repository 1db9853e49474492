/*
 * Declares the contact service contract: loadContacts with isLoading and isLoaded flags, an
 * observable contact list, and lookups that map a phone number, a string value, a key or a contact
 * id to contacts, contact ids, phone numbers or a display name.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.ContactList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface ContactService extends BaseService {
	boolean isLoading();

	ContactList<NgnContact> getObservableContacts();

	boolean loadContacts();

	NgnContact getContactByNumber(String number);

	ArrayList<NgnContact> getContactsByNumber(NgnPhoneNumber number);

	List<NgnPhoneNumber> getPhoneNumbers(int contactId);

	ArrayList<Integer> getContactIds(NgnPhoneNumber number);

	NgnContact getContactByKey(String key);

	String getDisplayName(String value);

	List<NgnContact> getContacts();

	NgnContact findContact(String value);

	boolean isLoaded();

	NgnContact getContact(int contactId);

	HashMap<NgnPhoneNumber, List<Integer>> getContactIdsByNumber();
}
