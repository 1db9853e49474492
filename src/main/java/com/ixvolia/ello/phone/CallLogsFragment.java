/*
 * Hosts the call-log list. onCreateView builds the adapter with this fragment as its click
 * listener and loads the entries at once. It then registers a CallLogObserver on the call-log URI,
 * passing it the adapter. onDestroyView unregisters the observer, so each registration is paired
 * with the life of the view. A click dials the entry's number directly, unless the app first has
 * to become the default phone app.
 */
package com.ixvolia.ello.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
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

public class CallLogsFragment extends Fragment implements CallLogsAdapter.OnCallLogClickListener {

    View rootView;
    RecyclerView recyclerView;
    CallLogsAdapter adapter;
    CallLogObserver callLogObserver;

    public static CallLogsFragment newInstance() {
        CallLogsFragment fragment = new CallLogsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        Log2.Logger2.info("CallLogsFragment", "created newInstance");
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log2.Logger2.info("CallLogsFragment", "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_call_logs, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerViewCallLogs);
        adapter = new CallLogsAdapter(getContext(), this);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        adapter.loadCallLogs();

        // The Handler is created in onCreateView, which runs on the main thread, so it is bound to
        // the main looper. The true flag also reports changes to URIs below the call-log URI.
        callLogObserver = new CallLogObserver(new Handler(), adapter);
        getActivity().getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, callLogObserver);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The null check and the reset mean each registered observer is unregistered only once.
        if (callLogObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(callLogObserver);
            callLogObserver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCallLogClick(CallLogsAdapter.CallLogEntry clickedCallLog) {

        // On Marshmallow and later, if this app is not the default phone app, a warning toast is
        // shown and no call is placed.
        if (!PhoneUtils.isDefaultDialer() && PhoneUtils.isMarshmallowOrHigher()) {
            Toast.makeText(getContext(),
                    getString(com.ixvolia.ello.R.string.set_default_phone_app_warning),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        String number = clickedCallLog.number;

        // The number comes from the call log's NUMBER column. An empty number leaves the click
        // with no effect.
        if (!number.isEmpty()) {
            Log2.Logger2.info("CallLogsFragment", "calling :" + number);
            // ACTION_CALL places the call without going through a dialer screen, which needs the
            // platform's call permission.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

}
