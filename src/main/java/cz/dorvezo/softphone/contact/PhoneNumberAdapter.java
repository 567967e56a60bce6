/*
 * Lists a contact's numbers in the platform's two-line row, with the number on top and its label
 * below.
 */
package cz.dorvezo.softphone.contact;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorvezo.app.Activity;

/**
 * The numbers of a contact, with their labels.
 */
public class PhoneNumberAdapter extends ArrayAdapter<Contact.Entry> {

    public PhoneNumberAdapter(@NonNull Activity activity, @NonNull Contact contact) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, contact.getPhones());
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // The base class inflates or reuses the row and fills text1 from the entry; both lines are
        // then set here, and an absent label leaves the second line empty.
        view = super.getView(position, view, parent);
        final Contact.Entry phone = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(phone.uri);
        ((TextView) view.findViewById(android.R.id.text2)).setText(phone.label == null ? "" : phone.label);
        return view;
    }
}
