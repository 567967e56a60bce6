/*
 * Shows call history as an expandable list in which consecutive calls with the same remote
 * transport URI on the same day form one group. loadStreams fetches one page of call events under
 * the current filter and appends groups to mEventList, the same list the adapter reads. mPage
 * holds the running event offset, so each load continues where the last ended. A filter change or
 * an events-changed callback clears the list, resets the offset and reloads. Child taps tell
 * single and double taps apart with a delayed runnable, long presses run their own dial action,
 * and edit mode deletes whole groups.
 */
package cz.dorvezo.softphone.history;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.DateTimeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class HistoryFragment extends EditModeFragment implements
        Listeners.OnEventsChanged, HistoryListView.LoadStreamsListener, HomeActivity.OnLocaleChangeListener, Listeners.OnContactsChanged {

    /**
     * Source-only IntDef, so lint checks the values passed to setFilter; at runtime they are plain
     * ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Filter.ALL_CALLS, Filter.MISSED_CALLS, Filter.RECORDED_CALLS})
    public @interface Filter {
        int ALL_CALLS = 0;
        int MISSED_CALLS = 1;
        int RECORDED_CALLS = 2;
    }

    public static final int STREAMS_PER_REQUEST = 15;
    /**
     * Page size for each fetch in loadStreams.
     */
    public static final int EVENTS_PER_REQUEST = 50;

    private DateTimeUtils mDateTimeUtils = new DateTimeUtils();

    /**
     * The adapter keeps this same list, so appends and clears here show up after
     * notifyDataSetChanged.
     */
    private ArrayList<HistoryGroup> mEventList;
    /**
     * The event from the last child tap, kept until the double-tap timeout ends or a second tap on
     * it arrives.
     */
    private Event mClickedEvent;
    private Runnable mClickRunnable;
    /**
     * An offset counted in events, not pages: it grows by the number of events each load returns.
     */
    private int mPage;

    private HistoryListView mListView;
    private HistoryAdapter mHistoryAdapter;
    private TextView mEmptyView;

    private final int CONTEXT_MENU_ITEM_DELETE_STREAM = 0;
    private final int CONTEXT_MENU_ITEM_EDIT_CONTACT = 1;
    /**
     * True while a group click waits for another group to collapse before mGroupPosition is
     * expanded.
     */
    private boolean mExpandAfterOtherGroupCollapsed;
    private int mGroupPosition = -1;
    private int mFilter = Filter.ALL_CALLS;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mEventList = new ArrayList<HistoryGroup>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        mListView = (HistoryListView)view.findViewById(R.id.list);
        // Keeps at most one group open. The loop stops at the first expanded group; if that is a
        // different group it is collapsed and the collapse listener then expands the tapped one.
        // Example: group 2 open and group 5 tapped collapses 2, then expands 5. Tapping 2 again
        // finds 2 itself, leaves the flag false and simply toggles it.
        mListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if(!isEditMode()){
                mExpandAfterOtherGroupCollapsed = false;
                mGroupPosition = groupPosition;

                for(int i = 0; i < mHistoryAdapter.getGroupCount(); i++){
                    if(!mListView.isGroupExpanded(i)){
                        continue;
                    }
                    if(i != mGroupPosition){
                        mExpandAfterOtherGroupCollapsed = true;
                        mListView.collapseGroupWithAnimation(i);
                    }
                    break;
                }

                if(!mExpandAfterOtherGroupCollapsed){
                    if(mListView.isGroupExpanded(groupPosition)){
                        mListView.collapseGroupWithAnimation(groupPosition);
                    }
                    else{
                        mListView.expandGroupWithAnimation(groupPosition);
                    }
                }
            }
            else{
                exitEditMode();
            }
            // Returning true stops the list's own expand or collapse, which would clash with the
            // animated calls above.
            return true;
        });

        mListView.setOnGroupCollapseListener(groupPosition -> {
            if(mExpandAfterOtherGroupCollapsed){
                mListView.expandGroupWithAnimation(mGroupPosition);
            }
        });

        // A second tap on the same event before the delayed runnable runs clears mClickedEvent,
        // runs the double-tap action and cancels the single-tap runnable.
        mListView.setOnChildClickListener((parent, v, groupPosition, childPos, id) -> {
            if(isEditMode()) {
                exitEditMode();
            }
            else {
                Event event = (Event)mHistoryAdapter.getChild(groupPosition, childPos);
                if(event.getRemoteUserCount() > 0){
                    final String number = event.getRemoteUser(0).getTransportUri();

                    synchronized (HistoryFragment.this) {
                        if (mClickedEvent != null && mClickedEvent.equals(event)) {
                            mClickedEvent = null;
                            Utils.performCallAction(number, DialActionSet.dialActionSetForDoubleTap(), "History", null);
                            AndroidUtil.handler.removeCallbacks(mClickRunnable);
                            return true;
                        }
                    }

                    // The single tap action runs only if no second tap arrives within the double-tap
                    // timeout; a tap on another event replaces the pending one.
                    AndroidUtil.handler.removeCallbacks(mClickRunnable);
                    AndroidUtil.handler.postDelayed(mClickRunnable = () -> {
                        synchronized (HistoryFragment.this) {
                            if (mClickedEvent != null) {
                                mClickedEvent = null;
                                Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "History", null);
                            }
                        }
                    }, ViewConfiguration.getDoubleTapTimeout());
                }
                // Set after the runnable is posted; the runnable acts only while this is still
                // non-null, so a matching second tap cancels the single-tap action.
                mClickedEvent = event;
            }
            return true;
        });

        mListView.setOnItemLongClickListener((parent, v, position, id) -> {

            // The flat list position has to be turned into a packed position to tell group rows
            // from child rows and to get their indexes.
            long packPosition = mListView.getExpandableListPosition(position);
            int itemType = HistoryListView.getPackedPositionType(packPosition);
            int groupPosition = HistoryListView.getPackedPositionGroup(packPosition);
            int childPosition = HistoryListView.getPackedPositionChild(packPosition);

            if(itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){

                // check for edit mode
                if(isEditMode()){
                    exitEditMode();
                    return true;
                }
                Event event = (Event) mHistoryAdapter.getChild(groupPosition, childPosition);
                if(event.getRemoteUserCount() > 0){
                    final String number = event.getRemoteUser(0).getTransportUri();
                    // Long press on a call uses the dial action set meant for long presses, picked
                    // apart from the tap sets.
                    Utils.performCallAction(number, DialActionSet.dialActionSetForLongPress(), "History", null);
                }
                return true;
            }
            else if(itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                if(isEditMode()){
                    exitEditMode();
                }
                else {
                    HistoryAdapter.HistoryGroupViewHolder holder = (HistoryAdapter.HistoryGroupViewHolder) v.getTag();
                    // Outside edit mode a long press on a group changes its check state through
                    // the adapter.
                    mHistoryAdapter.handleCheckStateChanged(holder);
                }
                return true;
            }

            // Returning false for any other row type leaves the event to the default long-click
            // handling.
            return false;
        });

        mEmptyView = (TextView)view.findViewById(R.id.empty);

        mListView.setLoadStreamsListener(this);
        mListView.setDivider(AndroidUtil.getDrawable(R.drawable.events_list_divider));
        mListView.setChildDivider(AndroidUtil.getDrawable(R.drawable.events_list_divider));
        mListView.setDividerHeight(0);
        mListView.setChildIndicator(null);
        mListView.setGroupIndicator(null);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only be hosted by HomeActivity; onDetach removes the
        // same listener.
        HomeActivity homeActivity = (HomeActivity)getActivity();
        homeActivity.addHomeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPage = 0;
        // The adapter is given mEventList itself, and the first page loads from offset zero.
        mHistoryAdapter = new HistoryAdapter(getActivity(), getActivity().getLayoutInflater(), mEventList, getOnCheckedChangedListener());
        mListView.setAdapter(mHistoryAdapter);
        loadStreams();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final HomeActivity homeActivity = (HomeActivity)getActivity();
        homeActivity.removeHomeListener(this);
    }

    @Override
    public void loadStreams() {
        // Grouping state is local, so the first event of every page always opens a new group.
        String lastCli = null;
        Event lastEvent = null;
        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        switch (mFilter) {
            case Filter.ALL_CALLS:
                break;
            case Filter.MISSED_CALLS:
                query.resultMask = 2;
                query.withRecording = null;
                break;
            case Filter.RECORDED_CALLS:
                query.withRecording = true;
                break;
        }

        EventPaging paging = new EventPaging();
        paging.offset = mPage;
        paging.limit = EVENTS_PER_REQUEST;

        final EventFetchResult fetchResult = Instance.Events.fetch(query, paging);

        // Example: caller A Monday, A Monday, A Tuesday, then B gives three groups: [A, A], [A],
        // [B]. A repeat caller gets a new group only when its day differs from the previous
        // event's day.
        for (Event event : fetchResult.events) {
            String currentCli = "";
            if (event.getRemoteUserCount() > 0) {
                currentCli = event.getRemoteUser(0).getTransportUri();
            }

            if (lastCli != null && lastCli.equalsIgnoreCase(currentCli)) {
                if (!mDateTimeUtils.isSameDay(lastEvent.getTimestamp().toDate(), event.getTimestamp().toDate())) {
                    mEventList.add(new HistoryGroup());
                }
            } else {
                mEventList.add(new HistoryGroup());
                lastCli = currentCli;
            }

            lastEvent = event;
            // The cast needs every fetched event to be a CallEvent, which the call-event query is
            // relied on to give.
            mEventList.get(mEventList.size() - 1).add((CallEvent) event);
        }

        mListView.finishLoading();
        // The offset grows only when the adapter exists and the list has entries; otherwise the
        // empty view is shown and the next load starts at the same offset. Example: offset 0 and
        // 50 events fetched give offset 50 for the next load.
        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();
            if(mEventList.size() > 0){
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mPage += fetchResult.events.length;
                return;
            }
        }

        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents added, @NonNull ChangedStreams removed) {
        // The change details are not read; the whole history reloads from offset zero, but only
        // once the view and adapter exist.
        mPage = 0;
        mEventList.clear();
        if(mListView != null && mHistoryAdapter != null) {
            loadStreams();
        }
    }

    @Override
    public void onLocaleChanged() {
        notifyDataSetChanged();
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        // Opening the history tab clears the missed-call notification.
        SoftphoneApplication.instance().cancelMissedCallNotification();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        // Leaving the tab marks the call history stream as seen now and stops any recording that
        // is playing.
        setStreamLastSeenTimestamp();
        RecordingPlayer.getInstance().stopRecording();
    }

    public void setStreamLastSeenTimestamp() {
        // Loads the call history stream, stamps its last-seen time with the current time and saves
        // it back.
        EventStream fetch = EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        fetch.setLastSeenNow();
        fetch.save();
    }

    /**
     * Clears and reloads at once, so it needs the list view to have been created.
     */
    public void setFilter(@Filter int filter) {
        mFilter = filter;
        mEventList.clear();
        mPage = 0;
        loadStreams();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_history_all)
            setFilter(Filter.ALL_CALLS);
        else if (id == R.id.menu_history_missed)
            setFilter(Filter.MISSED_CALLS);
        else if (id == R.id.menu_history_recorded)
            setFilter(Filter.RECORDED_CALLS);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onContactsChanged(@NonNull String accountID) {
        notifyDataSetChanged();
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Null check lets locale and contact callbacks arrive before the adapter is built; rows are
     * just rebound, not fetched again.
     */
    private void notifyDataSetChanged(){
        if(mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deleteSelectedItems() {
        // Each selected position is an index into mEventList, and every event in that group is
        // removed by its ID in one call.
        for(Integer position : mHistoryAdapter.getEventsToDelete()){
            HistoryGroup group = mEventList.get(position);
            long[] eventsToDeleteIDs = new long[group.size()];
            for(int y = 0; y < group.size(); y++){
                eventsToDeleteIDs[y] = group.get(y).getEventId();
            }
            Instance.Events.remove(eventsToDeleteIDs);
        }
    }

    @Override
    protected int getEditModeType(){
        return 3;
    }

    @Override
    protected EditModeFragment.EditModeAdapter getAdapter() {
        return mHistoryAdapter;
    }
}
