/*
 * Lists denied permission groups, one row per group name, each with the system icon for that
 * group, its system label and a short explanation. Rows are recycled through a holder kept in the
 * view's tag. On every bind the icon and label are fetched from the PackageManager's
 * PermissionGroupInfo for the group. The explanation is the system description for camera and an
 * app string for the other six groups. Names are matched case-insensitively against seven
 * Manifest.permission_group constants; any other name gives an empty label, an empty explanation
 * and no icon.
 */
package com.ixvolia.ello.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;

/**
 * Adapter to display the list of denied permissions groups
 */

public class PermissionDeniedListAdapter extends ArrayAdapter<String> {

    /**
     * Replaced in the constructor by the caller's list, not a copy. Within this adapter it is read
     * only by getCount, for the row count.
     */
    ArrayList<String> items  = new ArrayList<>();

    public PermissionDeniedListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.app_permissions_denied_list_item);
        this.items = items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they shift whenever the list changes.
        return i;
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Logger2.DEBUG("SmartChat:AppPermissionsDeniedListAdapter", "Enter getView");
        PermissionViewHolder holder = null;
        if(view==null){
            // Inflating through the parent's context gives the row the theme of the list it sits
            // in.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.app_permissions_denied_list_item, parent, false);

            holder = new PermissionViewHolder();
            holder.icon = view.findViewById(R.id.permission_image);
            holder.title = (TextView) view.findViewById(R.id.permission_title);
            holder.message = (TextView) view.findViewById(R.id.permission_message);
            view.setTag(holder);
        } else {
            // reuse an existing view
            holder = (PermissionViewHolder) view.getTag();
        }


        // The icon and label lookups each query the PackageManager again on every bind, including
        // rebinds of recycled rows; the description does so only for camera.
        holder.icon.setImageDrawable(loadPermissionIcon(getItem(position)));
        holder.title.setText(getPermissionLabel(getItem(position)));
        holder.message.setText(getPermissionDescription(getItem(position)));

        return view;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    private class PermissionViewHolder {
        ImageView icon;
        TextView title;
        TextView message;
    }


    /**
     * permissionGroup must be non-null, because equalsIgnoreCase is called on it. Each branch
     * passes the matched constant, not the input, to getPermissionGroupInfo, so
     * "ANDROID.PERMISSION-GROUP.CAMERA" still resolves to the camera group.
     */
    private String getPermissionLabel(String permissionGroup) {
        PermissionGroupInfo permissionGroupInfo = null;
        try {
            if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.CAMERA)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.CAMERA,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.CONTACTS)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.CONTACTS,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.LOCATION)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.LOCATION,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.MICROPHONE)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.MICROPHONE,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.PHONE)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.PHONE,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.SMS)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.SMS,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.STORAGE)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.STORAGE,0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A group this device doesn't know is logged and falls through to the empty label.
            e.printStackTrace();
        }
        if (permissionGroupInfo == null) {
            return "";
        }
        // loadLabel falls back to the group's name when the group defines no label.
        return permissionGroupInfo.loadLabel(AppContext.getContext().getPackageManager()).toString();
    }
    private String getPermissionDescription(String permissionGroup) {

       try {
            if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.CAMERA)) {
                // Only camera takes the system's description text. The other six groups use the
                // app's own subtitle strings, which need no PackageManager lookup.
                PermissionGroupInfo permissionGroupInfo = AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.CAMERA, 0);
                return permissionGroupInfo.loadDescription(AppContext.getContext().getPackageManager()).toString();
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.CONTACTS)) {
                return AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.permission_denial_contacts_subtitle);

            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.LOCATION)) {
                return AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.permission_denial_location_subtitle);

            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.MICROPHONE)) {
                return AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.permission_denial_microphone_subtitle);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.PHONE)) {
                return AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.permission_denial_phone_subtitle);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.SMS)) {
                return AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.permission_denial_sms_subtitle);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.STORAGE)) {
                return AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.permission_denial_storage_subtitle);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only the camera branch can throw into this catch; after logging, it falls through to
            // the empty string.
            e.printStackTrace();
        }
        // Also reached when the name matches none of the seven groups.
        return "";
    }

    /**
     * Returns null for an unmatched or unknown group, and setImageDrawable(null) then clears
     * whatever icon a recycled row was showing.
     */
    private Drawable loadPermissionIcon (String permissionGroup) {
        PermissionGroupInfo permissionGroupInfo = null;
        Drawable drawable = null;
        try {
            if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.CAMERA)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.CAMERA,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.CONTACTS)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.CONTACTS,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.LOCATION)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.LOCATION,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.MICROPHONE)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.MICROPHONE,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.PHONE)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.PHONE,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.SMS)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.SMS,0);
            } else if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.STORAGE)) {
                permissionGroupInfo =
                        AppContext.getContext().getPackageManager().getPermissionGroupInfo(Manifest.permission_group.STORAGE,0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(permissionGroupInfo != null) {
            // loadIcon supplies a default icon when the group defines none, so any group that
            // resolved gets a drawable.
            drawable = permissionGroupInfo.loadIcon(AppContext.getContext().getPackageManager());
        }
        return drawable;
    }
}
