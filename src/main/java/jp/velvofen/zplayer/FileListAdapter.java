/*
 * Array adapter over TrackItem rows that reuses the platform's one-line text layout and restyles
 * each row from its item.
 */
package jp.velvofen.zplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of a folder: each shows its name, folders in bold, completed tracks greyed.
 */
public class FileListAdapter extends ArrayAdapter<TrackItem> {
    public FileListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    /**
     * Linear search by exact file name. It returns the first match, or null for a name that isn't
     * in the list.
     */
    public TrackItem findItemByName(String name) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getFileName().equals(name)) {
                return getItem(i);
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the simple_list_item_1 TextView. Text, typeface and
        // colour are set on every call because a recycled view keeps the previous row's style.
        TextView view = (TextView) super.getView(position, convertView, parent);
        TrackItem item = getItem(position);
        view.setText(item.getFileName());
        view.setTypeface(null, item.isFolder() ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(item.isCompleted() ? Color.GRAY : Color.BLACK);
        return view;
    }
}
