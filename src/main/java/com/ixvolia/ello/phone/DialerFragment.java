/*
 * Runs a dial pad screen. Key views append characters to numberField, backspace removes the last
 * one, and the add-number button opens a phone-number picker whose result fills the field. The
 * call button places a call to the field's text. Every change to the field runs
 * matchedContactsAdapter.searchContacts with the current text, and picking a match replaces the
 * field text, which runs a new search. A number from newInstance is read in onCreate. It is put
 * into the field at the end of onCreateView, once the watcher and the adapter exist.
 */
package com.ixvolia.ello.phone;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.PhoneUtils;

public class DialerFragment extends Fragment implements DialpadKeyView.DialKeyListener, View.OnClickListener {

    /**
     * The one place the dialed number lives: keys, backspace, picker results and matched contacts
     * all write here, and the call button reads from here.
     */
    TextView numberField;
    View rootView;
    RecyclerView matchedContacts;
    MatchedContactAdapter matchedContactsAdapter;

    DialpadKeyView keyZero;
    DialpadKeyView keyOne;
    DialpadKeyView keyTwo;
    DialpadKeyView keyThree;
    DialpadKeyView keyFour;
    DialpadKeyView keyFive;
    DialpadKeyView keySix;
    DialpadKeyView keySeven;
    DialpadKeyView keyEight;
    DialpadKeyView keyNine;
    DialpadKeyView keyStar;
    DialpadKeyView keySharp;

    ImageButton backspaceButton;
    ImageButton addNumberButton;
    ImageButton callButton;

    // Number passed in through the fragment arguments
    String number;

