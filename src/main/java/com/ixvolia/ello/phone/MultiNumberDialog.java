/*
 * Builds an alert dialog that shows a contact name and a radio list of its numbers, and hands the
 * confirmed number to a DialogSelectionListener. The adapter reports each tap back through
 * onNumberSelected, which only records the choice. The listener is called only when Select is
 * pressed; Cancel just dismisses the dialog. The activity is held weakly so that showDialog can
 * skip showing once the activity is gone or finishing.
 */
package com.ixvolia.ello.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.Logger2;

import java.lang.ref.WeakReference;
import java.util.List;

public class MultiNumberDialog implements View.OnClickListener, MultiNumberAdapter.NumberSelectionListener {
    private final WeakReference<Activity> activityRef;
    AlertDialog dialog;
    MultiNumberAdapter numberAdapter;
    RecyclerView numberList;
    TextView titleView;
    Button cancelButton;
    Button selectButton;

    DialogSelectionListener listener;
    String selectedNumber;

    public MultiNumberDialog(Activity activity, String name, List<String> numbers, DialogSelectionListener listener) {
        Logger2.info("MultiNumberSelectionDialog", "constructor");
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        // Defaults to the first number, matching the adapter's initially checked row, so pressing
        // Select without any tap confirms it. The list must not be empty, or get(0) throws.
        selectedNumber = numbers.get(0);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.multi_number_selection_dialog, null);
        titleView = (TextView) view.findViewById(R.id.tvContactName);
        titleView.setText(name);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        selectButton = (Button) view.findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(this);
        numberList = (RecyclerView)view.findViewById(R.id.recylerViewNumbers);
        numberList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        numberList.setLayoutManager(new LinearLayoutManager(activity));
        numberAdapter = new MultiNumberAdapter(activity, numbers, this);
        numberList.setAdapter(numberAdapter);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
    }

    public void showDialog() {
        // A dialog cannot be shown over an activity that has been collected or is finishing, so in
        // those cases the call does nothing and the dialog stays hidden.
        if (null != activityRef.get() && !activityRef.get().isFinishing()) {
            Logger2.info("MultiNumberSelectionDialog", "called showDialog method");
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancel) {
            dialog.dismiss();
        } else if (id == R.id.btnSelect) {
            // Dismissal comes before the callback, so the listener receives the number after the
            // dialog has already closed.
            dialog.dismiss();
            listener.onSelectionConfirmed(selectedNumber);
        }
    }

    @Override
    public void onNumberSelected(String number) {
        selectedNumber = number;
    }

    public interface DialogSelectionListener {
        void onSelectionConfirmed(String number);
    }
}
