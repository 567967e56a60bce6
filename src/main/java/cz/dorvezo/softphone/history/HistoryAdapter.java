/*
 * Shows the history groups as an expandable list. Each group row shows the caller of its first
 * call, the call count when there are several, and that call's time. Each child row shows one call
 * with its kind, time and duration, plus a play button for recordings. In edit mode the group rows
 * show check boxes; the checked group positions live in mChecked, are toggled by the box clicks,
 * reported to the fragment's listener as a count and handed out by getEventsToDelete.
 */
package cz.dorvezo.softphone.history;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * The history's groups (one caller on one day) and their calls.
 */
public class HistoryAdapter extends BaseExpandableListAdapter implements EditModeFragment.EditModeAdapter {

    /** The views of a group row; the row's tag. */
    public static class HistoryGroupViewHolder {
        /**
         * Rewritten on every bind, since a recycled row moves between groups; the check box's
         * click reads it then.
         */
        int groupPosition;
        CheckBox check;
        TextView name;
        TextView info;
    }

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final LayoutInflater mInflater;
    @NonNull
    private final ArrayList<HistoryGroup> mGroups;
    @NonNull
    private final EditModeFragment.OnCheckedChangedListener mOnCheckedChanged;
    private final DateTimeUtils mDateTimeUtils = new DateTimeUtils();
    /**
     * Positions of the checked groups, kept sorted by the TreeSet so they come out in ascending
     * order.
     */
    private final Set<Integer> mChecked = new TreeSet<>();
    private boolean mEditMode;

    public HistoryAdapter(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ArrayList<HistoryGroup> groups,
                          @NonNull EditModeFragment.OnCheckedChangedListener onCheckedChanged) {
        mActivity = activity;
        mInflater = inflater;
        mGroups = groups;
        mOnCheckedChanged = onCheckedChanged;
    }

    /**
     * @return The positions of the checked groups, in order.
     */
    @NonNull
    public Iterable<Integer> getEventsToDelete() {
        // A new list, so the caller can iterate while the set changes.
        return new ArrayList<>(mChecked);
    }

    /**
     * Checks the group of the row, or unchecks it.
     */
    public void handleCheckStateChanged(@NonNull HistoryGroupViewHolder holder) {
        // Toggles the group: remove returns false when the position was not checked, and then it
        // is added.
        if (!mChecked.remove(holder.groupPosition))
            mChecked.add(holder.groupPosition);
        // Redraws the rows so their boxes match the set, then reports how many groups are checked.
        notifyDataSetChanged();
        mOnCheckedChanged.onCheckedChanged(mChecked.size());
    }

    @Override
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // Leaving edit mode drops every check, so the next edit starts empty.
        if (!editMode)
            mChecked.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int group) {
        return mGroups.get(group).size();
    }

    @Override
    public HistoryGroup getGroup(int group) {
        return mGroups.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        return mGroups.get(group).get(child);
    }

    @Override
    public long getGroupId(int group) {
        // A group's id is the event id of its first call, so a group must hold at least one call.
        return mGroups.get(group).get(0).getEventId();
    }

    @Override
    public long getChildId(int group, int child) {
        return mGroups.get(group).get(child).getEventId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.history_group, parent, false);
            final HistoryGroupViewHolder holder = new HistoryGroupViewHolder();
            holder.check = view.findViewById(R.id.history_check);
            holder.name = view.findViewById(R.id.history_name);
            holder.info = view.findViewById(R.id.history_info);
            // Set once when the row is made; it reads the holder, whose groupPosition each bind
            // updates.
            holder.check.setOnClickListener(v -> handleCheckStateChanged(holder));
            view.setTag(holder);
        }
        final HistoryGroupViewHolder holder = (HistoryGroupViewHolder) view.getTag();
        final HistoryGroup calls = mGroups.get(group);
        final CallEvent latest = calls.get(0);
        holder.groupPosition = group;
        holder.check.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(mChecked.contains(group));
        // For example, a group of three calls reads "address (3)"; a group of one call shows the
        // address alone.
        holder.name.setText(MessageUtil.getEventAddress(latest) + (calls.size() > 1 ? " (" + calls.size() + ")" : ""));
        holder.name.setTextColor(latest.getResult() == CallEvent.RESULT_MISSED ? Color.RED : Color.BLACK);
        holder.info.setText(time(latest));
        return view;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View view, ViewGroup parent) {
        if (view == null)
            view = mInflater.inflate(R.layout.history_child, parent, false);
        final CallEvent call = mGroups.get(group).get(child);
        // A missed call is labelled missed whatever its direction; otherwise the direction picks
        // incoming or outgoing, and the duration follows only for calls that were established.
        final int kind = call.getResult() == CallEvent.RESULT_MISSED ? R.string.lbl_missed
                : call.getDirection() == Event.DIRECTION_INCOMING ? R.string.lbl_incoming : R.string.lbl_outgoing;
        ((TextView) view.findViewById(R.id.history_call)).setText(mActivity.getString(kind) + "  " + time(call)
                + (call.getTimeEstablished() != null ? "  " + mDateTimeUtils.formatDuration(call.getDuration()) : ""));
        final ImageView play = view.findViewById(R.id.history_play);
        play.setVisibility(call.isRecorded() ? View.VISIBLE : View.GONE);
        // Set on each bind because the row may be recycled from another call.
        play.setOnClickListener(v -> RecordingPlayer.getInstance().play(call));
        return view;
    }

    @NonNull
    private String time(@NonNull CallEvent call) {
        // The pattern depends on the call's timestamp and on whether the device uses a 24-hour
        // clock.
        return DateFormat.format(mDateTimeUtils.getEventDateTimeFormat(call.getTimestamp(), DateFormat.is24HourFormat(mActivity)),
                call.getTimestamp().toDate()).toString();
    }
}
