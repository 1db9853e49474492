/*
 * Shows the members of an existing group as a sorted list. onCreate reads the group id and the
 * member phone numbers from the launching intent. It builds one ContactItem per number and hands
 * them to an AddGroupAdapter bound to the layout's list. Numbers that match a contact take their
 * name, photo and sort key from that contact, while other numbers fall back to PhoneUtils lookups.
 * Items are ordered through TreeMaps keyed by a case-insensitive SortKey, with unmatched names
 * that start with a non-letter placed after the rest. A receiver registered at the end of onCreate
 * rebuilds the list on each contact-update broadcast until onDestroy unregisters it.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.SortKeyContact;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * This Activity lists all recipients in an existing group.
 */
public class RecipientListActivity extends AppCompatActivity
{
    /**
     * Matches any string that contains at least one ASCII letter anywhere, not only at the start;
     * it chooses between a looked-up photo and the default add-person icon.
     */
    private static String LETTER_PATTERN = ".*[a-zA-Z]+.*";
	
	/**
	 * Read from the launching intent and used here only for logging.
	 */
	private int groupId;
    private ArrayList<NgnPhoneNumber> members;
    
    /**
     * Only checked for being non-null and non-empty, which decides whether each item's starCount
     * is filled in.
     */
    private int[] memberColors;
    private AddGroupAdapter adapter;
    /**
     * Lets onDestroy unregister only after registerForEvents3 has run, since the early return in
     * onCreate skips registration.
     */
    private boolean receiverRegistered;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log2.Logger2.info("SmartChat:RecipientFragment","onCreate()");
    	
    	super.onCreate(savedInstanceState);
    	
    	// The theme is applied before setContentView so the inflated layout picks it up.
    	setTheme(R.style.MyMaterialTheme);
    	
    	memberColors = UiUtils.getMemberColors();
    	
