/*
 * Shows one contact that arrives as a BasicContact parcel under the extra key "BasicContact": its
 * name, its photo or initial, and a tappable list of numbers. Tapping a number places a call. The
 * call and SMS buttons act at once when the contact has one number, open a MultiNumberDialog for a
 * choice when it has more, and do nothing when it has none. The edit menu item forwards the same
 * parcel to EditContactActivity. loadContact has to run in onCreate before any field of contact is
 * read.
 */
package com.ixvolia.ello.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.Logger2;

public class ContactDetailActivity extends AppCompatActivity implements ContactNumberAdapter.NumberClickListener, View.OnClickListener {

    TextView nameView;
    ImageView contactImage;
    TextView defaultImage;
    ImageButton callButton,smsButton;

    BasicContact contact;
    RecyclerView numbersList;
    ContactNumberAdapter adapter;

    /**
     * Callback from the ContactNumberAdapter rows: a tap calls that number straight away.
     */
    @Override
    public void onNumberClicked(String number) {
        callNumber(number);
    }

    void callNumber(String number)
    {
        Logger2.debug(ContactDetailActivity.class.getSimpleName()," calling number:"+ number);
        // ACTION_CALL places the call directly instead of opening the dialer, and it needs the
        // CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+number));
        startActivity(intent);
    }

    void sendSms(String number)
    {
        Logger2.debug(ContactDetailActivity.class.getSimpleName()," sms number:"+ number);
        // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number; nothing
        // is sent from here.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"+number));
        startActivity(intent);
    }

    void loadContact()
    {
        Intent intent =  getIntent();
        if(intent!=null){
            // contact stays null if the extra is missing, and onCreate reads its fields right
            // after this call, so every caller must supply the extra.
            contact = intent.getParcelableExtra("BasicContact");
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgBtnCall:
                Logger2.debug(ContactDetailActivity.class.getSimpleName(),"onClicked call button");
                // With zero numbers nothing happens, with one the call starts at once, and with
                // more the dialog's confirmation callback places the call.
                if (contact.phoneNumbers.size() > 0) {
                    if (contact.phoneNumbers.size() == 1) {
                        callNumber(contact.phoneNumbers.get(0));
                    } else {
                        new MultiNumberDialog(this, contact.firstName, contact.phoneNumbers, new MultiNumberDialog.DialogSelectionListener() {
                            @Override
                            public void onSelectionConfirmed(String selected) {
                                callNumber(selected);
                            }
                        }).showDialog();
                    }
                }
                break;
            case R.id.imgBtnSms:
                Logger2.debug(ContactDetailActivity.class.getSimpleName(),"onClicked sms button");
                // Same rule as the call button: none does nothing, one sends directly, several
                // open a picker.
                if(contact.phoneNumbers.size() > 0)
                {
                    if(contact.phoneNumbers.size() == 1){
                        sendSms(contact.phoneNumbers.get(0));
                    }else{
                        new MultiNumberDialog(this, contact.firstName, contact.phoneNumbers, new MultiNumberDialog.DialogSelectionListener() {
                            @Override
                            public void onSelectionConfirmed(String selected) {
                                sendSms(selected);
                            }
                        }).showDialog();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        Logger2.debug("ContactDetailActivity","onCreate");

        nameView = findViewById(R.id.tvContactName);
        contactImage = findViewById(R.id.imgContactImage);
        defaultImage = findViewById(R.id.tvDefaultContactImage);

        callButton = findViewById(R.id.imgBtnCall);
        callButton.setOnClickListener(this);
        smsButton = findViewById(R.id.imgBtnSms);
        smsButton.setOnClickListener(this);

        numbersList = findViewById(R.id.recylerViewNumbers);
        numbersList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        numbersList.setLayoutManager(new LinearLayoutManager(this));


        loadContact();

        // Null name parts are passed as empty strings, so the format never shows the text "null".
        nameView.setText(getString(com.ixvolia.ello.R.string.contact_display_name_format,contact.firstName!=null?contact.firstName:"",contact.lastName!=null?contact.lastName:""));

        // The image is chosen in order: the photo URI if set, otherwise the first letter of the
        // first name shown instead of the image view, otherwise a generic person icon. Example:
        // with no photo and first name "Ana", the view shows "A".
        if( contact.photoUri!=null)
        {
            Uri imgUri= Uri.parse(contact.photoUri);
            contactImage.setImageURI(imgUri);
        }
        else if(contact.firstName!=null&&!contact.firstName.isEmpty())
        {
            defaultImage.setText(contact.firstName.substring(0, 1));
            defaultImage.setVisibility(View.VISIBLE);
            contactImage.setVisibility(View.GONE);
        }
        else
        {
            contactImage.setImageResource(R.drawable.ic_person_black_48dp);
        }

        // The adapter gets the contact's own number list, and this activity as the listener for
        // number taps.
        adapter = new ContactNumberAdapter(this,contact.phoneNumbers,this);
        numbersList.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contact_detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuButtonId = item.getItemId();

        switch (menuButtonId) {
            case R.id.edit:
                Intent intent = new Intent(this, EditContactActivity.class);
                intent.putExtra("BasicContact",contact);
                // If EditContactActivity is already in the task, CLEAR_TOP removes the activities
                // above it instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
        return false;
    }
}
