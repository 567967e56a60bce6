/*
 * A recipient picker for composing messages: typed text becomes a recipient when the ", "
 * separator is typed or the input loses focus, and tapping a contact adds that contact's number,
 * asking which one when there are several. Each recipient is resolved to a canonical address and
 * shown as a bubble in mAddressLayout, and the canonical and display lists are kept index-aligned
 * with those bubbles. Delete, from the soft keyboard or the delete button, first marks and then
 * removes the last bubble once the input is empty. Callers switch between the bubble editor and a
 * one-line text summary with showRecipientsInText, and read the canonical addresses with
 * getRecipientsList.
 */
package cz.dorvezo.softphone.message;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.softphone.widget.TopBar;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

public class AddressView extends RelativeLayout implements ContactAdapter.OnContactClicked
{
	private ImageButton mBackButton;
	/**
	 * count delete times
	 */
	private int mDelCount;
	public static final String RECIPIENT_SEPARATE_SHOW = ", ";
	/**
	 * list numbers of recipients is transfered
	 */
	private List<String> mListCanonical;
	/**
	 * list human-readable numbers is shown
	 */
	private List<String> mListHumanReadable;
	private AddressEditText mAddressInput;
	private Activity mActivity;
	private int mColor;
	/**
	 * Its first child is not a bubble, so a child count of 1 means there are no recipients.
	 */
	private AddressLayout mAddressLayout;
	private InputMethodManager mInputMethodManager;
	private TextView mRecipientsView;
	private ContactListView mContactList;
	private View mAddressView;
	private TopBar.OnBackClickListener mOnBackClickListener;
	private OnAddressListener mOnAddressListener;
	private FloatActionButton mDeleteButton;

	Permission mContactPermission = Permission.fromStrings(Manifest.permission.READ_CONTACTS);

	public interface OnAddressListener
	{
		void onAddressClicked();
	}

	public void setOnAddressListener(OnAddressListener onAddressListener)
	{
		mOnAddressListener = onAddressListener;
	}

