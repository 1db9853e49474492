/*
 * Shows the contact list. onCreateView sets up the RecyclerView and an adapter with this fragment
 * as its click listener, then starts the asynchronous contact load. A click calls loadPhoneNumbers
 * on the contact and checks that this app may place calls. If it may, the contact is handed to
 * ContactDetailActivity.
 */
package com.ixvolia.ello.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.Objects;

public class ContactsFragment extends Fragment implements ContactsAdapter.OnContactClickListener{

    View rootView;
    RecyclerView recyclerView;
    ContactsAdapter adapter;

    public static ContactsFragment newInstance() {
        Log2.Logger2.info("ContactsFragment", "created new instance");
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerViewContacts);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        adapter.loadContacts();

        return rootView;
    }

    @Override
    public void onContactClick(BasicContact clickedContact) {
        // FetchContactsTask builds every contact with an empty number list, so loadPhoneNumbers is
        // called here only for the contact that was clicked. requireNonNull throws if the fragment
        // has no context.
        clickedContact.loadPhoneNumbers(Objects.requireNonNull(getContext()));

        if (!PhoneUtils.isDefaultDialer() && PhoneUtils.isMarshmallowOrHigher()) {
            Toast.makeText(getContext(),
                    getString(com.ixvolia.ello.R.string.set_default_phone_app_warning),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            Intent contactDetailIntent = new Intent(getActivity(), ContactDetailActivity.class);
            // The contact travels under the key "BasicContact", which the receiving activity must
            // read.
            contactDetailIntent.putExtra("BasicContact", clickedContact);
            // If ContactDetailActivity is already in the task, any activities above it are cleared
            // and it is brought to the front, instead of stacking a new copy.
            contactDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(contactDetailIntent);
        }
    }



}
