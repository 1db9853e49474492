/*
 * Shows the spam messages held by the spam service in a list and lets the user select some of them
 * to delete, restore or unblock. Selection state lives in static members of SpamMessagesAdapter
 * (isMultiSelectMode, isAllSelected and the selected set), plus a redacted flag that is set on
 * each PhoneDataItem while it is selected. setMultiSelectionView switches the action bar into a
 * count-and-select-all view, and resetMultiSelectionView clears all of that state. Delete and
 * restore each go through a confirmation dialog and then an AsyncTask that calls the spam service
 * off the UI thread and resets the selection when it finishes. The list reloads in updateSpamList,
 * both at creation and whenever the spam list update broadcast arrives, and on KitKat and later
 * every editing action is refused with a snackbar unless the app is the default SMS app.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import app.compat.touch.SdkVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
  This class is being used for Spam Messages List screen
**/
public class SpamMessagesListScreen extends AppCompatActivity implements SpamMessagesAdapter.SelectionListener
{
	/**
	 * Created in onCreate before updateSpamList runs, because updateSpamList clears and refills
	 * it.
	 */
	private SpamMessagesAdapter adapter = null;
	private ListView listView = null;
	private TextView emptyView = null;
	/**
	 * The list as last loaded from the spam service; positions match the list view, so the
	 * long-click handler indexes it by position.
	 */
	private ArrayList<PhoneDataItem> spamMessages;

	/**
	 * Kept in fields so onPause can dismiss whichever confirmation dialog is still open and drop
	 * the reference.
	 */
	private Dialog deleteDialog, restoreDialog;
	private Dialog unblockDialog;
	/**
	 * Kept so onDestroy can cancel a task that is still running and close its progress dialog.
	 */
	private DeleteSpamMessagesTask runningDeleteTask;
	private RestoreSpamMessagesTask runningRestoreTask;
	/**
	 * Cached from onCreateOptionsMenu and null until the menu has been built, which is why several
	 * methods check them for null before use.
	 */
	private MenuItem editMenuItem , deleteMenuItem , restoreMenuItem;
	private MenuItem unblockMenuItem;