	/**
	 * Create recipients bubble
	 */
	private View createRecipientsBubble(final ContactId contactId, String displayName, final String number, String uri)
	{
		final View v = mActivity.getLayoutInflater().inflate(R.layout.address_bubble, null);

		TextView textView = (TextView) v.findViewById(R.id.name_view);
		ImageView picture = (ImageView) v.findViewById(R.id.photo_view);
		v.setBackground(DrawableUtil.getRoundRect(mColor, Units.dp(15.0F)));

		Bitmap bmp = null;

		if (contactId != null) {
			bmp = DrawableUtil.getContactPhoto(contactId);
		}

		Drawable drawable = ContactDrawable.getContactDrawable(bmp, mActivity.getResources(), contactId, displayName, uri);

		picture.setImageDrawable(drawable);

		textView.setText(displayName);

		v.setTag(number);

		v.setOnKeyListener((v1, keyCode, event) -> {
			boolean retval = false;
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_DEL))
			{
				// delete child view
				if (v1.isFocused())
				{
					// Subtracting 1 skips the non-bubble first child, turning the child index into
					// the list index.
					int idx = mAddressLayout.indexOfChild(v1) - 1;
					removeChild(idx, number);
					mDelCount = 0;
				}
				retval = true;
			}
			return retval;
		});

		v.setClickable(true);
		return v;
	}

	public AddressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.address_layout, this);

		// The view must be inflated inside a cz.dorvezo Activity, because it relies on that
		// activity's window, inflater and strings.
		mActivity = (Activity) getContext();
		mListCanonical = new ArrayList<>();
		mListHumanReadable = new ArrayList<>();

		mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		mAddressView = findViewById(R.id.address_layout);
		mBackButton = (ImageButton) findViewById(R.id.back_btn);
		mDeleteButton = (FloatActionButton) findViewById(R.id.delete_btn);
		mAddressInput = (AddressEditText) findViewById(R.id.address_input);
		mAddressLayout = (AddressLayout) findViewById(R.id.addressbar);
		mContactList = (ContactListView) findViewById(R.id.contactListView);
		mRecipientsView = (TextView) findViewById(R.id.address_text);
		mColor = AndroidUtil.getColor(R.color.address_bubble_bg);
		int pressedColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);

		mBackButton.setButtonBackground(Color.TRANSPARENT);
		mBackButton.setBackgroundRippleColor(pressedColor, 1);

		Drawable mBackButtonDrawable = AndroidUtil.getDrawable(R.drawable.ic_arrow_back_24dp);
		// In case layout direction is RTL then the back arrow needs to be flipped
		mBackButtonDrawable = DrawableUtil.getRtlDrawable(mBackButtonDrawable);

		mBackButton.setLayoutDimensions(mBackButtonDrawable.getIntrinsicWidth(), mBackButtonDrawable.getIntrinsicHeight());
		mBackButton.setIconDrawable(mBackButtonDrawable);

		mDeleteButton.setBackgroundRippleColor(pressedColor, 1);

		Drawable mDeleteButtonDrawable = AndroidUtil.getDrawable(R.drawable.ic_close_24dp);

		mDeleteButton.setLayoutDimensions(mDeleteButtonDrawable.getIntrinsicWidth(), mDeleteButtonDrawable.getIntrinsicHeight());
		mDeleteButton.setIconDrawable(mDeleteButtonDrawable);

		mBackButton.setOnClickListener(mBackClickListener);
		mDeleteButton.setOnClickListener(mDeleteKeyClickListener);

		mRecipientsView.setOnClickListener(v -> showRecipientsInBubble());

		//listen header loses focus
		mAddressInput.setOnFocusChangeListener((view, isFocus) ->
		{
			if (!isFocus) {
				String inputAddress = getInputAddress();
				if (!TextUtils.isEmpty(inputAddress)) {
					String[] list = inputAddress.split(RECIPIENT_SEPARATE_SHOW);
					// add to list Recipients
					for (String number : list) {
						addNumberToListRecipients(number);
					}
					mAddressInput.setText("");
				}
			} else {
				Utils.setEditTextCursorColor(mAddressInput, AndroidUtil.getColor(R.color.address_hint_color));

				// The keyboard request is posted so it runs after the focus change has been
				// handled.
				mAddressInput.post(() ->
						mInputMethodManager.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT));
			}
		});
		mAddressInput.requestFocus();

		mActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		mAddressInput.setOnSoftKeyListener(event -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				handleDelKey();
			}
		});
		mAddressInput.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				// once the separator is typed, the text before it becomes a recipient
				int lastIndex = s.toString().lastIndexOf(RECIPIENT_SEPARATE_SHOW);
				if (lastIndex == -1) {
					mContactList.updateQueryString(s.toString());
				} else {
					String number = s.toString().substring(0, lastIndex);
					if (!TextUtils.isEmpty(number)) {
						addNumberToListRecipients(number);
					}
					mAddressInput.setText("");
				}
			}
		});

		mContactList.setOnContactClicked(this);
		// The contacts to pick from are shown only with the permission to read them.
		mContactPermission.request(new Permission.OnResult() {
			@Override
			public void onPermissionGranted(@NonNull Permission group) {
			}

			@Override
			public void onPermissionDenied(@NonNull Permission group) {
				mContactList.setVisibility(GONE);
			}
		});
	}

	/**
	 * Trims and strips the address and returns without change if nothing is left. Adding an
	 * address whose canonical form is already present removes that recipient instead, so a repeat
	 * acts as a toggle.
	 */
	private void addNumberToListRecipients(String address) {
		String number = address.trim();
		number = Utils.stripNumber(number,number);
		if(TextUtils.isEmpty(number)) {
			return;
		}
		StreamParty streamParty = new StreamParty();
		streamParty.currentTransportUri = address;
		// The match fills displayName, contactId and genericUri, which the bubble reads. A
		// non-empty displayName replaces the raw address as the shown text.
		streamParty.match(null);

		String displayableInfo = address;
		if(!TextUtils.isEmpty(streamParty.displayName)) {
			displayableInfo = streamParty.displayName;
		}

		ResolvedPeerAddress peerAddress = new ResolvedPeerAddress(number);
		String peerAddr;

		// The try/finally closes the resolved address on every path, including the early return
		// after removing a duplicate.
		try {
			peerAddr = peerAddress.get();

			if (mListCanonical.contains(peerAddr)) {
				// Finds the list position of the duplicate, which is also its bubble position
				// minus 1.
				int childIndex = -1;
				for(int i = 0; i < mListCanonical.size(); i++) {
					if(mListCanonical.get(i).equals(peerAddr)) {
						childIndex = i;
						break;
					}
				}
				removeChild(childIndex, peerAddr);
				return;
			}

			if (TextUtils.isEmpty(displayableInfo)) {
				displayableInfo = peerAddress.getHumanReadable();
			}

			View bubble = createRecipientsBubble(streamParty.contactId, displayableInfo, peerAddr, streamParty.genericUri);
			mAddressLayout.addView(bubble);

			if (streamParty.contactId != null) {
			}

			// A child count above 1 means at least one bubble sits beside the first child, so the
			// "to" hint is cleared.
			if (mAddressLayout.getChildCount() > 1)
				mAddressInput.setHint("");

			// Both lists are appended together so they stay index-aligned with the bubble just
			// added.
			mListCanonical.add(peerAddr);
			mListHumanReadable.add(displayableInfo);

			if (mOnAddressListener != null) {
				mOnAddressListener.onAddressClicked();
			}
		} finally {
			if (peerAddress != null)
				peerAddress.close();
		}

	}

	/**
	 * show recipients in bubble (recipients)
	 */
	private void showRecipientsInBubble()
	{
		mAddressLayout.setVisibility(VISIBLE);
		mAddressInput.requestFocus();
		mRecipientsView.setVisibility(GONE);
		mContactList.setVisibility(VISIBLE);
	}

	/**
	 * show recipients in text (back to)
	 */
	public void showRecipientsInText()
	{
		mAddressLayout.setVisibility(GONE);
		String recipients = getRecipients();
		mRecipientsView.setHint((TextUtils.isEmpty(recipients) ? mActivity.getString(R.string.lbl_to) : recipients));
		mRecipientsView.setVisibility(VISIBLE);
		mContactList.setVisibility(GONE);
	}

	public void onDestroy()
	{
	}

	public void setAddressViewBackgroundColor(int color)
	{
		mAddressView.setBackgroundColor(color);
	}

	/**
	 * Removes list entry idx and bubble child idx + 1 together. When only the first child remains,
	 * the "to" hint comes back.
	 */
	private void removeChild(int idx, String number)
	{
		mListCanonical.remove(idx);
		mListHumanReadable.remove(idx);

		View child = mAddressLayout.getChildAt(idx + 1);
		mAddressLayout.removeView(child);

		if (mAddressLayout.getChildCount() == 1)
			mAddressInput.setHint(mActivity.getString(R.string.lbl_to));
	}

	/**
	 * Count delete times, return true if handle delete key ( in case empty input)
	 */
	private boolean handleDelKey()
	{
		// This is the last bubble whenever the else branch runs, because that branch requires more
		// than one child.
		View v = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
		boolean retval = true;
		String inputAddress = getInputAddress();
		if (!TextUtils.isEmpty(inputAddress) || mAddressLayout.getChildCount() <= 1) {
			retval = false; //not handle
		} else {
			if (mDelCount == 1 || v.hasFocus()) {
				v.requestFocus();
			} else {
				v.setBackground(DrawableUtil.getRoundRect(AndroidUtil.getColor(R.color.address_bubble_del_bg), Units.dp(15.0F)));
			}
			mDelCount++;
		}

		return retval;
	}

	private String getInputAddress()
	{
		return mAddressInput.getText().toString().trim();
	}

	/**
	 * Joins the display names with the separator and drops the trailing one, e.g. ["Ann","Bob"]
	 * gives "Ann, Bob, " and then "Ann, Bob". An empty list gives "", which the length check
	 * leaves alone.
	 */
	private String getRecipients()
	{
		StringBuilder ret = new StringBuilder();
		for (String s : mListHumanReadable) {
			ret.append(s).append(RECIPIENT_SEPARATE_SHOW);
		}
		if (ret.length() > RECIPIENT_SEPARATE_SHOW.length()) {
			ret.delete(ret.length() - RECIPIENT_SEPARATE_SHOW.length(), ret.length());
		}
		return ret.toString();
	}

	public void setOnBackClickListener(TopBar.OnBackClickListener listener)
	{
		mOnBackClickListener = listener;
	}

	/**
	 * Returns the live list that this view keeps changing, not a snapshot.
	 */
	public List<String> getRecipientsList()
	{
		return mListCanonical;
	}

	public void setNextFocusDown(int textId) {
		mAddressInput.setNextFocusDownId(textId);
	}

	OnClickListener mBackClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mOnBackClickListener != null) {
				mOnBackClickListener.onBackClicked();
			}
		}
	};

	/**
	 * With text in the input, or no bubbles, a synthetic Del down/up pair is sent so the input
	 * deletes a character. Otherwise the first press tints the last bubble, and the second press,
	 * which raises mDelCount to 2, removes it.
	 */
	OnClickListener mDeleteKeyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean retval = handleDelKey();
			if (!retval) {
				mAddressInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
				mAddressInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
			} else {
				if (mDelCount > 1) {
					View v1 = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
					String number = (String) v1.getTag();
					int idx = mAddressLayout.indexOfChild(v1) - 1;
					removeChild(idx, number);
					mDelCount = 0;
				}
			}
		}
	};

	/**
	 * Show contact list dialog
	 */
	private void displayContactListDialog(final @NonNull Contact contacts)
	{
		final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View convertView = inflater.inflate(R.layout.contact_select, null);
		dialog.setView(convertView);
		ListView listView = (ListView) convertView.findViewById(R.id.phone_list);
		TextView textView = (TextView) convertView.findViewById(R.id.contact_name);
		textView.setText(contacts.getDisplayName());

		PhoneNumberAdapter phoneNumberAdapter = new PhoneNumberAdapter(mActivity, contacts);
		listView.setAdapter(phoneNumberAdapter);

		final AlertDialog dialogBuilder = dialog.create();

		listView.setOnItemClickListener((parent, view, position, id) -> {
			addNumberToListRecipients(contacts.getPhones().get(position).uri);
			dialogBuilder.dismiss();
		});

		dialogBuilder.show();
	}

	@Override
	public void onContactClicked(@NonNull Contact selectedContact, @NonNull ContactAdapter.ClickType clickType)
	{
		// A contact with no phones is ignored. With several phones a chooser is shown, and a
		// single phone is added at once, after which the input is cleared and refocused.
		if (selectedContact == null || selectedContact.getPhones() == null || selectedContact.getPhones().size() == 0)
			return;

		if (selectedContact.getPhones().size() > 1 ) {
			displayContactListDialog(selectedContact);
			return;
		}

		addNumberToListRecipients(selectedContact.getPhones().get(0).uri);
		mAddressInput.setText("");
		mAddressInput.requestFocus();
	}
}
