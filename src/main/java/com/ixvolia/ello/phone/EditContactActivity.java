/*
 * Edit screen for a contact passed in as a BasicContact extra. It fills the name fields and photo,
 * and gives an EditNumberAdapter a clone of the number list, so row edits change the copy and not
 * contact.phoneNumbers. Save passes the edited names and the adapter's list to updateContact,
 * which deletes the original numbers still held by contact and inserts the edited ones. Delete
 * removes the contact from the provider. Both actions then start PhoneActivity and finish this
 * screen.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class EditContactActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView contactImage;
    EditText nameEdit, surnameEdit;

    ImageButton addNumberButton;

    RecyclerView numbersList;
    EditNumberAdapter adapter;

    BasicContact contact;

    void loadContact() {
        Logger2.debug(EditContactActivity.class.getSimpleName(), "called getContactFromIntent method");
        Intent intent = getIntent();
        if (intent != null) {
            contact = intent.getParcelableExtra("BasicContact");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtnAddNumber:
                // Adds a row to the adapter's list; rows still empty at save time are skipped by
                // updateContact.
                adapter.addRow();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);

        Logger2.debug(EditContactActivity.class.getSimpleName(), "oncreate");

        contactImage = findViewById(R.id.imgContactImage);
        nameEdit = findViewById(R.id.etName);
        surnameEdit = findViewById(R.id.etSurname);

        addNumberButton = findViewById(R.id.imgBtnAddNumber);
        addNumberButton.setOnClickListener(this);

        numbersList = findViewById(R.id.recylerViewNumbers);
        numbersList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        numbersList.setLayoutManager(new LinearLayoutManager(this));

        loadContact();

        nameEdit.setText(contact.firstName);
        surnameEdit.setText(contact.lastName);

        if (contact.photoUri != null) {
            Uri imgUri = Uri.parse(contact.photoUri);
            contactImage.setImageURI(imgUri);
        } else {
            contactImage.setImageResource(R.drawable.ic_person_black_48dp);
        }
        // The cast works because a contact rebuilt from a parcel holds an ArrayList. The clone
        // keeps contact.phoneNumbers as the old numbers that updateContact must delete.
        adapter = new EditNumberAdapter(this, (List<String>) ((ArrayList<String>) contact.phoneNumbers).clone());
        numbersList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuButtonId = item.getItemId();

        switch (menuButtonId) {
            case R.id.save:
                Logger2.debug(EditContactActivity.class.getSimpleName(), "clicked save");
                // The provider batch runs synchronously here, before the screen navigates away.
                contact.updateContact(getContentResolver(), nameEdit.getText().toString(), surnameEdit.getText().toString(), adapter.numbers);
                startActivity(new Intent(this, PhoneActivity.class));
                finish();
                break;
            case R.id.delete:
                Logger2.debug(EditContactActivity.class.getSimpleName(), "clicked delete");
                // Removes the data rows, the raw contact and the aggregate contact, in that order.
                contact.deleteContact(getContentResolver());
                startActivity(new Intent(this, PhoneActivity.class));
                finish();
        }

        return false;
    }
}