    	setContentView(R.layout.recipient_layout);
    	// Without an action bar, onCreate stops here: no adapter is built, no list is filled and
    	// no receiver is registered.
    	if(getSupportActionBar() == null)
    	{
    		Log2.Logger2.warn("SmartChat:RecipientFragment","null == mActionBar");
    		return;
    	}
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
		UiUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));

		getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.recipient_list_hint));
    	
		ListView lv = (ListView) findViewById(android.R.id.list);
        adapter = new AddGroupAdapter(this, getSupportFragmentManager());
        
        Intent i = getIntent();
		Bundle bundle = i.getExtras();
        // The intent must carry extras with a member_list, because setGroupMemberList2 iterates
        // members without a null check.
        groupId = bundle.getInt("group_id");
        members = bundle.getParcelableArrayList("member_list");

        Log2.Logger2.debug("SmartChat:RecipientFragment","getIntent() groupId : " + groupId );
        
        // Fills the adapter before it is attached to the ListView.
        setGroupMemberList2();
        
        lv.setAdapter(adapter);
        registerForEvents3();
    }
    
    @Override
    protected void onDestroy()
    {
    	if(receiverRegistered)
    	{
    		unregisterReceiver(mEventReceiver);
    		receiverRegistered = false;
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public boolean onNavigateUp() {
        Log2.Logger2.debug("SmartChat:RecipientFragment","onNavigateUp called!");
        super.onNavigateUp();
        // Up navigation is routed to the back action, so Up behaves like Back.
        onBackPressed();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// The home arrow enabled in onCreate closes this screen.
        	case android.R.id.home:
        	{
        		Log2.Logger2.info("SmartChat:RecipientFragment", "home");
        		finish();
        		return true;
        	}
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Sort key for the TreeMaps. The comparison ignores case, so "anna" and "Anna" count as one
     * key, and the code below gives the second entry a numeric suffix instead of letting it
     * replace the first.
     */
    class SortKey implements Comparable<SortKey>
    {
    	String name;
    	SortKey(String name)
    	{
    		this.name = name;
    	}
    	
		@Override
		public int compareTo(SortKey another) {
			return name.compareToIgnoreCase(another.name);
		}    	
    }

    /**
     * Update to sort members with names
     */
    private void setGroupMemberList2()
    {
    	// Rebuilds the adapter contents from members; it runs from onCreate and again on every
    	// contact-update broadcast.
    	Log2.Logger2.info("SmartChat:RecipientFragment","Enter setGroupMemberList()");
    	
    	// Clearing first keeps a rebuild from appending a second copy of every member.
    	adapter.clear();
    	
    	// validContacts holds every matched contact and every unmatched name that starts with a
    	// letter; specialContacts holds unmatched names that start with a non-letter and is
    	// appended after.
    	TreeMap<SortKey, ContactItem> validContacts = new TreeMap<SortKey, ContactItem>(); 
		TreeMap<SortKey, ContactItem> specialContacts = new TreeMap<SortKey, ContactItem>();
    	
		// only advances when a duplicate key had to be made unique
		int pos = 0;
    	for(NgnPhoneNumber phNum: members)
		{
    		ArrayList<NgnContact> contactList = SmartChatEngine.getInstance().getContactService().getContactsByNumber(phNum);
    		ContactItem item = new ContactItem();
    		if(contactList != null && contactList.size() > 0)
			{ 
    			Log2.Logger2.debug("SmartChat:RecipientFragment","contactList size for num :"+phNum.getNumber() +" is : " + contactList.size());
    			
    			// Only the first matching contact is used.
    			NgnContact ngnContact = contactList.iterator().next();
        			// With several matching contacts only the display name is taken; the contact
        			// id and name parts are not copied into the item.
        			if(contactList.size() >1)
        			{
        			    String displayName = ngnContact.getDisplayNameByOrder();
        			    Log2.Logger2.info("SmartChat:RecipientFragment","displayName: " + displayName);
        			    
        			    item.displayName = displayName;
					}
        			else
        			{
        				item.flags = ngnContact.getContactId();
        				item.favorite = false;
        				item.displayName = ngnContact.getDisplayNameByOrder();

        				// The name parts are kept in these item fields and read back below into
        				// SortKeyContact: first name in emailAddress, last name in title, middle
        				// name in company, prefix in note and suffix in postalAddress.
        				item.emailAddress = ngnContact.getFirstName();
        				item.title = ngnContact.getLastName(); 
        				item.company = ngnContact.getMiddleName();
        				item.note = ngnContact.getPrefix();
        				item.postalAddress = ngnContact.getSuffix(); 
        			}
        			
        			if(ngnContact.loadPhoto() != null)
        			{
        				Bitmap photo = ngnContact.loadPhoto();
        				photo = UiUtils.scaleBitmap(photo, photo.getWidth(), photo.getHeight(), 1, 1);

        				item.thumbnail = photo;
					}
        			else
        			{
        				item.thumbnail = null;
					}
        			
        			if(ngnContact != null)
        			{
        				// Finds the contact's own stored number that sameNumber treats as equal to
        				// the member number and keeps that version in phoneData; if none matches,
        				// phoneData is left unset.
        				for(NgnPhoneNumber mPhNum: ngnContact.getPhoneNumbers())
						{
        					if(!NgnPhoneNumber.sameNumber(mPhNum.getNumber(), phNum.getNumber()))
        					{
        						continue;
        					}
        					
        					item.phoneData = mPhNum.getNumber();
        					
							if(memberColors != null && memberColors.length != 0)
							{
								item.starCount = PhoneUtils.getIndexedValue(item.phoneData);
							}
        					
        					break;
						}
        				Log2.Logger2.debug("SmartChat:RecipientFragment","ngnConversation.number :" + item.phoneData);
        			}
        			
        			Boolean sortListByFirstName = PhoneUtils.isSortByFirstName();
        			Log2.Logger2.debug("SmartChat:RecipientFragment","sortListByFirstName : " + sortListByFirstName);
        			
        			SortKeyContact sortKeyContact = new SortKeyContact(); 
        			sortKeyContact.displayName = item.displayName;
        			sortKeyContact.firstName = item.emailAddress;
        			sortKeyContact.middleName = item.company;
        			sortKeyContact.lastName = item.title;
        			sortKeyContact.nickname = item.note;
        			sortKeyContact.company = item.postalAddress;
        			sortKeyContact.firstNameFirst = sortListByFirstName;
        			// The key order follows the first-name-first preference read above.
        			String sortKey = PhoneUtils.getSortingKey(sortKeyContact);
      			
        			// Example: for two contacts whose keys are "Anna" and "anna", the first goes
        			// in as "Anna", the second as "anna0", and pos becomes 1.
        			if(!validContacts.containsKey(new SortKey(sortKey)))
        			{
        				validContacts.put(new SortKey(sortKey), item);
        			}
        			else
        			{
        				validContacts.put(new SortKey(sortKey+pos),item);
        				pos++;
        			}
			}	
    		else
    		{
    			// No contact matched, so the raw number becomes phoneData and also the display
    			// name unless PhoneUtils knows a name for it.
    			item.phoneData = phNum.getNumber();
    			// flags gets the contact id that PhoneUtils finds for the number, or -1 when it
    			// finds none.
    			item.flags = -1 != PhoneUtils.getContactIdForNumber(phNum.getNumber()) ? 
    					PhoneUtils.getContactIdForNumber(phNum.getNumber()) : -1;
    			item.favorite = false;
    			
    			String userName = PhoneUtils.getContactName(phNum.getNumber());
    			String displayName = phNum.getNumber();
    			// When a name exists, it is fetched again with the same number and replaces the
    			// raw number.
    			if(userName != null) 
    			{
    				displayName = PhoneUtils.getContactName(displayName);
				}
    			
    			item.displayName = displayName;

    			if(memberColors != null && memberColors.length != 0)
				{
					item.starCount = PhoneUtils.getIndexedValue(item.phoneData);
				}

    			//if first char is not letter, then contact should go in last block
    			
    			if(item.displayName.matches(LETTER_PATTERN))
				{
    				Bitmap photo = (Bitmap) PhoneUtils.getContactPhoto(item.flags);
    				if(photo != null)
    				{
    					photo = UiUtils.scaleBitmap(photo, photo.getWidth(), photo.getHeight(), 1, 1);
    				}
    				item.thumbnail = photo;
				}
				else
				{
					item.thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_person_add_white_64dp);
				}
    			
    			// Unmatched items are keyed by display name, not by getSortingKey. Example: if pos
    			// is 0, a second "#help" is stored as "#help0" in specialContacts.
    			if(!validContacts.containsKey(new SortKey(item.displayName)) && !specialContacts.containsKey(new SortKey(item.displayName)))
    			{
    				//check if first char of item.displayName is non-letter
    				//then push into different map and append it at last.
    				String name = item.displayName; 
					// An item with an empty display name is added to neither map and so is never
					// shown.
					if(name != null && name.length() > 0)
					{
						// trim() skips leading spaces before the letter test, so " 5 Star" counts
						// as a non-letter name.
						if(!Character.isLetter(item.displayName.trim().charAt(0)))
						{
							//include symbols also in non-letter sort
		    				specialContacts.put(new SortKey(item.displayName), item);
		    			}
						else
						{
		    				validContacts.put(new SortKey(item.displayName), item);
						}
					}	
				}
    			else
    			{
    				String name = item.displayName; 
					if(name != null && name.length() > 0)
					{
						//check if first char of item.displayName is non-letter
	    				//then push into different map and append it at last.
	    				if(!Character.isLetter(item.displayName.trim().charAt(0)))
		    			{
	    					//include symbols also in non-letter sort
		    				specialContacts.put(new SortKey(item.displayName+pos), item);
		    			}
	    				else
	    				{
		    				validContacts.put(new SortKey(item.displayName+pos), item);
	    				}
	    				pos++;
    				}
    			}
    		}
		}
    	
    	// Letter-led entries come first and the others follow, each group in case-insensitive key
    	// order.
    	for(SortKey item: validContacts.keySet())
		{
    		adapter.add(validContacts.get(item));
		}
    	
    	for (SortKey item: specialContacts.keySet())
		{
    		adapter.add(specialContacts.get(item));
		}
    	
    	Log2.Logger2.debug("SmartChat:RecipientFragment","Exit setGroupMemberList() size = " + adapter.getCount());
    }
    
    /**
     * Registers mEventReceiver for the contact-update action and records this in
     * receiverRegistered for onDestroy.
     */
    private void registerForEvents3()
	{
		Log2.Logger2.info("SmartChat:RecipientFragment", "registerForEvents()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		registerReceiver(mEventReceiver, intentFilter);
		receiverRegistered = true;
	}
    
    /**
     * onReceive runs on the main thread, so it can rebuild the adapter and notify the ListView
     * directly.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log2.Logger2.info("SmartChat:RecipientFragment", "mEventReceiver : onReceive Enter");

			String action = intent.getAction();
			Log2.Logger2.debug("SmartChat:RecipientFragment", "onReceive : action : " + action);
			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
				setGroupMemberList2();
				adapter.notifyDataSetChanged();
			}
		}
	};

}
