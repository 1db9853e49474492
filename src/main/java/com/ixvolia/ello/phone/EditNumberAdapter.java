/*
 * Shows an editable list of phone numbers backed by the List the caller passes in. Each row binds
 * an EditText and a remove button to one index. Typing writes back into that same List, the remove
 * button deletes its index, and addRow appends an empty entry. The last two rebind every row.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;

import java.util.List;

public class EditNumberAdapter extends RecyclerView.Adapter<EditNumberAdapter.EditNumberViewHolder>{

    /**
     * The caller's List, assigned without copying here, so every edit, removal and addition
     * changes the caller's data directly.
     */
    List<String> numbers;

    public EditNumberAdapter(Context context, List<String> phoneNumbers){
        this.numbers = phoneNumbers;
    }

    public class EditNumberViewHolder extends RecyclerView.ViewHolder{

        public EditText numberInput;
        public ImageButton removeButton;
        /**
         * Kept so the next bind can detach it. Otherwise a recycled EditText would keep older
         * watchers that write into other positions.
         */
        private TextWatcher watcher;

        public EditNumberViewHolder(View rowView){
            super(rowView);
            numberInput = (EditText)rowView.findViewById(R.id.etNumber);
            removeButton = (ImageButton)rowView.findViewById(R.id.imgBtnRemoveNumber);
        }

    }

    @Override
    public void onBindViewHolder(EditNumberViewHolder holder, final int position) {
        // The old watcher must come off before setText. Otherwise setText would fire it and
        // overwrite the previously bound position with this row's text.
        if (holder.watcher != null) {
            holder.numberInput.removeTextChangedListener(holder.watcher);
        }
        holder.numberInput.setText(numbers.get(position));
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Writes to the position captured at bind time. Removals and additions call
                // notifyDataSetChanged, which rebinds rows with their current positions.
                numbers.set(position, editable.toString());
            }
        };
        holder.numberInput.addTextChangedListener(holder.watcher);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log2.Logger2.info("EditNumberAdapter", "removed number: " + numbers.get(position));
                // remove(int) deletes by index and shifts later numbers up one place;
                // notifyDataSetChanged then rebinds all rows so their captured positions match
                // again.
                numbers.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    @Override
    public EditNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_phone_number_row, parent, false);

        return new EditNumberViewHolder(rowView);
    }

    public void addRow() {
        Log2.Logger2.info("EditNumberAdapter", "added a new editable row");
        // A new row starts as an empty string at the end of the list.
        numbers.add("");
        notifyDataSetChanged();
    }

}
