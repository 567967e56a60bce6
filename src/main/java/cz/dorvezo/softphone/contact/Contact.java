/*
 * Represents one contact, either loaded from a JSON dictionary of the contacts store or made as a
 * "fake" placeholder from only a display name and a URI. The dictionary constructor reads the
 * optional text fields, builds a ContactId and avatar file paths through Instance.Contacts, then
 * sorts the "contactEntries" array into phone, email and URL lists. The static from() overloads
 * rebuild a contact from Intent or Bundle extras, and create() builds one from an id, name and
 * URI. Both fall back to a placeholder when there is no stored dictionary to load.
 */
package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.util.Types;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class Contact {

    private static final Log LOG = new Log(Contact.class);

    /**
     * Keys used both in the JSON contact dictionary and in the Bundle extras that from(Bundle)
     * reads; CONTACT_ID and CONTACT_SOURCE play both roles.
     */
    public final static String CONTACT_SOURCE = "contactSource";
    public final static String CONTACT_ID = "contactId";
    public final static String CONTACT_ENTRIES = "contactEntries";
    public final static String DISPLAY_NAME = "displayName";
    public final static String SECTION_NAME = "sectionName";
    public final static String SORT_KEY = "sortKey";
    /**
     * Extras read only by the fake-contact branch of from(Bundle); INTENT_EXTRA_DISPLAY_NAME has
     * the same string value as DISPLAY_NAME.
     */
    public final static String INTENT_EXTRA_URI = "extraUri";
    public final static String INTENT_EXTRA_FAKE_CONTACT = "fakeContact";
    public final static String INTENT_EXTRA_DISPLAY_NAME = "displayName";

    /**
     * Filled by parseEntries in the order the entries appear in the dictionary; a fake contact
     * holds exactly one phone entry and no emails or URLs.
     */
    private ArrayList<Entry> mPhones = new ArrayList<>();
    private ArrayList<Entry> mEmails = new ArrayList<>();
    private ArrayList<Entry> mUrls = new ArrayList<>();

    /**
     * Holds the whole sortKey string as stored, or stays empty when the dictionary has no sortKey.
     */
    private String mFirstSortChar = "";
    /**
     * Stays null for fake contacts and for dictionaries without a contactId key.
     */
    private ContactId mContactId = null;
    private String mDisplayName = "";
    private File mPhotoPath;
    /**
     * Falls back to mPhotoPath when no large avatar is given, so both are null when neither avatar
     * is present.
     */
    private File mLargePhotoPath;
    private String mBirthday;
    private String mAddress;
    private String mNotes;
    private boolean mIsFakeContact = false;
    private String mGenericUri;

    public ContactId getContactId() {
        return mContactId;
    }

    public String getFirstSortChar() {
        return mFirstSortChar;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public File getPhotoPath() {
        return mPhotoPath;
    }

    public File getLargePhotoPath() {
        return mLargePhotoPath;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getNotes() {
        return mNotes;
    }

    public boolean isFakeContact() {
        return mIsFakeContact;
    }

    public void setFakeContact(boolean aFakeContact) {
        this.mIsFakeContact = aFakeContact;
    }



    /**
     * Each field is set only when its key is present; absent keys keep the defaults above (empty
     * name and sort key, null for the rest).
     */
    public Contact(@NonNull Json.Dict aData) {
        if (aData.containsKey(DISPLAY_NAME)) {
            mDisplayName = aData.get(DISPLAY_NAME).asString();
        }
        if (aData.containsKey(SORT_KEY)) {
            mFirstSortChar = aData.get(SORT_KEY).asString();
        }
        if (aData.containsKey("birthday")) {
            mBirthday = aData.get("birthday").asString();
        }
        // An address is built if any one of the three parts exists; formatAddress then joins only
        // the parts that are present.
        if (aData.containsKey("city") || aData.containsKey("country") || aData.containsKey("street")) {
            mAddress = formatAddress(aData);
        }
        if (aData.containsKey("notes")) {
            mNotes = aData.get("notes").asString();
        }

        // A contactSource without a contactId is ignored; a contactId without a source gets the
        // store's default source.
        if (aData.containsKey(CONTACT_ID)) {
            Json contactSource = aData.get(CONTACT_SOURCE);
            mContactId = new ContactId((contactSource == null) ? Instance.Contacts.getDefaultSource() : contactSource.asString(), aData.get(CONTACT_ID).asString());
        }

        String avatar = Types.toString(aData.get("avatar"));
        // TextUtils.isEmpty treats null and "" alike, so only a non-empty avatar name becomes a
        // file path.
        if (!TextUtils.isEmpty(avatar)) {
            mPhotoPath = Instance.Contacts.getAvatarPath(avatar);
        }

        avatar = Types.toString(aData.get("largeAvatar"));
        if (!TextUtils.isEmpty(avatar)) {
            mLargePhotoPath = Instance.Contacts.getAvatarPath(avatar);
        }
        else {
            mLargePhotoPath = mPhotoPath;
        }

        parseEntries(aData);
    }

    /**
     * A name-only placeholder uses the name itself as its single phone URI.
     */
    private Contact(@NonNull String aDisplayName) {
        this(aDisplayName, aDisplayName);
    }

    /**
     * Marks the contact as fake and gives it one phone Entry whose uri and cUri are aContactId,
     * with no label.
     */
    private Contact(@NonNull String aDisplayName, @NonNull String aContactId) {
        mDisplayName = aDisplayName;
        mIsFakeContact = true;
        mPhones.add(new Entry(aContactId));
    }

    public ArrayList<Entry> getPhones() {
        return mPhones;
    }

    public ArrayList<Entry> getEmails() {
        return mEmails;
    }

    public ArrayList<Entry> getUrls() {
        return mUrls;
    }

    public String getGenericUri() {
        return mGenericUri;
    }

    public void setGenericUri(String aGenericUri) {
        mGenericUri = aGenericUri;
    }

    /**
     * Joins street, city and country with newlines in that order. Example: street "Main 1" and
     * city "Brno" with no country give "Main 1\nBrno\n", keeping the trailing newline.
     */
    private String formatAddress(@NonNull Json.Dict aAddress) {
        String address = "";
        if (aAddress.containsKey("street")) address += aAddress.get("street").asString() + "\n";
        if (aAddress.containsKey("city")) address += aAddress.get("city").asString() + "\n";
        if (aAddress.containsKey("country")) address += aAddress.get("country").asString();
        return address;
    }

    /**
     * Entries that are not dictionaries, or that lack "type" or "uri", are skipped. The type is
     * matched ignoring case, and types other than tel, email and url are dropped. cUri is read
     * from "curi", with uri passed to Types.getString as the second argument.
     */
    private void parseEntries(@NonNull Json.Dict aData) {
        if (aData.containsKey(CONTACT_ENTRIES)) {
            Iterator iterator = aData.get(CONTACT_ENTRIES).asArray().iterator();
            while (iterator.hasNext()) {
                Json entry = (Json) iterator.next();
                Json.Dict entryDic = entry.asDict();
                if ((entryDic != null) && entryDic.containsKey("type") && entryDic.containsKey("uri")) {
                    String uri = entryDic.get("uri").asString();
                    String type = entryDic.get("type").asString();
                    Json label = entryDic.get("label");
                    String cUri = Types.getString(entryDic.get("curi"), uri);
                    Entry addedEntry = new Entry(uri, (label == null) ? null : label.asString(), cUri);

                    if (type.equalsIgnoreCase("tel")) {
                        mPhones.add(addedEntry);
                    } else if (type.equalsIgnoreCase("email")) {
                        mEmails.add(addedEntry);
                    } else if (type.equalsIgnoreCase("url")) {
                        mUrls.add(addedEntry);
                    }
                }
            }
        }
    }

    /**
     * Intent extras may be null; the Bundle overload turns that into a null result.
     */
    @Nullable
    public static Contact from(@NonNull Intent aFrom) {
        return from(aFrom.getExtras());
    }

    /**
     * Returns null for a null bundle, for a fake-contact bundle without a display name, for a
     * missing CONTACT_ID, or when the store has no dictionary for the id.
     */
    @Nullable
    public static Contact from(@Nullable Bundle aFrom) {
        Contact result = null;
        if (aFrom != null) {
            if (aFrom.getBoolean(INTENT_EXTRA_FAKE_CONTACT, false)) {
                String displayName = aFrom.getString(INTENT_EXTRA_DISPLAY_NAME);
                if (displayName != null) {
                    String uri = aFrom.getString(INTENT_EXTRA_URI);
                    // Without a URI extra the display name doubles as the phone URI.
                    result = uri == null ? new Contact(displayName) : new Contact(displayName, uri);
                }
                // A fake-contact bundle never falls through to the id lookup, even when it yields
                // null.
                return result;
            }

            ContactId contactId = new ContactId();
            contactId.id = aFrom.getString(CONTACT_ID);
            contactId.source = aFrom.getString(CONTACT_SOURCE);

            if (contactId.id != null) {
                if (contactId.source == null) {
                    contactId.source = Instance.Contacts.getDefaultSource();
                }

                Json.Dict dict = Instance.Contacts.get(contactId);
                if (dict != null) {
                    result = new Contact(dict);
                }
            }
        }
        return result;
    }

    /**
     * Never returns null: a null id gives a placeholder from the name and URI, and an id the store
     * does not know gives a name-only placeholder. aGenericUri is stored on every result,
     * including one loaded from the store.
     */
    public static Contact create(@Nullable ContactId aId, @NonNull String aDisplayName, @Nullable String aGenericUri) {
        Contact contact;
        if (aId == null) {
            if (aGenericUri == null) {
                contact = new Contact(aDisplayName);
            } else {
                contact = new Contact(aDisplayName, aGenericUri);
            }
        } else {
            Json.Dict dict = Instance.Contacts.get(aId);
            if (dict == null) {
                contact = new Contact(aDisplayName);
            } else {
                contact = new Contact(dict);
            }
        }
        contact.setGenericUri(aGenericUri);
        return contact;
    }

    /**
     * Returns null when the contact has no phone entries.
     */
    public Entry getFirstPhone(){
        return mPhones.size() > 0 ? mPhones.get(0) : null;
    }


    /**
     * One phone, email or URL value: uri is the shown and dialled text, label is an optional
     * caption, and cUri is the value ContactCardView looks up in Instance.Contacts.Smart.
     */
    public static class Entry {
        public String cUri;
        public @NonNull String uri;
        public @Nullable String label;

        /**
         * Copies the three fields; ContactCardView.ContactEntry uses this to wrap a contact's
         * entries.
         */
        public Entry(@NonNull Entry aFrom) {
            this(aFrom.uri, aFrom.label, aFrom.cUri);
        }

        /**
         * With a single URI, cUri equals uri and there is no label.
         */
        public Entry(@NonNull String aUri) {
            this(aUri, null, aUri);
        }

        public Entry(@NonNull String aUri, @Nullable String aLabel, String cUri) {
            this.uri = aUri;
            this.label = aLabel;
            this.cUri = cUri;
        }
    }
}
