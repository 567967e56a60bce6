/*
 * Builds a Contact from each entry of the library's contact list once, when the view is created,
 * and filters them through the adapter as text is typed. Taps and long presses both go to one
 * listener, with the contact under them and how it was picked.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ListView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts to pick a recipient from, filtered by the typed text.
 */
public class ContactListView extends ListView {

    private final ContactAdapter mAdapter;
    private ContactAdapter.OnContactClicked mOnContactClicked;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final List<Contact> contacts = new ArrayList<>();
        for (Json.Dict contact : Instance.Contacts.list())
            contacts.add(new Contact(contact));
        mAdapter = new ContactAdapter(context, contacts);
        setAdapter(mAdapter);
        setOnItemClickListener((parent, view, position, id) -> click(position, ContactAdapter.ClickType.Tap));
        setOnItemLongClickListener((parent, view, position, id) -> click(position, ContactAdapter.ClickType.LongPress));
    }

    /**
     * Returns true so a long press counts as handled; with no listener set, the click is still
     * taken but no one is told.
     */
    private boolean click(int position, @NonNull ContactAdapter.ClickType type) {
        if (mOnContactClicked != null)
            mOnContactClicked.onContactClicked(mAdapter.getItem(position), type);
        return true;
    }

    public void updateQueryString(@NonNull String query) {
        mAdapter.setQuery(query);
    }

    public void setOnContactClicked(ContactAdapter.OnContactClicked listener) {
        mOnContactClicked = listener;
    }
}
