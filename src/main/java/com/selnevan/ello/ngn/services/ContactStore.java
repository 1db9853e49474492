/*
 * A cache of phone contacts, reached by id, by number, and through a map from each number to the
 * contact ids that hold it. The implementer supplies the lookups declared here, and the
 * ContactService calls are defaults that forward to them. Changing a lookup therefore changes
 * every name it is reached by.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.ContactList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone contacts cache: contacts by id and number, and the number to contact-id map. The
 * ContactService calls are the same lookups under their other names.
 */
public interface ContactStore extends ContactService {
	ContactList<NgnContact> getContactList();

	List<NgnContact> getAllContacts();

	boolean hasContacts();

	NgnContact getContactById(int id);

	HashMap<NgnPhoneNumber, List<Integer>> getNumberMap();

	NgnContact findContactByNumber(String number);

	String formatNumber(String number);

	ArrayList<Integer> getNumberIds(NgnPhoneNumber number);

	boolean isEmpty();

	List<NgnPhoneNumber> getNumbersById(int contactId);

	NgnContact findContactByName(String displayName);

	/**
	 * Loading means not yet loaded, so this reads true before the first load finishes and false
	 * after it.
	 */
	@Override
	default boolean isLoading() {
		return !isLoaded();
	}

	@Override
	default ContactList<NgnContact> getObservableContacts() {
		return getContactList();
	}

	/** The full load of the cache on its own thread (ContactService's isEmpty does it). */
	@Override
	default boolean loadContacts() {
		return isEmpty();
	}

	@Override
	default NgnContact getContactByNumber(String number) {
		return findContactByNumber(number);
	}

	@Override
	default List<NgnPhoneNumber> getPhoneNumbers(int contactId) {
		return getNumbersById(contactId);
	}

	@Override
	default ArrayList<Integer> getContactIds(NgnPhoneNumber number) {
		return getNumberIds(number);
	}

	@Override
	default NgnContact getContactByKey(String key) {
		return findContact(key);
	}

	/**
	 * When no contact has the number, the number itself is returned in place of a name. Otherwise
	 * the result is the contact's name in its display order.
	 */
	@Override
	default String getDisplayName(String number) {
		NgnContact contact = findContactByNumber(number);
		return contact == null ? number : contact.getDisplayNameByOrder();
	}

	@Override
	default List<NgnContact> getContacts() {
		return getAllContacts();
	}

	@Override
	default NgnContact getContact(int contactId) {
		return getContactById(contactId);
	}

	@Override
	default HashMap<NgnPhoneNumber, List<Integer>> getContactIdsByNumber() {
		return getNumberMap();
	}

	/**
	 * findContactById and getContact are further names for getContactById.
	 */
	default NgnContact findContactById(int contactId) {
		return getContactById(contactId);
	}

	default NgnContact getContactByPhoneNumber(String number) {
		return findContactByNumber(number);
	}

	default NgnContact lookupContact(String number) {
		return findContactByNumber(number);
	}

	/**
	 * Both findContacts and findContactsByNumber forward to getContactsByNumber, so they give the
	 * same result for the same number.
	 */
	default ArrayList<NgnContact> findContacts(NgnPhoneNumber number) {
		return getContactsByNumber(number);
	}

	default ArrayList<NgnContact> findContactsByNumber(NgnPhoneNumber number) {
		return getContactsByNumber(number);
	}

	default String getDisplayNameForNumber(String number) {
		return getDisplayName(number);
	}

	/**
	 * Like getContactIdsByNumber, this method and getNumberToContactIds return whatever
	 * getNumberMap returns; no copy is made here.
	 */
	default HashMap<NgnPhoneNumber, List<Integer>> getNumberContactMap() {
		return getNumberMap();
	}

	default HashMap<NgnPhoneNumber, List<Integer>> getNumberToContactIds() {
		return getNumberMap();
	}

	default List<NgnPhoneNumber> getPhoneNumbersById(int contactId) {
		return getNumbersById(contactId);
	}
}
