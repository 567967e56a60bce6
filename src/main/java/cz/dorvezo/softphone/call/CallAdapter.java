/*
 * Builds the rows of the call screen list, one per call or per conference, and binds each row to
 * its views. notifyDataSetChanged rebuilds mItems from CallUtil.sConferences and the library's
 * per-conference call lists, using rules that depend on the current pick type. getView then reads
 * mItems, and sometimes the library again, to fill each row. Item marks a conference header and
 * CallItem a single call, and isConference tells them apart. mItems only changes in
 * notifyDataSetChanged, so after setPickType that method must run before the rows reflect the new
 * mode.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

import java.util.ArrayList;

public class CallAdapter extends ArrayAdapter {
    public static final int PICK_TYPE_ANOTHER_CALL = 0;
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    public static final int PICK_TYPE_SWITCH = 3;

    private ArrayList<Item> mItems;
    private Context mContext;
    /**
     * Starts as 0, which is PICK_TYPE_ANOTHER_CALL.
     */
    private int mPickType = 0;
    /**
     * Palette read once in the constructor and handed to ContactDrawable.pickColor for each call
     * row's tint.
     */
    private TypedArray mColorList;

    /**
     * Pixel sizes read once in the constructor; the first row gets the taller height and its own
     * name margin.
     */
    private int mTopMargin;
    private int mFirstViewTopMargin;
    private int mFirstViewHeight;
    private int mViewHeight;

    public CallAdapter(Context context) {
        super(context, R.layout.call_view);
        mContext = context;
        Resources res = mContext.getResources();
        mTopMargin = res.getDimensionPixelSize(R.dimen.call_view_info_margin_top);
        mFirstViewTopMargin = res.getDimensionPixelSize(R.dimen.first_call_view_info_margin_top);
        mFirstViewHeight = res.getDimensionPixelSize(R.dimen.first_call_view_height);
        mViewHeight = res.getDimensionPixelSize(R.dimen.call_view_height);
        // Rows live in mItems, not in ArrayAdapter's own storage, so getCount and getItem are
        // overridden to read this list.
        mItems = new ArrayList<>();
        mColorList = context.getResources().obtainTypedArray(R.array.color_list_500);
    }

    public int getPickType() {
        return mPickType;
    }

    public void setPickType(int pickType) {
        mPickType = pickType;
    }

    public ArrayList<Item> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public static class CallViewHolder {
        public ImageView mUserPhotoView;
        public TextView mUsernameView;
        public TextView mUsernumberView;
        public TextView mMixingView;
        public ImageView mPausedView;
        public Chronometer mCallTimeView;
        public RelativeLayout mCallView;
        public ConferenceCallSeperator mConferenceCallSeperator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallViewHolder callViewHolder;
        if (convertView == null) {
            callViewHolder = new CallViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.call_view, null);
            callViewHolder.mUserPhotoView = (ImageView) convertView.findViewById(R.id.userPhoto);
            callViewHolder.mUsernameView = (TextView) convertView.findViewById(R.id.nameField);
            callViewHolder.mUsernumberView = (TextView) convertView.findViewById(R.id.numberField);
            callViewHolder.mMixingView = (TextView) convertView.findViewById(R.id.mixingField);
            callViewHolder.mPausedView = (ImageView) convertView.findViewById(R.id.pausedIcon);
            callViewHolder.mCallTimeView = (Chronometer) convertView.findViewById(R.id.calltime);
            callViewHolder.mCallView = (RelativeLayout) convertView.findViewById(R.id.call_view);
            callViewHolder.mConferenceCallSeperator = (ConferenceCallSeperator) convertView.findViewById(R.id.conference_call_seperator);
            convertView.setTag(callViewHolder);
        } else {
            callViewHolder = (CallViewHolder) convertView.getTag();
        }

        // Both branches set all three values because rows are recycled; a former first row would
        // otherwise keep its taller size. Below API 19 the sizes come from the layout alone.
        if (Build.VERSION.SDK_INT >= 19) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) callViewHolder.mUsernameView.getLayoutParams();
            if (position == 0) {
                callViewHolder.mUserPhotoView.getLayoutParams().height = mFirstViewHeight;
                callViewHolder.mCallView.getLayoutParams().height = mFirstViewHeight;
                layoutParams.topMargin = mFirstViewTopMargin;
            } else {
                callViewHolder.mCallView.getLayoutParams().height = mViewHeight;
                callViewHolder.mUserPhotoView.getLayoutParams().height = mViewHeight;
                layoutParams.topMargin = mTopMargin;
            }
        }

        // Reset per bind for the same reason: a recycled row may still show the icon or separator
        // from another item.
        callViewHolder.mPausedView.setVisibility(View.GONE);
        callViewHolder.mConferenceCallSeperator.setVisibility(View.GONE);
        Item item = getItem(position);
        // Neighbouring rows with an equal conference id belong to one multi-call group, which
        // drives the mixing label and separator below.
        String conferenceId = item.mConference;
        CallEvent ce;
        if (!item.isConference()) {
            /*
             * Individual call
             */
            ce = ((CallItem) item).mEvent;
            final RemoteUser remoteUser = ce.getRemoteUser();

            String displayName = remoteUser.getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = remoteUser.getTransportUri();
            }

            callViewHolder.mUsernameView.setText(displayName);

            String number;
            // With a contact label, the line reads the label, a space, then the transport URI;
            // otherwise it is just the URI.
            if (TextUtils.isEmpty(remoteUser.getContactLabel())) {
                number = remoteUser.getTransportUri();
            } else {
                number = remoteUser.getContactLabel() + " " + remoteUser.getTransportUri();
            }
            callViewHolder.mUsernumberView.setText(number);

            Bitmap contactPhoto = null;
            ContactId contactPhotoId = remoteUser.getContactId();
            if (contactPhotoId != null) {
                contactPhoto = DrawableUtil.getContactPhoto(contactPhotoId);
            }

            // Falls back to the bundled avatar when there is no contact id or no stored photo.
            if (contactPhoto == null) {
                contactPhoto = DrawableUtil.decodeBitmapFromResource(mContext.getResources(), R.drawable.avatar);
            }

            if (((CallItem) item).mHeld) {
                callViewHolder.mPausedView.setVisibility(View.VISIBLE);
                callViewHolder.mPausedView.setImageResource(R.drawable.ic_pause_24dp);
            }

            // True only when a neighbouring row has the same conference id. That happens in
            // ANOTHER_CALL mode, where every call of a multi-call conference is listed. When the
            // id differs from the one returned by getActive(), the pause icon is hidden and the
            // mixing label is shown; otherwise the label is hidden.
            if ((position > 0 && getItem(position - 1).mConference.equals(conferenceId))
                    || (position < (getCount() - 1)
                    && getItem(position + 1).mConference.equals(conferenceId))) {
                boolean isConferenceActive = !conferenceId.equals(Instance.Calls.Conferences.getActive());
                if (isConferenceActive) {
                    callViewHolder.mPausedView.setVisibility(View.GONE);
                }

                callViewHolder.mMixingView.setVisibility(isConferenceActive ? View.VISIBLE : View.GONE);
            } else {
                callViewHolder.mMixingView.setVisibility(View.GONE);
            }

            // The tint comes from the stream's genericUri after matching the remote URI against
            // the default account.
            StreamParty stream = new StreamParty(ce.getRemoteUser().getTransportUri());
            stream.match(Instance.Registration.getDefaultAccountId());

            int colorId = ContactDrawable.pickColor(stream.genericUri, mColorList);
            // Alpha 179 of 255 makes the overlay about 70% opaque, so the photo beneath still
            // shows through.
            int mColorTransparency = Color.argb(179, Color.red(colorId), Color.green(colorId), Color.blue(colorId));
            BitmapDrawable userPhoto = new BitmapDrawable(mContext.getResources(), contactPhoto);
            setUserPhoto(callViewHolder.mUserPhotoView, mColorTransparency, userPhoto);

            // Marks the last call of a group. For rows [header A, call A1, call A2, call B], A2 at
            // position 2 has A1 before it and B after it, so it gets the separator. The last row
            // of the list never does, because position must be below getCount() - 1.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL
                    && position > 0
                    && position < (getCount() - 1)
                    && getItem(position - 1).mConference.equals(conferenceId)
                    && !getItem(position + 1).mConference.equals(conferenceId)) {
                callViewHolder.mConferenceCallSeperator.setVisibility(View.VISIBLE);
            }
        } else {
            /*
             * Conference
             */
            callViewHolder.mMixingView.setVisibility(View.GONE);
            StringBuilder callInfo = new StringBuilder();
            int count;
            String name;
            RemoteUser rcXml;
            // In ANOTHER_CALL mode a header is followed in mItems by its calls, so names are read
            // from position + 1 onward until the conference id changes. In the other modes headers
            // have no member rows, so members come from the library instead.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL) {
                ce = ((CallItem) getItem(position + 1)).mEvent;
                rcXml = ce.getRemoteUser();

                name = rcXml.getDisplayName();
                // Each participant is shown by display name, or by transport URI when the name is
                // empty, with names joined by ". ".
                callInfo.append(!TextUtils.isEmpty(name) ? name : rcXml.getTransportUri());
                count = 1;

                for (int i = position + 2; i < mItems.size(); i++) {
                    String id = getItem(i).mConference;
                    if (!id.equals(conferenceId)) break;
                    rcXml = ((CallItem) getItem(i)).mEvent.getRemoteUser();
                    name = rcXml.getDisplayName();
                    callInfo.append(". ").append(!TextUtils.isEmpty(name) ? name : rcXml.getTransportUri());
                    count++;
                }
            } else {
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
                ce = calls[0];
                rcXml = ce.getRemoteUser();
                name = rcXml.getDisplayName();
                callInfo.append(!TextUtils.isEmpty(name) ? name : rcXml.getTransportUri());
                count = 1;

                for (int i = 1; i < calls.length; i++) {
                    rcXml = calls[i].getRemoteUser();
                    name = rcXml.getDisplayName();
                    callInfo.append(". ").append(!TextUtils.isEmpty(name) ? name : rcXml.getTransportUri());
                    count++;
                }
            }

            callViewHolder.mUsernameView.setText(callInfo.toString());
            // count equals the number of names appended above.
            callViewHolder.mUsernumberView.setText(AndroidUtil.getString(R.string.lbl_participants, count));
            setUserPhoto(callViewHolder.mUserPhotoView, AndroidUtil.getColor(R.color.call_screen_bg));

            // Only the top row recolours the status bar, and this cast requires the adapter's
            // context to be a CallActivity.
            if (position == 0) {
                ((CallActivity) mContext).setConferenceStatusBarColor();
            }
        }

        // For a conference, ce is the first member's event, so its establishment time drives the
        // row's timer.
        Timestamp ts = ce.getTimeEstablished();

        if (ts != null) {
            // Converts a wall-clock timestamp into the elapsed-realtime base that Chronometer
            // expects. With elapsedRealtime 5,000,000, currentTimeMillis 1,000,000 and an
            // establishment time of 940,000, the base is 4,940,000, so the timer shows 60 seconds.
            callViewHolder.mCallTimeView.setBase(SystemClock.elapsedRealtime() - System.currentTimeMillis() + ts.toMilliseconds());
            callViewHolder.mCallTimeView.start();
        } else {
            // A call that is not yet established shows a stopped timer.
            callViewHolder.mCallTimeView.stop();
        }

        return convertView;
    }

    /**
     * Returning false makes the list consult isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // position is not read, so every row gets the same answer: selectable only when more than
        // one call is allowed and more than one call is non-terminal.
        return CallUtil.getMaxAllowedCalls() != 1 && Instance.Calls.getNonTerminalCount() > 1;
    }

    private void setUserPhoto(ImageView imageView, int colorTransparency, Drawable userPhoto) {
        // Later layers draw on top, so the translucent colour lies over the photo.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                userPhoto, new ColorDrawable(colorTransparency)
        });
        imageView.setImageDrawable(layerDrawable);
    }

    private void setUserPhoto(ImageView imageView, int colorTransparency) {
        imageView.setImageDrawable(new ColorDrawable(colorTransparency));
    }

    /**
     * True for the default pick type, since mPickType starts at 0.
     */
    public boolean isPickingAnotherCall() {
        return mPickType == PICK_TYPE_ANOTHER_CALL;
    }

    @Override
    public void notifyDataSetChanged() {

        // Each call rebuilds the whole list from the library state; nothing from the previous list
        // is kept.
        mItems.clear();

        switch (getPickType()) {
            case PICK_TYPE_ANOTHER_CALL: {
                // Walks sConferences from the last entry to the first. The other three modes start
                // at size() - 2, which leaves the last entry out.
                for (int i = CallUtil.sConferences.size() - 1; i >= 0; i--) {
                    String id = CallUtil.sConferences.get(i);
                    CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                    // A header is added only for conferences with more than one call. All of that
                    // conference's calls follow it, which is the order getView relies on when
                    // collecting a header's names.
                    if (calls.length > 1) {
                        mItems.add(new Item(id));
                    }
                    for (CallEvent call : calls) {
                        // A call counts as held when either the local or the remote hold state is
                        // Held.
                        Call.HoldStates holdStates = Instance.Calls.isHeld(call);
                        mItems.add(new CallItem(id,
                                call, (Call.HoldState.Held == holdStates.local ||
                                Call.HoldState.Held == holdStates.remote)));
                    }
                }
                break;
            }

            case PICK_TYPE_ATTENDED_TRANSFER: {
                for (int i = CallUtil.sConferences.size() - 2; i >= 0; i--) {
                    String id = CallUtil.sConferences.get(i);
                    CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                    for (CallEvent call : calls) {
                        // Only calls whose getType() is non-zero are kept, each as its own row
                        // with no headers.
                        if (call.getType() != 0) {
                            Call.HoldStates holdStates = Instance.Calls.isHeld(call);
                            mItems.add(new CallItem(id,
                                    call, (Call.HoldState.Held == holdStates.local || Call.HoldState.Held == holdStates.remote)));
                        }
                    }
                }
                break;
            }

            case PICK_TYPE_CONFERENCE: {
                for (int i = CallUtil.sConferences.size() - 2; i >= 0; i--) {
                    String id = CallUtil.sConferences.get(i);
                    CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                    // Empty conferences are skipped, and so is any conference whose first call has
                    // type 0.
                    if (calls.length == 0)
                        continue;

                    if (getPickType() == PICK_TYPE_CONFERENCE && calls[0].getType() == 0)
                        continue;

                    // A multi-call conference becomes a single header with no member rows; a
                    // one-call conference becomes that call's row.
                    if (calls.length > 1) {
                        mItems.add(new Item(id));
                    } else {
                        Call.HoldStates holdStates = Instance.Calls.isHeld(calls[0]);
                        mItems.add(new CallItem(id,
                                calls[0], (Call.HoldState.Held == holdStates.local ||
                                Call.HoldState.Held == holdStates.remote)));
                    }
                }
                break;
            }

            // Same as PICK_TYPE_CONFERENCE, except that no conference is skipped for its call
            // type.
            case PICK_TYPE_SWITCH: {
                for (int i = CallUtil.sConferences.size() - 2; i >= 0; i--) {
                    String id = CallUtil.sConferences.get(i);
                    CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                    if (calls.length == 0)
                        continue;
                    if (calls.length > 1) {
                        mItems.add(new Item(id));
                    } else {
                        Call.HoldStates holdStates = Instance.Calls.isHeld(calls[0]);
                        mItems.add(new CallItem(id,
                                calls[0], (Call.HoldState.Held == holdStates.local ||
                                Call.HoldState.Held == holdStates.remote)));
                    }
                }
                break;
            }
        }

        // Observers are notified only after mItems has been fully rebuilt, so the list redraws
        // from the new contents.
        super.notifyDataSetChanged();
    }

    /**
     * Inner, non-static class, so instances can only be created through a CallAdapter.
     */
    public class Item {
        public String mConference;

        public Item(String conference) {
            mConference = conference;
        }

        /**
         * Base items are always conference headers; CallItem overrides this to return false.
         */
        public boolean isConference() {
            return true;
        }
    }

    public class CallItem extends Item {
        public CallEvent mEvent;
        public boolean mHeld;

        /**
         * Leaves mEvent null and mHeld false.
         */
        public CallItem(String conference) {
            super(conference);
        }

        public CallItem(String conference, CallEvent event, boolean paused) {
            super(conference);
            mEvent = event;
            mHeld = paused;
        }

        @Override
        public boolean isConference() {
            return false;
        }
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }
}
