/*
 * Holds every contact and a filtered list that the list view shows. setQuery rebuilds the filtered
 * list from all contacts and tells the view to redraw. Each row shows the contact's name over its
 * first number, or an empty second line when the contact has no number.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Contacts whose name or number contains the query, with their first number.
 */
public class ContactAdapter extends BaseAdapter {

    /** How a contact was picked. */
    public enum ClickType {
        Tap, LongPress
    }

    /** Told the contact picked. */
    public interface OnContactClicked {
        void onContactClicked(@NonNull Contact contact, @NonNull ClickType clickType);
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final List<Contact> mAll;
    /**
     * The contacts matching the last query, in the order of mAll; it starts with all of them.
     */
    private final List<Contact> mShown = new ArrayList<>();

    public ContactAdapter(@NonNull Context context, @NonNull List<Contact> contacts) {
        mContext = context;
        mAll = contacts;
        mShown.addAll(contacts);
    }

    /**
     * Shows the contacts whose name or a number contains the query.
     */
    public void setQuery(@NonNull String query) {
        // An empty or blank query is contained in every name, so it shows all contacts again.
        final String q = query.trim().toLowerCase(Locale.getDefault());
        mShown.clear();
        for (Contact contact : mAll) {
            boolean match = String.valueOf(contact.getDisplayName()).toLowerCase(Locale.getDefault()).contains(q);
            // A contact matches when its name or any of its numbers contains the query; |= keeps
            // an earlier match.
            for (Contact.Entry phone : contact.getPhones())
                match |= phone.uri.contains(q);
            if (match)
                mShown.add(contact);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public Contact getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they change with each query.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates the platform's two-line row only
        // when not.
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        final Contact contact = mShown.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(contact.getDisplayName());
        final Contact.Entry phone = contact.getFirstPhone();
        ((TextView) view.findViewById(android.R.id.text2)).setText(phone == null ? "" : phone.uri);
        return view;
    }
}
