/*
 * Lists phone numbers as radio buttons, with the checked row tracked by a single selected index
 * that all rows share, and reports each newly chosen number to a NumberSelectionListener.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.rbbn.wfc.R;

import java.util.ArrayList;
import java.util.List;

public class MultiNumberAdapter extends RecyclerView.Adapter<MultiNumberAdapter.MultiNumberViewHolder> {
    List<String> numbers = new ArrayList<>();
    NumberSelectionListener listener;

    /**
     * Starts at 0, so the first number shows as checked before any tap. This matches a caller that
     * treats the first number as the default.
     */
    private int selectedIndex = 0;

    public MultiNumberAdapter (Context context, List<String> numbers, NumberSelectionListener listener){
        this.listener = listener;
        this.numbers = numbers;
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    @Override
    public MultiNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_number_contact_row, parent, false);
        return new MultiNumberViewHolder(itemView);
    }

    public class MultiNumberViewHolder extends RecyclerView.ViewHolder {
        public RadioButton radioButton;

        public MultiNumberViewHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioNumber);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap updates the shared index and then rebinds every row, which removes
                    // the check from the previously selected button.
                    selectedIndex = getAdapterPosition();
                    listener.onNumberSelected(numbers.get(selectedIndex));
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(MultiNumberViewHolder holder, int position) {
        holder.radioButton.setText(numbers.get(position));
        // A bound row is checked only when its position equals the shared index.
        holder.radioButton.setChecked(selectedIndex == position);
    }

    public interface NumberSelectionListener {
        void onNumberSelected(String number);
    }
}
