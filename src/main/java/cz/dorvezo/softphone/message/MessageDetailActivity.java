/*
 * Loads the stream named by the intent's key; without one, it shows the address view so a new
 * message can pick its recipients. The message list is rebuilt by refresh, which runs on creation
 * and again on each events change. Those changes arrive through the listener registered in
 * onCreate and removed in onDestroy. Each refresh also marks the stream as seen.
 */
package cz.dorvezo.softphone.message;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation: the messages of the stream given by "streamKey", and a field to send one.
 */
public class MessageDetailActivity extends SoftphoneActivity implements Listeners.OnEventsChanged {

    /**
     * Null until a key loads a stream or the first send to a new conversation picks one.
     */
    @Nullable
    private EventStream mEventStream;
    private ArrayAdapter<CharSequence> mAdapter;
    private EditText mInput;
    private AddressView mAddress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);
        final String key = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        // Without the key extra, or when nothing loads, the screen starts as a new message.
        if (key != null)
            mEventStream = EventStream.load(key);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.message_list)).setAdapter(mAdapter);
        mInput = findViewById(R.id.message_input);
        mAddress = findViewById(R.id.address_view);
        if (mEventStream == null) {
            // A new message: the recipients come first.
            mAddress.setVisibility(View.VISIBLE);
            // Going back from the address view closes the screen.
            mAddress.setOnBackClickListener(this::finish);
        }
        findViewById(R.id.message_send).setOnClickListener(this::send);
        // Focuses the text field when the intent asks for the keyboard.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_KEYBOARD, false))
            mInput.requestFocus();
        Application.listeners.register(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    /**
     * @return The conversation's stream, or null for a new conversation.
     */
    @Nullable
    public EventStream getEventStream() {
        return mEventStream;
    }

    /**
     * Sends the text to the conversation; a new message goes to each recipient's conversation,
     * and the screen then shows the last one.
     */
    private void send(@NonNull View button) {
        final String text = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(text))
            return;
        if (mEventStream == null) {
            // Each recipient gets its own stream, and the same text is sent to each. mEventStream
            // is left on the last one, so that is the conversation the screen shows afterwards.
            for (String recipient : mAddress.getRecipientsList()) {
                final StreamParty party = new StreamParty(recipient);
                party.match(null);
                mEventStream = EventStream.getSingle(party, true);
                Instance.Messages.send(null, mEventStream, text);
            }
            // With no recipients nothing was sent; the screen stays a new message and the text
            // stays in the field.
            if (mEventStream == null)
                return;
            mAddress.setVisibility(View.GONE);
        } else {
            Instance.Messages.send(null, mEventStream, text);
        }
        // The field is cleared only after a send; send does not refresh the list itself.
        mInput.setText("");
    }

    private void refresh() {
        mAdapter.clear();
        if (mEventStream != null) {
            final EventQuery query = new EventQuery();
            query.streamKey = mEventStream.key;
            query.eventType = MessageEvent.class;
            final List<CharSequence> lines = new ArrayList<>();
            // Inserting each line at the front reverses the fetched order of the events; each line
            // is flagged as incoming or not for MessageUtil.
            for (Event event : Instance.Events.fetch(query).events)
                lines.add(0, MessageUtil.getMessage((MessageEvent) event, event.getDirection() == Event.DIRECTION_INCOMING));
            mAdapter.addAll(lines);
            mEventStream.setLastSeenNow();
        }
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        refresh();
    }
}
