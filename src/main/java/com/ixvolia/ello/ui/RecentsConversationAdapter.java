/*
 * Builds conversation rows for a recent-conversations list backed by ContactItem entries. getView
 * only makes sure a row view exists; filling it is left to
 * ConversationListUtil.getConversationView, which gets the position, this adapter, the fragment
 * manager, the inflater from the constructor and the item callbacks.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.ConversationListUtil.ItemActionListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.model.ContactItem;

public class RecentsConversationAdapter extends ArrayAdapter<ContactItem> {
    private FragmentManager fragmentManager;
    private LayoutInflater inflater;
    private ItemActionListener itemCallbacks;
    
    public RecentsConversationAdapter(Context context,
                                      LayoutInflater inflater,
                                      FragmentManager fragmentManager,
                                      ItemActionListener itemCallbacks) {

        // The layout id is given to ArrayAdapter, but getView inflates the same layout itself and
        // never uses ArrayAdapter's default row binding.
        super(context, R.layout.conversation_list_item_layout);
        Log2.Logger2.debug("SmartChat:RecentsConversationAdapter", "RecentsConversationAdapter()");
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
        this.itemCallbacks = itemCallbacks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log2.Logger2.debug("SmartChat:RecentsConversationAdapter", "getView()");
        if (convertView == null) {
            // This local inflater hides the field; the field, passed in by the constructor, is the
            // one handed to getConversationView.
            LayoutInflater inflater = (LayoutInflater)getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with attachToRoot false takes layout parameters from the parent but leaves
            // attaching the row to the list view.
            convertView = inflater.inflate(R.layout.conversation_list_item_layout,
                    parent, false);
        }

        ConversationListUtil.getConversationView(getContext(), position, convertView, parent, this,
                fragmentManager, inflater,itemCallbacks);
        return convertView;
    }
}