    /**
     * The number is stored under "arg_number" and may be null, which leaves the field empty.
     */
    public static DialerFragment newInstance(String number) {
        Log2.Logger2.info("DialerFragment", "called newInstance method");
        DialerFragment fragment = new DialerFragment();
        Bundle args = new Bundle();
        args.putString("arg_number", number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onKeyPressed(String key) {
        // Appends the key text, so "55" plus a press of "5" gives "555". Because setText fires the
        // TextWatcher, every key press runs a contact search.
        numberField.setText(numberField.getText().toString() + key);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 5450 matches the request code passed by the add-number button. A cancelled pick normally
        // returns null data, which this check ignores.
        if (requestCode == 5450 && data != null) {

            Uri contactPath = data.getData();

            if (contactPath != null) {
                Cursor cur = null;
                try {
                    // Queries the picked row's URI. The picker was limited to phone items, so this
                    // row carries a Phone.NUMBER column.
                    cur = getActivity().getContentResolver().query(contactPath, null, null, null, null);
                    if (cur != null && cur.getCount() > 0) {
                        if (cur.moveToFirst()) {
                            // A null number throws at isEmpty and ends up in the catch below.
                            String selectedNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (!selectedNumber.isEmpty()) {
                                Log2.Logger2.info("DialerFragment", "picked number:" + selectedNumber);
                                numberField.setText(selectedNumber);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.contact_select_warning_text), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure here is logged and leaves the field unchanged.
                    Log2.Logger2.error("DialerFragment", "Exception while extern contact picker: " + e.toString());
                } finally {
                    // Closes the cursor on every path, including after an exception.
                    if (cur != null) {
                        cur.close();
                    }
                }
            } else {
                Log2.Logger2.error("DialerFragment", "Got a result: result uri is null");
            }
        }

        // super is called after local handling, so every result still reaches the base fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // One handler serves three buttons, told apart by view id. The ids come from
        // com.rbbn.wfc.R, the same R the layout is inflated from.
        switch (v.getId()) {
            case com.rbbn.wfc.R.id.btnBackSpace:
                String number = numberField.getText().toString();
                // Drops the last character, so "1234" becomes "123"; an empty field stays as it
                // is.
                if (!number.isEmpty())
                    numberField.setText(number.substring(0, number.length() - 1));

                break;
            case com.rbbn.wfc.R.id.btnAddNumber:
                Intent pickContact = new Intent(
                        Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI
                );
                // setType clears the data URI set by the constructor, so the intent picks by the
                // phone-number item type alone.
                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(pickContact, 5450);
                break;
            case com.rbbn.wfc.R.id.btnCall:
                Log2.Logger2.info("DialerFragment", "clicked call button");
                // The same default-phone-app check as the other screens: on Marshmallow and later,
                // the call is refused with a toast.
                if (!PhoneUtils.isDefaultDialer() && PhoneUtils.isMarshmallowOrHigher()) {
                    Toast.makeText(getContext(),
                            getString(R.string.set_default_phone_app_warning),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                String phoneNumber = numberField.getText().toString();

                if (!phoneNumber.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // Uri.encode escapes characters such as '#', which would otherwise start a URI
                    // fragment. For example, "*21#" is sent as "*21%23".
                    intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set by newInstance; a fragment created any other way may have none.
        if (getArguments() != null) {
            number = getArguments().getString("arg_number");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(com.rbbn.wfc.R.layout.fragment_dialer, container, false);

        numberField = (TextView) rootView.findViewById(com.rbbn.wfc.R.id.etPhoneNumber);
        // Only afterTextChanged acts, and it runs for programmatic setText as well as typing. The
        // watcher dereferences matchedContactsAdapter, and no text is set until that adapter is
        // assigned below.
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                matchedContactsAdapter.searchContacts(numberField.getText().toString());
            }
        });

        backspaceButton = (ImageButton) rootView.findViewById(com.rbbn.wfc.R.id.btnBackSpace);
        backspaceButton.setOnClickListener(this);
        addNumberButton = (ImageButton) rootView.findViewById(com.rbbn.wfc.R.id.btnAddNumber);
        addNumberButton.setOnClickListener(this);
        callButton = (ImageButton) rootView.findViewById(com.rbbn.wfc.R.id.btnCall);
        callButton.setOnClickListener(this);

        // Each key reports its text to onKeyPressed on this fragment.
        keyZero = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv0);
        keyZero.setOnListener(this);
        keyOne = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv1);
        keyOne.setOnListener(this);
        keyTwo = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv2);
        keyTwo.setOnListener(this);
        keyThree = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv3);
        keyThree.setOnListener(this);
        keyFour = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv4);
        keyFour.setOnListener(this);
        keyFive = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv5);
        keyFive.setOnListener(this);
        keySix = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv6);
        keySix.setOnListener(this);
        keySeven = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv7);
        keySeven.setOnListener(this);
        keyEight = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv8);
        keyEight.setOnListener(this);
        keyNine = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkv9);
        keyNine.setOnListener(this);
        keyStar = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkvStar);
        keyStar.setOnListener(this);
        keySharp = (DialpadKeyView) rootView.findViewById(com.rbbn.wfc.R.id.dkvSharp);
        keySharp.setOnListener(this);

        matchedContacts = (RecyclerView) rootView.findViewById(com.rbbn.wfc.R.id.recylerViewMatchedContacts);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        matchedContacts.addItemDecoration(dividerItemDecoration);
        matchedContacts.setLayoutManager(new LinearLayoutManager(getContext()));
        // Choosing a matched contact overwrites the field with its phoneNumber, which makes the
        // watcher search again.
        matchedContactsAdapter = new MatchedContactAdapter(getContext(), new MatchedContactAdapter.ContactSelectionListener() {
            @Override
            public void onContactSelected(MatchedContactAdapter.ContactInfo contactInfo) {
                numberField.setText(contactInfo.phoneNumber);
            }
        });
        matchedContacts.setAdapter(matchedContactsAdapter);

        // Set last, so the watcher and the adapter are ready and the preset number triggers its
        // own search.
        if (number != null)
            numberField.setText(number);

        return rootView;
    }

}