	/**
	 * Both point into the custom action bar view, and each call to setMultiSelectionView inflates
	 * a new view and rebinds them.
	 */
	protected TextView countView;
	protected AppCompatCheckBox selectAllCheckBox;
    /**
     * Reloads the list when the spam list update action arrives; updateSpamList is posted to the
     * UI thread because it changes views and the action bar.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger2.debug("SmartChat:SpamMessagesListScreen", "mEventReceiver : action : " + action);

            // The filter also admits a contact update action, but only the spam list action leads
            // to a reload here.
            if (action.equals(IntentActions.spamMessagesListUpdateAction)) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        updateSpamList();
                    }
                });
            }
        }
    };

	/**
	 * Leaves multi-select mode by clearing every redacted flag, restoring the edit item, hiding
	 * the bulk actions, clearing the static adapter selection and putting the normal title and
	 * colours back. Callers that change which menu items should exist follow it with
	 * invalidateOptionsMenu so the menu is rebuilt.
	 */
	private void resetMultiSelectionView()
	{
		Logger2.debug("SmartChat:SpamMessagesListScreen", "resetMultiSelectionView");
		//reset redacted flag of each spam message
		Iterator<PhoneDataItem> iterator = spamMessages.iterator();
		// The flags must be cleared on the list items themselves, since the adapter's selection
		// set is cleared separately below.
		while (iterator.hasNext()) {
			PhoneDataItem spamMesg = iterator.next();
			spamMesg.redacted = false;
		}

		if (null != editMenuItem && !editMenuItem.isVisible()) {
			editMenuItem.setVisible(true);
		}

		if ( null != deleteMenuItem && deleteMenuItem.isVisible()) {
			deleteMenuItem.setVisible(false);
		}

		if ( null != restoreMenuItem && restoreMenuItem.isVisible()) {
			restoreMenuItem.setVisible(false);
		}

		if ( null != unblockMenuItem && unblockMenuItem.isVisible()) {
			unblockMenuItem.setVisible(false);
		}

		// These members are static, so their values outlive this activity instance and must be
		// reset on exit from multi-select mode.
		SpamMessagesAdapter.isAllSelected = false;
		SpamMessagesAdapter.clearSelection();
		SpamMessagesAdapter.isMultiSelectMode = false;

		// change title back
		getSupportActionBar().setTitle(getResources()
				.getString(R.string.spam_messages_screen_title));
		// Undoes the custom view and hidden Up button set by setMultiSelectionView.
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary)));
		UiUtils.setStatusBarColor(this, getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Enters or refreshes multi-select mode and sets the bulk action items from the current
	 * selection size. It reads the cached menu items without a null check, so it must run only
	 * after onCreateOptionsMenu has run.
	 */
	private void setMultiSelectionView() {
		Logger2.debug("SmartChat:SpamMessagesListScreen",
				"setMultiSelectionView");
		LayoutInflater inflater = LayoutInflater.from(this);
		// A fresh custom view is inflated on every call, so countView and selectAllCheckBox are
		// replaced each time and the select-all listener is attached again.
		View v = inflater.inflate(com.rbbn.wfc.R.layout.custom_actionbar_spam_messages_list, null);

		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		countView = (TextView) v.findViewById(com.rbbn.wfc.R.id.spam_messages_count);

		final HashSet<PhoneDataItem> spamMessageList = SpamMessagesAdapter.getSelectedSpamMessages();
		int spamMessageListSize = spamMessageList.size();
		Logger2.debug("SmartChat:SpamMessagesListScreen", "spamMessageListSize : " + spamMessageListSize);
		
		// With at least one selection, delete and restore are offered; with none, all three bulk
		// actions are hidden and the count is blank.
		if( spamMessageListSize > 0 )
		{
			countView.setText("" + spamMessageListSize);
			editMenuItem.setVisible(false);
			deleteMenuItem.setVisible(true);
			restoreMenuItem.setVisible(true);

			// Unblocking is offered only for a single selection. For example, selecting two
			// messages hides it, while selecting one whose number the spam service reports as
			// blocked shows it.
			if( spamMessageListSize > 1 )
			{
				unblockMenuItem.setVisible(false);
			}
			else
			{
				// This loop runs over exactly one element; if that number is not blocked, the
				// unblock item's visibility is left as it was.
				for (PhoneDataItem spamMesg : spamMessageList) {
					Logger2.debug("SmartChat:SpamMessagesListScreen", "spamMesg.number : " + spamMesg.phoneNumber);
					if( SmartChatEngine.getInstance().getSpamService().isNumberBlocked(spamMesg.phoneNumber) )
					{
						unblockMenuItem.setVisible(true);
					}
				}
			}
		}
		else
		{
			countView.setText("");
			deleteMenuItem.setVisible(false);
			restoreMenuItem.setVisible(false);
			unblockMenuItem.setVisible(false);
		}

		// The checkbox mirrors the static isAllSelected flag, so a rebuilt bar shows the same
		// select-all state as before.
		selectAllCheckBox = (AppCompatCheckBox) v.findViewById(com.rbbn.wfc.R.id.spam_messages_check_all);
		selectAllCheckBox.setVisibility(View.VISIBLE);
		selectAllCheckBox.setChecked(SpamMessagesAdapter.isAllSelected);
		// The adapter keeps its own reference to the checkbox, and this call replaces it with the
		// newly inflated one.
		SpamMessagesAdapter.isMultiSelectMode = true;
		SpamMessagesAdapter.setSelectAllCheckBox(selectAllCheckBox);
		
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Checking the box selects every loaded message. The selection is cleared first,
				// then filled from a HashSet copy of spamMessages, and each item's redacted flag
				// is set to match. Unchecking clears the flags and the selection.
				if (selectAllCheckBox.isChecked())
				{
					SpamMessagesAdapter.clearSelection();
					SpamMessagesAdapter.isAllSelected = true;
					countView.setText("" + spamMessages.size());
					// Example: with 7 loaded messages, the count shows 7 and all 7 go into the
					// selection.
					HashSet<PhoneDataItem> spamList = new HashSet<PhoneDataItem>(spamMessages);
					SpamMessagesAdapter.addAllToSelection(spamList);
					Iterator<PhoneDataItem> iterator = spamMessages
							.iterator();
					while (iterator.hasNext()) {
						PhoneDataItem spamMesg = iterator.next();
						spamMesg.redacted = true;
					}

					// The button tint is set only on KitKat and later.
					if (SdkVersion.isAtLeastKitKat()) {
						selectAllCheckBox
								.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(com.rbbn.wfc.R.color.background_light)));
					}
				} else {
					Iterator<PhoneDataItem> iterator = spamMessages
							.iterator();
					while (iterator.hasNext()) {
						PhoneDataItem spamMesg = iterator.next();
						spamMesg.redacted = false;
					}
					SpamMessagesAdapter.isAllSelected = false;
					countView.setText("");
					SpamMessagesAdapter.clearSelection();
					if (SdkVersion.isAtLeastKitKat()) {
						selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(com.rbbn.wfc.R.color.background_light)));
					}
				}

				// Rebuilds the bar so the menu items and the count follow the new selection; this
				// replaces the count text just set with the selection's size.
				setMultiSelectionView();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds a new confirmation dialog on each call. The text includes how many messages are
	 * selected, and the delete button starts the background delete.
	 */
	private void showDeleteDialog()
	{
		Logger2.info("SmartChat:SpamMessagesListScreen", "show_delete_spam_message_pop_up");

		deleteDialog = new Dialog(SpamMessagesListScreen.this);
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setContentView(com.rbbn.wfc.R.layout.custom_dialog_delete_spam_messages);

		TextView mTxt1 = (TextView) deleteDialog.findViewById(com.rbbn.wfc.R.id.mTxt1);
		mTxt1.setText(getString(R.string.spam_messages_will_be_deleted_title, SpamMessagesAdapter.getSelectedSpamMessages().size()));

		Button cancelButton = (Button)deleteDialog.findViewById(com.rbbn.wfc.R.id.dialog_cancel_btn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v) 
			{
				deleteDialog.dismiss();
			}
		});

		Button deleteButton = (Button)deleteDialog.findViewById(com.rbbn.wfc.R.id.dialog_delete_btn);
		deleteButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Logger2.info("SmartChat:SpamMessagesListScreen", "mDeleteSpamMessageDialog clicked");
				// The dialog is closed before the task starts, so the task's progress dialog is
				// the only one on screen.
				deleteDialog.dismiss();

				DeleteSpamMessagesTask deleteSpamMessagestask = new DeleteSpamMessagesTask();
				deleteSpamMessagestask.execute();
				// Stored so onDestroy can cancel the task and dismiss its progress dialog.
				runningDeleteTask = deleteSpamMessagestask;
			}
		});

		deleteDialog.show();
	}
	
	/**
	 * Deletes the adapter's current selection through the spam service on a background thread,
	 * with a non-cancelable progress dialog shown from onPreExecute to onPostExecute.
	 */
	private class DeleteSpamMessagesTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Read by onDestroy, because a task cancelled there does not get onPostExecute and so
		 * would never dismiss this dialog itself.
		 */
		private Dialog progressDialog = null;

		@Override
		protected Void doInBackground(Void... versions) 
		{
			Logger2.info("SmartChat:SpamMessagesListScreen",
					"DeleteSpamMessagesTask : doInBackground");
			// The selected set is read at run time from the static adapter state, so a change to
			// the selection before this line runs changes what gets deleted.
			SmartChatEngine.getInstance().getSpamService().deleteSpamMessages(SpamMessagesAdapter.getSelectedSpamMessages());
			return null;
		}

		@Override
		protected void onPreExecute() 
		{
			Logger2.info("SmartChat:SpamMessagesListScreen",
					"DeleteSpamMessagesTask : onPreExecute");
			// The factory may return null; then the task runs without a progress dialog and only
			// logs an error.
			progressDialog = DialogFactory.createProgressDialog(
					SpamMessagesListScreen.this,
					getResources().getString(
							R.string.deleting_messages));
			
			if (progressDialog != null) 
			{
				progressDialog.setCancelable(false);
				progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progressDialog.show();
			}
			else
			{
				Logger2.error("SmartChat:SpamMessagesListScreen",
						"progressDialog == null : cannot show progress dialog");
			}

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void versions) 
		{
			Logger2.info("SmartChat:SpamMessagesListScreen", "DeleteSpamMessagesTask : onPostExecute");

			// Nulled after dismissal so a later check in onDestroy does nothing.
			if (progressDialog != null) 
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Leaves multi-select mode and rebuilds the menu. The list contents are not reloaded
			// here; updateSpamList runs when the update broadcast arrives.
			if (SpamMessagesAdapter.isMultiSelectMode) {
				resetMultiSelectionView();
                invalidateOptionsMenu();
			} else {
				setMultiSelectionView();
			}

			super.onPostExecute(versions);
		}
	}
	
	/**
	 * Same flow as showDeleteDialog, but the confirm button starts RestoreSpamMessagesTask.
	 */
	private void showRestoreDialog()
	{
		Logger2.info("SmartChat:SpamMessagesListScreen", "show_restore_spam_message_pop_up");

		restoreDialog = new Dialog(SpamMessagesListScreen.this);
		restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		restoreDialog.setContentView(com.rbbn.wfc.R.layout.custom_dialog_restore_spam_messages);

		TextView mTxt1 = (TextView) restoreDialog.findViewById(com.rbbn.wfc.R.id.mTxt1);
		mTxt1.setText(getString(R.string.spam_messages_will_be_restored_title,
				SpamMessagesAdapter.getSelectedSpamMessages().size()));

		Button cancelButton = (Button)restoreDialog.findViewById(com.rbbn.wfc.R.id.dialog_cancel_btn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				restoreDialog.dismiss();
			}
		});

		Button restoreButton = (Button)restoreDialog.findViewById(com.rbbn.wfc.R.id.dialog_restore_btn);
		restoreButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Logger2.info("SmartChat:SpamMessagesListScreen", "mRestoreSpamMessageDialog clicked");
				restoreDialog.dismiss();

				RestoreSpamMessagesTask restoreSpamMessagestask = new RestoreSpamMessagesTask();
				restoreSpamMessagestask.execute();
				runningRestoreTask = restoreSpamMessagestask;
			}
		});

		restoreDialog.show();
	}
	
	/**
	 * Restores the adapter's current selection through the spam service in the background, with
	 * the same progress dialog handling and the same post-run reset as the delete task.
	 */
	private class RestoreSpamMessagesTask extends AsyncTask<Void, Void, Void> 
	{
		private Dialog progressDialog = null;

		@Override
		protected Void doInBackground(Void... versions) 
		{
			Logger2.info("SmartChat:SpamMessagesListScreen",
					"RestoreSpamMessagesTask : doInBackground");

			// Like the delete task, this reads the static selection when it runs rather than
			// capturing it at creation.
			SmartChatEngine.getInstance().getSpamService().restoreSpamMessages(SpamMessagesAdapter.getSelectedSpamMessages());

			return null;
		}

		@Override
		protected void onPreExecute() {
			Logger2.info("SmartChat:SpamMessagesListScreen",
					"RestoreSpamMessagesTask : onPreExecute");
			progressDialog = DialogFactory.createProgressDialog(
					SpamMessagesListScreen.this,
					getResources().getString(
							R.string.restoring_messages));
			
			if (progressDialog != null) 
			{
				progressDialog.setCancelable(false);
				progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progressDialog.show();
			}
			else
			{
				Logger2.error("SmartChat:SpamMessagesListScreen",
						"progressDialog == null : cannot show progress dialog");
			}

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void versions) 
		{
			Logger2.info("SmartChat:SpamMessagesListScreen", "RestoreSpamMessagesTask : onPostExecute");

			if (progressDialog != null) 
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			// After the restore, selection and menu are reset just as after a delete.
			if (SpamMessagesAdapter.isMultiSelectMode) 
			{
				resetMultiSelectionView();
                invalidateOptionsMenu();
			} 
			else
			{
				setMultiSelectionView();
			}

			super.onPostExecute(versions);
		}
	}
	/**
	 * Reloads the messages from the spam service, swaps them into the adapter and switches between
	 * the list and the empty view. It then either rebuilds the selection against the new objects
	 * or, outside multi-select mode, restores the normal action bar.
	 */
	private void updateSpamList()
	{
		Logger2.debug("SmartChat:SpamMessagesListScreen",
				"updateSpamList : getMultiSelectSpamObjects().size() before : " + SpamMessagesAdapter.getSelectedSpamMessages().size());

		spamMessages = new ArrayList<PhoneDataItem>();
		spamMessages.clear();
		spamMessages = SmartChatEngine.getInstance().getSpamService().getSpamMessages();

		int spamMessagesSize = spamMessages.size(); 
		// An empty list hides the edit item in every mode; a non-empty one shows it only outside
		// multi-select mode, where the bulk items take its place.
		if ( spamMessagesSize > 0 )
		{
			emptyView.setVisibility(View.GONE);
			if ( !SpamMessagesAdapter.isMultiSelectMode )
			{
				if( null != editMenuItem )
					editMenuItem.setVisible( true );
			}
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
			if( null != editMenuItem )
				editMenuItem.setVisible( false );
		}

		// The adapter is emptied and refilled, so it holds the same objects as spamMessages and
		// their redacted flags apply to the rows drawn.
		adapter.clear();
		adapter.addAll(spamMessages);

		// The list is hidden when empty so that only the empty view is shown.
		if ( spamMessagesSize > 0 )
		{
			if ( listView.getVisibility() == View.GONE )
				listView.setVisibility(View.VISIBLE);
		}
		else
		{
			listView.setVisibility(View.GONE);
		}

		// In multi-select mode the selection is rebuilt against the fresh list, matching on dataId
		// rather than object identity, because the service returns new PhoneDataItem objects.
		// Selected entries that no longer exist are dropped, and the new objects get redacted set
		// again. Example: 5 messages with 3 selected; one selected message is removed elsewhere,
		// so the fresh list has 4 with 2 of them still selected, 4 differs from 2 so select-all is
		// cleared, and the count shows 2.
		if ( SpamMessagesAdapter.isMultiSelectMode )
		{
			int previousSelectedSize = SpamMessagesAdapter.getSelectedSpamMessages().size();
			if (previousSelectedSize > 0) 
			{
				HashSet<PhoneDataItem> tempSpamMessages = new HashSet<PhoneDataItem>();
				for(PhoneDataItem spam : spamMessages)
				{
					HashSet<PhoneDataItem> spamMessagesSelected = SpamMessagesAdapter.getSelectedSpamMessages();
					if( null != spamMessagesSelected && spamMessagesSelected.size() > 0)
					{ 
						for(PhoneDataItem selectedSpam :spamMessagesSelected)
						{
							if( selectedSpam.dataId ==  spam.dataId )
							{
								tempSpamMessages.add(spam);
								spam.redacted = true;
							}
						}
					}
				}

				Logger2.debug("SmartChat:SpamMessagesListScreen",
						"tempNgnSpamMessages.size : " + tempSpamMessages.size());
				SpamMessagesAdapter.clearSelection();
				SpamMessagesAdapter.addAllToSelection(tempSpamMessages);
				int size = SpamMessagesAdapter.getSelectedSpamMessages().size();
				if ( size == 0 || spamMessagesSize != size )
				{
					// uncheck 'select all' option
					SpamMessagesAdapter.isAllSelected = false;
					if (null != selectAllCheckBox) selectAllCheckBox.setChecked(false);
				}
				countView.setText(""+ size);
				Logger2.debug("SmartChat:SpamMessagesListScreen", "size : "+ size);
			}
		}
		else
		{
			// Outside multi-select mode the custom bar is removed and the normal title and colours
			// are restored, in case a reload follows a mode change.
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// change title back
			getSupportActionBar().setTitle(getResources().getString(
					R.string.spam_messages_screen_title));
			getSupportActionBar()
					.setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary)));
			UiUtils.setStatusBarColor(this, getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
		}

		adapter.notifyDataSetChanged();
	}
	/**
	 * Back first leaves multi-select mode and closes the screen only when no selection mode is
	 * active.
	 */
	@Override
	public void onBackPressed()
	{
		Logger2.debug("SmartChat:SpamMessagesListScreen", "Back button pressed");
		if (SpamMessagesAdapter.isMultiSelectMode)
		{
			resetMultiSelectionView();
            invalidateOptionsMenu();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Sets up the theme, layout, action bar, broadcast receiver, adapter and long-click handler,
	 * then loads the list and starts out of multi-select mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger2.info("SmartChat:SpamMessagesListScreen", "onCreate");
		super.onCreate(savedInstanceState);
		// Set before setContentView so the theme applies to the inflated layout.
		setTheme(com.rbbn.wfc.R.style.MyMaterialTheme);
		setContentView(com.rbbn.wfc.R.layout.spam_messages_list_layout);
		initView();
		getSupportActionBar().setTitle(getResources()
				.getString(R.string.spam_messages_screen_title));
		getSupportActionBar()
				.setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary)));
		UiUtils.setStatusBarColor(this, getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
		registerForEvents();
		// These lookups need the layout set above.
		listView = (ListView) findViewById(com.rbbn.wfc.R.id.list);
		emptyView = (TextView) findViewById(com.rbbn.wfc.R.id.empty);
		// This activity is passed as the SelectionListener, so row checkbox changes call
		// onSelectionChanged.
		adapter = new SpamMessagesAdapter(this, this.getLayoutInflater(),
				this.getSupportFragmentManager(), this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				// On KitKat and later, a long press does nothing unless the app is the default SMS
				// app.
				if( PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() )
				{
					Logger2.debug("SmartChat:SpamMessagesListScreen", "Do not handle if not default app");
				}
				else
				{
					Logger2.info("SmartChat:SpamMessagesListScreen", "mListView : setOnItemLongClickListener");
					// A long press selects the pressed message and enters multi-select mode, but
					// only when not already in that mode and only when the list is non-empty.
					if ( !SpamMessagesAdapter.isMultiSelectMode && null != spamMessages && spamMessages.size() > 0)
					{
						PhoneDataItem spamObject = (PhoneDataItem) spamMessages.get(position);
						spamObject.redacted = true;
						SpamMessagesAdapter.addToSelection(spamObject);
						setMultiSelectionView();
						adapter.notifyDataSetChanged();
					}
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		UiUtils.setStatusBarColor(this, getResources().getColor(com.rbbn.wfc.R.color.primary));
		// Runs after the adapter exists, because updateSpamList clears and refills it.
		updateSpamList();
		// Clears static selection state left by an earlier instance. The menu items may still be
		// null here, which the null checks in resetMultiSelectionView allow for;
		// invalidateOptionsMenu then rebuilds the menu.
		resetMultiSelectionView();
        invalidateOptionsMenu();
	}

	/**
	 * Inflates the menu and caches its items for the selection methods. Since this runs again
	 * after each invalidateOptionsMenu call, the cached items are refreshed each time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.rbbn.wfc.R.menu.menu_spam_messages_list, menu);
		editMenuItem = menu.findItem(com.rbbn.wfc.R.id.action_spam_messages_edit);

		// Edit starts hidden when the spam service reports an empty list, so there is nothing to
		// select.
		if(SmartChatEngine.getInstance().getSpamService().isSpamListEmpty())
			editMenuItem.setVisible(false);
		else
			editMenuItem.setVisible(true);

		// These three start in the state the menu resource gives them; setMultiSelectionView and
		// resetMultiSelectionView change them later.
		deleteMenuItem = menu.findItem(com.rbbn.wfc.R.id.action_spam_messages_delete);
		restoreMenuItem = menu.findItem(com.rbbn.wfc.R.id.action_spam_messages_restore);
		unblockMenuItem = menu.findItem(com.rbbn.wfc.R.id.action_spam_messages_unblock_numbers);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Releases what onCreate and the confirm buttons set up: the receiver registered in
	 * registerForEvents and any task that is still running.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger2.debug("SmartChat:SpamMessagesListScreen", "onDestroy");
		unregisterReceiver(eventReceiver);
		// cancel(false) does not interrupt a running background call, but a cancelled AsyncTask
		// skips onPostExecute, so the progress dialog is dismissed here instead.
		if (runningDeleteTask != null) {
			runningDeleteTask.cancel(false);
			if (runningDeleteTask.progressDialog != null) runningDeleteTask.progressDialog.dismiss();
		}
		if (runningRestoreTask != null) {
			runningRestoreTask.cancel(false);
			if (runningRestoreTask.progressDialog != null) runningRestoreTask.progressDialog.dismiss();
		}
		// Resets the static selection state so the next instance does not start in multi-select
		// mode.
		if (SpamMessagesAdapter.isMultiSelectMode) {
			resetMultiSelectionView();
		}
	}

	/**
	 * On KitKat and later, each editing action first checks that the app is the default SMS app
	 * and shows the snackbar if it is not; every handled item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
		case com.rbbn.wfc.R.id.action_spam_messages_edit:
				// Edit hides its own item and enters multi-select mode with whatever is already
				// selected, which may be nothing.
				if( PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() )
				{
					showDefaultAppSnackbar();
				}
				else
				{
					Logger2.debug("SmartChat:SpamMessagesListScreen", "Spam messages list in edit mode");
					editMenuItem.setVisible(false);
					setMultiSelectionView();
					adapter.notifyDataSetChanged();
				}
			return true;

		case com.rbbn.wfc.R.id.action_spam_messages_delete:
			if( PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() )
			{
				showDefaultAppSnackbar();
			}
			else
			{
				Logger2.debug("SmartChat:SpamMessagesListScreen", "Spam messages list in delete mode");
				showDeleteDialog();
			}
			return true;

		case com.rbbn.wfc.R.id.action_spam_messages_restore:
			if( PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() )
			{
				showDefaultAppSnackbar();
			}
			else
			{
				Logger2.debug("SmartChat:SpamMessagesListScreen", "Spam messages list in restore mode");
				showRestoreDialog();
			}
			return true;

		case com.rbbn.wfc.R.id.action_spam_messages_unblock_numbers:
			if( PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() )
			{
				showDefaultAppSnackbar();
			}
			else
			{
				Logger2.debug("SmartChat:SpamMessagesListScreen", "Spam messages list in unblocked numbers mode");

				// The unblock item is shown only when exactly one message is selected, so this
				// loop normally opens a single dialog for that message's number.
				final HashSet<PhoneDataItem> spamMessageList = SpamMessagesAdapter.getSelectedSpamMessages();
				for(PhoneDataItem spamMessage : spamMessageList)
				{
					Logger2.debug("SmartChat:SpamMessagesListScreen", "spamMesg.number : " + spamMessage.phoneNumber);
					showUnblockDialog(spamMessage.phoneNumber);
				}
			}
			return true;

		// The Up button follows the same path as Back, so in multi-select mode it leaves that mode
		// rather than closing the screen.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Closes and forgets any confirmation dialog still open when the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Logger2.debug("SmartChat:SpamMessagesListScreen", "onPause");

		if (unblockDialog != null)
		{
			unblockDialog.dismiss();
			unblockDialog = null;
		}

		if ( deleteDialog != null )
		{
			deleteDialog.dismiss();
			deleteDialog = null;
		}

		if ( restoreDialog != null )
		{
			restoreDialog.dismiss();
			restoreDialog = null;
		}
	}
	/**
	 * If the app lost default SMS status while away, any selection mode is dropped on return,
	 * since no editing action would be allowed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Logger2.debug("SmartChat:SpamMessagesListScreen", "onResume");

		// resetMultiSelectionView is called here without invalidateOptionsMenu; it sets the menu
		// item visibility directly.
		if( PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() )
		{
			// revert visibility changes if not default app
			resetMultiSelectionView();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Logger2.debug("SmartChat:SpamMessagesListScreen", "onStart");
	}

	/**
	 * Asks the user to confirm unblocking one number. The dialog names the matching contact when
	 * there is one; on confirm it tells the spam service to unblock the number, shows a toast and
	 * resets the selection view.
	 */
	private void showUnblockDialog(final String number)
	{
		Logger2.info("SmartChat:SpamMessagesListScreen", "show_unblock_number_pop_up : unBlockNumber : " + number);

		unblockDialog = new Dialog(SpamMessagesListScreen.this);
		unblockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		unblockDialog.setContentView(com.rbbn.wfc.R.layout.custom_dialog_unblock_number);

		final TextView mTxt1 = (TextView) unblockDialog.findViewById(com.rbbn.wfc.R.id.mTxt1);

		// The contact lookup decides only the display text; the unblock call itself always uses
		// the raw number.
		NgnContact ngnContact = SmartChatEngine.getInstance().getContactService()
				.getContactByNumber(number);

		// Falls back to the number unless a contact with a positive id is found. For example, a
		// number with no address book entry shows the number itself in both the dialog and the
		// toast.
		String unBlockContact = number;
		// if spam number is part of address book list then display contact name, else display number
		if ( null != ngnContact && ngnContact.getContactId() > 0 )
		{
			unBlockContact =  ngnContact.getDisplayNameByOrder();
		}
		Logger2.info("SmartChat:SpamMessagesListScreen",
				"unBlockContact : " + unBlockContact);
		
		mTxt1.setText(getString(R.string.number_will_be_unblocked_title, unBlockContact));

		Button cancelButton = (Button)unblockDialog.findViewById(com.rbbn.wfc.R.id.dialog_cancel_btn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				unblockDialog.dismiss();
			}
		});

		// Copied into a final local so the click listener below can use it in the toast.
		final String unblockedName = unBlockContact;
		Button unBlockButton = (Button)unblockDialog.findViewById(com.rbbn.wfc.R.id.dialog_unblock_btn);
		unBlockButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Logger2.info("SmartChat:SpamMessagesListScreen", "mNumberUnBlockDialog clicked");

				unblockDialog.dismiss();
				SmartChatEngine.getInstance().getSpamService().unblockNumber(number);
				
				String toastString = getString(
						R.string.toast_unblocked_number,
						unblockedName);
				Toast.makeText(SpamMessagesListScreen.this, toastString, Toast.LENGTH_SHORT).show();
				
				// Same post-action reset as the delete and restore tasks use.
				if (SpamMessagesAdapter.isMultiSelectMode)
				{
					resetMultiSelectionView();
                    invalidateOptionsMenu();
				}
				else
				{
					setMultiSelectionView();
				}
			}
		});

		// display number will be unblocked
		unblockDialog.show();
	}

	/**
	 * Only logs; the views are looked up in onCreate.
	 */
	private void initView()
	{
		Logger2.info("SmartChat:SpamMessagesListScreen", "initView");
	}

	/**
	 * Must be paired with the unregisterReceiver call in onDestroy, which would fail if this
	 * registration had not happened.
	 */
	private void registerForEvents()
	{
		Logger2.debug("SmartChat:SpamMessagesListScreen", "registerForEvents");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.spamMessagesListUpdateAction);
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        registerReceiver(eventReceiver, intentFilter);
	}

	/**
	 * Called by the adapter when a row's selection changes; it acts only in multi-select mode,
	 * where it updates the count and rebuilds the bar.
	 */
	@Override
	public void onSelectionChanged()
	{
		int count = SpamMessagesAdapter.getSelectedSpamMessages().size();
		Logger2.debug("SmartChat:SpamMessagesListScreen",
				"setSpamMessageCount : count : " + count );

		// A count of zero shows a blank count rather than "0".
		if ( SpamMessagesAdapter.isMultiSelectMode )
		{
			if ( count > 0 )
			{
				String strCount = "" + count;
				countView.setText(strCount);
			}
			else
			{
				countView.setText("");
			}
			setMultiSelectionView();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tells the user the app must be the default SMS app and offers an action that starts that
	 * request. It needs the CoordinatorLayout from this screen's layout as the snackbar's anchor.
	 */
	protected void showDefaultAppSnackbar()
	{
		Snackbar snackbar = Snackbar
				.make((CoordinatorLayout) findViewById(com.rbbn.wfc.R.id.mCoordinatorLayout),
						String.format(String.format(getResources().getString(R.string.snackbar_title), getString(R.string.app_name))),
						Snackbar.LENGTH_SHORT)
				.setAction(R.string.snackbar_action_button_title, new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						applyDefaultAppSelection(true);
					}
				});

		// Changing action button text color
		snackbar.setActionTextColor(Color.YELLOW);

		// Changing message text color
		View snackbarView = snackbar.getView();

		// The message text is found by id in the snackbar's view and recoloured for the dark
		// snackbar background.
		TextView textView = (TextView) snackbarView.findViewById(com.rbbn.wfc.R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.light_primary_text));

		snackbar.show();
	}

	/**
	 * With true, it stores the preference, commits it, asks the system to make this app the
	 * default SMS app and sets a second setting. With false, it stores and commits the same
	 * preference, then hands off to RegistrationRules.
	 */
	private void applyDefaultAppSelection(boolean isDefaultAppSelected)
	{
		Logger2.debug("SmartChat:SpamMessagesListScreen", "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
		// The snackbar action always passes true, so only this branch is reached from this screen.
		if( isDefaultAppSelected )
		{
			SmartChatEngine.getInstance().getConfigurationService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			SmartChatEngine.getInstance().getConfigurationService().commit();

			PhoneUtils.requestDefaultSmsApp( this );

			SmartChatEngine.getInstance().getConfigurationService().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
		}
		else
		{
			// This branch stores the same flag value as the true branch; only the follow-up call
			// is different.
			SmartChatEngine.getInstance().getConfigurationService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			SmartChatEngine.getInstance().getConfigurationService().commit();

			RegistrationRules.onDefaultMessagingDisabled(this);

		}
	}
}
