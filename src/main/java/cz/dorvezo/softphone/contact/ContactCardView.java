/*
 * Shows a contact's entries as touchable rows inside a card and turns taps and presses on them
 * into calls, text messages, emails or opened links. initialize() fills a vertical container with
 * phone and email rows, or with URL rows plus birthday, address and notes views. It then installs
 * a touch listener that highlights the control under the finger and feeds every event to a
 * GestureDetector. Tap, double tap and long press each read their dial action from
 * SoftphoneGuiContext and call performAction, which finds the row by Y and the control by X. The
 * result is kept in the shared mTouchedView and mTouchedEntry fields, and performAction dispatches
 * on the row's entry type.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ContactCardView extends CardView {

    /**
     * EMAIL, PHONE and URL mark entry rows; ADDRESS, BIRTHDAY and NOTES pick the title and icon of
     * the extra detail views.
     */
    public final static int TYPE_EMAIL = 1;
    public final static int TYPE_PHONE = 2;
    public final static int TYPE_URL = 3;
    public final static int TYPE_ADDRESS = 4;
    public final static int TYPE_BIRTHDAY = 5;
    public final static int TYPE_NOTES = 6;

    private static final int VIEW_TAG_TOUCHABLE = 1;

    /**
     * Set by initialize; its display name and ContactId go into outgoing calls.
     */
    private Contact mContactData;
    /**
     * Assigned later in the same initialize call that installs the listener feeding it events.
     */
    private GestureDetector mGestureDetector;

    /**
     * Set only together with mTouchedView by findRowChild, and cleared together with it by
     * resetTouchedView.
     */
    private ContactEntry mTouchedEntry = null;
    private View mTouchedView = null; //Limit to one view at time!!! Others will be ignored!!!
    private LinearLayout mContainer;
    /**
     * Tints the row icons and the web header text.
     */
    private int mColorCode;
    private LayoutInflater mInflater;

    public ContactCardView(Context context) {
        this(context, null);
    }

    /**
     * The card's only child is mContainer; all rows and detail views are added to it, so touch
     * coordinates are measured against it.
     */
    public ContactCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Construct container
        mContainer = new LinearLayout(context);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mContainer.setLayoutParams(layoutParams);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends to mContainer without removing earlier children, so it expects to be called once on
     * a fresh view.
     */
    public void initialize(Contact aContactData, int aColorCode, boolean aIsWeb) {
        mContactData = aContactData;
        mColorCode = aColorCode;

        ArrayList<ContactEntry> dataSet = new ArrayList<>();

        // Phones come first, then emails. The first email and dataSet[0] are flagged as first.
        // Example: 2 phones and 1 email flag indices 0 and 2. With no phones, index 0 is the first
        // email, which is already flagged.
        if (!aIsWeb) {
            for (Contact.Entry phone : aContactData.getPhones()) {
                dataSet.add(new ContactEntry(phone, TYPE_PHONE, false));
            }

            int startMailsIndex = dataSet.size();
            for (Contact.Entry mail : aContactData.getEmails()) {
                dataSet.add(new ContactEntry(mail, TYPE_EMAIL, false));
            }
            if (startMailsIndex != dataSet.size()) //There were mails -> first item in mail category
            {
                dataSet.get(startMailsIndex).first = true;
            }

            if (dataSet.size() > 0) {
                dataSet.get(0).first = true; //The first contact item in dataSet list
            }
        }

        else
        {
            // The header is added only if there is at least one URL. Birthday, address and notes
            // views are added here, before the loop below adds the URL rows, so they sit between
            // the header and the URL rows.
            for (Contact.Entry url : aContactData.getUrls()) {
                dataSet.add(new ContactEntry(url, TYPE_URL, false));
            }
            if (dataSet.size() > 0) {
                dataSet.get(0).first = true; //The first contact item in dataSet list
                View webHeader = mInflater.inflate(R.layout.contact_detail_web_header,this,false);
                TextView webHeaderText = (TextView) webHeader.findViewById(R.id.cd_header_text);
                webHeaderText.setTextColor(mColorCode);
                mContainer.addView(webHeader);
            }

            if (!TextUtils.isEmpty(mContactData.getBirthday())) {
                mContainer.addView(generateMiscView(mContactData.getBirthday(), TYPE_BIRTHDAY));
            }
            if (!TextUtils.isEmpty(mContactData.getAddress())) {
                mContainer.addView(generateMiscView(mContactData.getAddress(), TYPE_ADDRESS));
            }
            if (!TextUtils.isEmpty(mContactData.getNotes())) {
                mContainer.addView(generateMiscView(mContactData.getNotes(), TYPE_NOTES));
            }
        }

        // A divider is shown when a row's type differs from the row before it. Example: phone,
        // phone, email shows a divider only on the email row. URL-only lists never show one.
        for (int i = 0; i < dataSet.size(); ++i)
        {
            ContactEntry currEntry = dataSet.get(i);
            boolean showTypeDivider = ((i > 0) && (dataSet.get(i -1).type != currEntry.type));//We have to show divider of this type
            mContainer.addView(generateEntryView(currEntry, showTypeDivider));
        }

        // The listener returns true for every event, so the container takes the whole gesture. On
        // DOWN it clears any old highlight before pressing the new target, and on UP, CANCEL or
        // OUTSIDE it only clears.
        mContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        resetTouchedView();
                        findTouchedView(event);
                        if (mTouchedView != null) {
                            mTouchedView.setPressed(true);
                        }
                    } break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    {
                        resetTouchedView();
                    } break;
                }
                // The detector still receives UP after the target was cleared. That is why
                // performAction locates the target again from the gesture's own coordinates; a
                // confirmed single tap is reported only after UP.
                mGestureDetector.onTouchEvent(event);//Eat the event
                return true;
            }
        });

        // Each gesture reads its configured dial action when it fires, so changes to the setting
        // apply to the next gesture.
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                performAction(e, SoftphoneGuiContext.instance().dialActionOnLongPress.get());
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                performAction(e, SoftphoneGuiContext.instance().dialActionOnDoubleTap.get());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performAction(e, SoftphoneGuiContext.instance().dialActionOnTap.get());
                return true;
            }
        };
        mGestureDetector = new GestureDetector(getContext(), listener);

        requestLayout();
    }

    /**
     * The entry text goes into the label and a per-type title into the title. Address and notes
     * show a tinted icon, while birthday hides the icon but keeps its space. These views carry no
     * ContactEntry tag, so touches on them do nothing.
     */
    private View generateMiscView(String aEntry, int aType){

        View contactMiscView = mInflater.inflate(R.layout.contact_misc_view, this, false);
        TextView label = (TextView)contactMiscView.findViewById(R.id.txt_label);
        label.setText(aEntry);
        TextView title = (TextView)contactMiscView.findViewById(R.id.txt_title);
        ImageView locationImage = (ImageView)contactMiscView.findViewById(R.id.location_image);

        switch (aType) {
            case TYPE_ADDRESS:
                title.setText(AndroidUtil.getString(R.string.address));
                locationImage.setVisibility(View.VISIBLE);
                locationImage.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_room_black_24px));
                DrawableUtil.setDrawableColor(locationImage.getDrawable(), mColorCode);
                break;

            case TYPE_BIRTHDAY:
                title.setText(AndroidUtil.getString(R.string.birthday));
                locationImage.setVisibility(View.INVISIBLE);
                break;

            case TYPE_NOTES:
                title.setText(AndroidUtil.getString(R.string.notes));
                locationImage.setVisibility(View.VISIBLE);
                locationImage.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_note_black_24px));
                DrawableUtil.setDrawableColor(locationImage.getDrawable(), mColorCode);

                break;
        }
        return contactMiscView;
    }

    /**
     * The entry is stored as the row's tag; findRowChild recovers it from there. The divider is
     * set to VISIBLE or GONE, so it takes no space when hidden.
     */
    private View generateEntryView(ContactEntry entry, boolean needTypeTitleDivider) {
        View contactRow = mInflater.inflate(R.layout.contact_phone_row, this, false);
        contactRow.findViewById(R.id.call_layout);
        ImageView callImage = (ImageView)contactRow.findViewById(R.id.call_phone);
        TextView phoneText = (TextView)contactRow.findViewById(R.id.txt_phone);
        TextView labelText = (TextView)contactRow.findViewById(R.id.txt_label);
        ImageView messageImage = (ImageView)contactRow.findViewById(R.id.message_phone);

        if(needTypeTitleDivider){
            contactRow.findViewById(R.id.type_divider).setVisibility(VISIBLE);
        }
        else{
            contactRow.findViewById(R.id.type_divider).setVisibility(GONE);
        }

        switch (entry.type) {
            case TYPE_EMAIL:
                phoneText.setText(entry.uri);
                labelText.setVisibility(GONE);
                callImage.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_email_black_24px));
                DrawableUtil.setDrawableColor(callImage.getDrawable(), mColorCode);
                // Only the first row of each category shows its leading icon, and the email row
                // always hides the message icon.
                callImage.setVisibility(entry.first ? VISIBLE : INVISIBLE);
                messageImage.setVisibility(INVISIBLE);
                break;
            case TYPE_PHONE:
                phoneText.setText(entry.uri);
                labelText.setText(entry.label);
                callImage.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_call_black_24px));
                DrawableUtil.setDrawableColor(callImage.getDrawable(), mColorCode);
                DrawableUtil.setDrawableColor(messageImage.getDrawable(), mColorCode);
                callImage.setVisibility(entry.first ? VISIBLE : INVISIBLE);
                // performAction sends a text only while this icon is VISIBLE, so with messaging
                // disabled a tap on that spot runs the dial action instead.
                messageImage.setVisibility(MessageUtil.isEnabled() ? VISIBLE : INVISIBLE);
                // Numbers whose cUri is found by the Smart lookup get the theme's "@contact_smart"
                // color; others get the normal contact text color.
                int phoneColor =  (Instance.Contacts.Smart.find(entry.cUri) != null) ? Theme.getColorInt("@contact_smart") : AndroidUtil.getColor(R.color.contact_text_color);
                phoneText.setTextColor(phoneColor);
                break;
            case TYPE_URL:
                phoneText.setText(entry.uri);
                labelText.setText(entry.label);
                messageImage.setVisibility(INVISIBLE);
                callImage.setImageDrawable(AndroidUtil.getDrawable(R.drawable.web));
                DrawableUtil.setDrawableColor(callImage.getDrawable(), mColorCode);
                callImage.setVisibility(entry.first ? VISIBLE : INVISIBLE);
                break;
        }
        contactRow.setTag(entry);
        return contactRow;
    }

    /**
     * Locates the target from this event, does nothing when no entry row control is hit, and
     * clears the highlight after a handled action. The dialAction string is used only for phone
     * rows.
     */
    private void performAction(MotionEvent e, String dialAction){
        findTouchedView(e);
        if (mTouchedEntry != null) {
            switch (mTouchedEntry.type)
            {
                case TYPE_EMAIL:
                {
                    sendEmail(mTouchedEntry);
                }   break;

                case TYPE_PHONE:
                {
                    // Tapping the message icon of a phone row sends a text, while it is shown; any
                    // other control of the row runs the configured dial action.
                    if ((mTouchedView != null) && (mTouchedView.getId() == R.id.message_phone)
                            && mTouchedView.getVisibility() == VISIBLE) {
                        sendMessage(mTouchedEntry);
                    } else {
                        performCallActionForNumber(dialAction, mTouchedEntry);
                    }
                } break;

                case TYPE_URL:
                {
                    openUrl(mTouchedEntry);
                } break;
                default:
                    return;
            }
            resetTouchedView();
        }
    }

    /**
     * Unpresses the highlighted control and clears both touch fields, so the next lookup starts
     * from nothing.
     */
    private void resetTouchedView(){
        if (mTouchedView != null) {
            mTouchedView.setPressed(false);
            mTouchedView = null;
        }

        mTouchedEntry = null;
    }

    /**
     * Y picks the row and X picks the control inside it. If nothing matches, the two fields keep
     * whatever they held before.
     */
    private void findTouchedView(MotionEvent aMotionEvent) {

        // Find the proper row (ViewGroup)
        int childRow = findChildRow((int) aMotionEvent.getY());

        // Find the proper call options control
        findRowChild(childRow, (int)aMotionEvent.getX());
    }

    // aY - Y coordinate relative to container
    // Returns the row index
    private int findChildRow(int aY){
        if (mContainer == null) {
            return -1;
        }

        for (int i = 0; i < mContainer.getChildCount(); ++i) {
            View child = mContainer.getChildAt(i);
            int top = child.getTop();
            int bottom = child.getBottom();

            if (aY >= child.getTop() && aY < child.getBottom()) {
                return i;
            }
        }

        return -1;
    }

    // aX - X coordinate relative to child row
    private void findRowChild(int aRowIndex, int aX) {
        if (mContainer == null) {
            return;
        }

        ViewGroup row = (ViewGroup) mContainer.getChildAt(aRowIndex);
        if (row == null || row.getTag() == null || !(row.getTag() instanceof ContactEntry)) {
            return;
        }
        ContactEntry e = (ContactEntry) row.getTag();

        LinearLayout controlsContainer = (LinearLayout) row.findViewById(R.id.controls_container);
        if (controlsContainer == null) {
            return;
        }

        // Only horizontal bounds are compared, and the first control whose span contains aX
        // becomes the target.
        for (int i = 0; i < controlsContainer.getChildCount(); ++i) {
            View control = controlsContainer.getChildAt(i);
            int top = control.getTop();
            int bottom = control.getBottom();

            if (aX >= control.getLeft() && aX < control.getRight()) {
                mTouchedView = control;
                mTouchedEntry = e;
                break;
            }
        }
    }

    /**
     * The same dial action is registered under the "" and "gsm" keys. The party carries the
     * entry's URI as both generic and current transport URI, plus the contact's name, id and the
     * entry label. It is matched against the default account before the call action runs with the
     * "contact_detail" origin.
     */
    private void performCallActionForNumber(String aDialAction, ContactEntry aEntry) {
        StreamParty streamParty = new StreamParty();
        DialAction dialAction = DialAction.fromString(aDialAction);
        DialActionSet dialActionSet = new DialActionSet();
        dialActionSet.put("", dialAction);
        dialActionSet.put("gsm", dialAction);

        streamParty.genericUri = aEntry.uri;
        streamParty.currentTransportUri = aEntry.uri;
        streamParty.displayName = mContactData.getDisplayName();
        streamParty.contactId = mContactData.getContactId();
        streamParty.contactLabel = aEntry.label;
        streamParty.match(Instance.Registration.getDefaultAccountId());

        Utils.performCallAction(streamParty, dialActionSet, "contact_detail", null);
    }

    /**
     * Builds the action set for the Text dial action and passes the entry's raw URI rather than a
     * StreamParty.
     */
    private void sendMessage(ContactEntry aEntry) {
        if (aEntry != null) {
            DialAction dialAction = DialAction.Text;
            DialActionSet dialActionSet = DialActionSet.dialActionSetForDialAction(dialAction.toString());
            Utils.performCallAction(aEntry.uri, dialActionSet, "contact_detail", null);
        }
    }

    /**
     * The mailto: data carries no address; the recipient goes in EXTRA_EMAIL. If no activity
     * resolves the intent, nothing happens.
     */
    private void sendEmail(ContactEntry aEntry) {
        if (aEntry != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{aEntry.uri});
            Context context = AndroidUtil.getContext();
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }

        }
    }

    public void openUrl(ContactEntry aEntry) {
        if (aEntry != null) {
            String url = aEntry.uri;
            if (url.indexOf(':') <0) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Context context = AndroidUtil.getContext();
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Copy of a contact entry plus its row type and the first-in-category flag; it is stored as
     * the tag of each entry row.
     */
    public static class ContactEntry extends Contact.Entry {
        public int type;
        public boolean first;

        public ContactEntry(@NonNull Contact.Entry aFrom, int aType, boolean aFirst) {
            super(aFrom);
            this.type = aType;
            this.first = aFirst;
        }
    }
}
