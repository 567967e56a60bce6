/*
 * STAND-IN for the native SIP engine (the library's facade, which can't be had here).
 * An in-memory engine with just the members the application calls. It reports to the
 * application through the observer set by setObserver(), as the real engine does. The network's
 * side (a registrar's answer, an incoming call, the remote side answering or hanging up, an
 * incoming message, a network change, a server certificate) enters through the methods marked
 * "Network side", which tests and the start command call.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Instance {

    /** The loaded library; null until {@link #loadLibrary(Context)}. */
    @Nullable
    public static Object library;

    /** The settings; null until the context is created from the provisioning. */
    @Nullable
    public static Preferences preferences;

    @NonNull
    private static Listeners sObserver = new Listeners();

    /**
     * Loads the library once.
     */
    public static void loadLibrary(@NonNull Context context) {
        if (library == null)
            library = context.getApplicationContext();
    }

    /**
     * Installs the observer through which every event of the library arrives.
     */
    public static void setObserver(@NonNull Listeners observer) {
        sObserver = observer;
    }

    /**
     * Creates the library's context: takes the accounts from the provisioning (null: none) and
     * the settings object.
     */
    public static void provision(@Nullable Xml provisioning, @NonNull Preferences settings) {
        Registration.load(provisioning);
        preferences = settings;
    }

    /**
     * Ends the library after termination: the context and the loaded library are gone.
     */
    public static void unload() {
        preferences = null;
        library = null;
        State.sTerminating = false;
    }

    /**
     * Throws away everything the library keeps: accounts, history, contacts, exceptions.
     */
    public static void clear() {
        Registration.load(null);
        Events.sEvents.clear();
        Events.sStreams.clear();
        Contacts.sContacts.clear();
        Certificates.sExceptions.clear();
    }

    /** The application's visibility, as the library knows it. */
    public enum State {
        None, Background, Inactive, Active;

        @NonNull
        private static State sCurrent = None;
        private static boolean sTerminating;

        @NonNull
        public static State get() {
            return sCurrent;
        }

        /**
         * The application reports its highest activity state.
         */
        public static void update(@NonNull State state) {
            sCurrent = state;
        }

        public static boolean isTerminating() {
            return sTerminating;
        }

        /**
         * Starts (true) or cancels (false) the library's termination.
         */
        public static void terminate(boolean terminating) {
            sTerminating = terminating;
        }

        public boolean is(@NonNull State state) {
            return this == state;
        }
    }

    /** The SIP accounts of the provisioning and their registrations. */
    public static class Registration {

        /** The accounts in provisioning order, by id. */
        private static final Map<String, Xml> sAccounts = new LinkedHashMap<>();
        private static final Map<String, RegistrationState> sStates = new LinkedHashMap<>();

        /**
         * Takes the "account" elements of the provisioning's "accounts" element; an account's id
         * is its "id" child, else its position from 1.
         */
        static void load(@Nullable Xml provisioning) {
            sAccounts.clear();
            sStates.clear();
            final Xml accounts = provisioning == null ? null : provisioning.getChild("accounts");
            if (accounts == null)
                return;
            for (Xml account : accounts.getChildren()) {
                if (!account.getName().equals("account"))
                    continue;
                String id = account.getChildValue("id");
                if (id == null)
                    id = String.valueOf(sAccounts.size() + 1);
                sAccounts.put(id, account);
                sStates.put(id, RegistrationState.None);
            }
        }

        public static int getAccountCount() {
            return sAccounts.size();
        }

        /**
         * @return The first account that is not disabled, or null.
         */
        @Nullable
        public static String getDefaultAccountId() {
            for (Map.Entry<String, Xml> account : sAccounts.entrySet()) {
                if (!isDisabled(account.getValue()))
                    return account.getKey();
            }
            return null;
        }

        @Nullable
        public static Xml getAccount(@Nullable String accountId) {
            return accountId == null ? null : sAccounts.get(accountId);
        }

        /**
         * @return The positions of the disabled accounts.
         */
        @NonNull
        public static int[] getDisabledAccountIndexes() {
            final List<Integer> disabled = new ArrayList<>();
            int index = 0;
            for (Xml account : sAccounts.values()) {
                if (isDisabled(account))
                    disabled.add(index);
                index++;
            }
            final int[] result = new int[disabled.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = disabled.get(i);
            return result;
        }

        @NonNull
        public static RegistrationState getRegistrationState(@Nullable String accountId) {
            final RegistrationState state = accountId == null ? null : sStates.get(accountId);
            return state == null ? RegistrationState.None : state;
        }

        /**
         * Sends a REGISTER for every enabled account; each is Registering until its registrar
         * answers.
         */
        public static void updateAll() {
            for (Map.Entry<String, Xml> account : sAccounts.entrySet()) {
                if (!isDisabled(account.getValue()))
                    setState(account.getKey(), RegistrationState.Registering);
            }
        }

        /**
         * Network side: the account's registrar answers its REGISTER.
         */
        public static void answer(@NonNull String accountId, boolean accepted) {
            if (sStates.get(accountId) == RegistrationState.Registering)
                setState(accountId, accepted ? RegistrationState.Registered : RegistrationState.Error);
        }

        private static void setState(@NonNull String accountId, @NonNull RegistrationState state) {
            sStates.put(accountId, state);
            sObserver.onRegistrationStateChanged(accountId, state);
        }

        private static boolean isDisabled(@NonNull Xml account) {
            return "1".equals(account.getChildValue("disabled"));
        }
    }

    /** Push notifications. */
    public static class Notifications {
        public static class Push {

            /** The pushes handled so far, oldest first. */
            private static final List<Xml> sHandled = new ArrayList<>();

            /**
             * Handles a push: the library registers again, so that the call or message the push
             * announces reaches it.
             */
            public static void handle(@NonNull Xml pushMessage) {
                if (preferences == null)
                    throw new IllegalStateException("No context to handle the push");
                sHandled.add(pushMessage);
                Registration.updateAll();
            }

            @NonNull
            public static List<Xml> getHandled() {
                return sHandled;
            }

            /**
             * Asks for a test push to the account (null: the default one) after delay seconds.
             * The answer comes through OnPushTestScheduled; the test push through
             * OnPushTestArrived.
             */
            public static void scheduleTest(@Nullable String accountId, int delay) {
                final String account = accountId != null ? accountId : Registration.getDefaultAccountId();
                final PushTestScheduleResult result = Registration.getAccount(account) == null
                        ? PushTestScheduleResult.NotRegistered : PushTestScheduleResult.Success;
                AndroidUtil.handler.post(() -> sObserver.onPushTestScheduled(account, result));
                if (result == PushTestScheduleResult.Success)
                    AndroidUtil.handler.postDelayed(() -> sObserver.onPushTestArrived(account), delay * 1000L);
            }
        }
    }

    /** Exceptions for server certificates that failed verification. */
    public static class Certificates {

        private static final Set<String> sExceptions = new HashSet<>();

        /**
         * Accepts the certificate with the hash for the host from now on.
         */
        public static void addException(@NonNull String hostname, @NonNull String hash) {
            sExceptions.add(hostname + "/" + hash);
        }

        /**
         * Network side: a server presents a certificate that does not verify. Unless the user
         * trusted it before, the application is asked.
         *
         * @return true if the certificate is accepted
         */
        public static boolean verify(@NonNull String hostname, @NonNull String hash) {
            if (sExceptions.contains(hostname + "/" + hash))
                return true;
            sObserver.onCertificateVerificationFailed(hostname, new java.security.cert.X509Certificate[0], hash);
            return false;
        }
    }

    /** The contacts, each a dictionary as {@link #get(ContactId)} returns it. */
    public static class Contacts {

        private static final Map<ContactId, JSONObject> sContacts = new LinkedHashMap<>();

        @NonNull
        public static String getDefaultSource() {
            return "local";
        }

        /**
         * Adds or replaces a contact.
         *
         * @param json The contact dictionary with "contactId" and optionally "contactSource"
         */
        @NonNull
        public static ContactId put(@NonNull String json) throws JSONException {
            final JSONObject contact = new JSONObject(json);
            final ContactId id = new ContactId(contact.optString("contactSource", getDefaultSource()),
                                               contact.getString("contactId"));
            sContacts.put(id, contact);
            sObserver.onContactsChanged(null);
            return id;
        }

        @Nullable
        public static Json.Dict get(@NonNull ContactId id) {
            final JSONObject contact = sContacts.get(id);
            return contact == null ? null : new Json.Dict(contact);
        }

        @NonNull
        public static File getAvatarPath(@NonNull String avatar) {
            return new File(new File(AndroidUtil.getApplicationContext().getFilesDir(), "avatars"), avatar);
        }

        /**
         * @return The contact with an entry whose address is the generic address, or null.
         */
        @Nullable
        public static ContactId find(@NonNull String genericUri) {
            return findEntry("uri", genericUri);
        }

        @Nullable
        private static ContactId findEntry(@NonNull String key, @NonNull String genericUri) {
            for (Map.Entry<ContactId, JSONObject> contact : sContacts.entrySet()) {
                final org.json.JSONArray entries = contact.getValue().optJSONArray("contactEntries");
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    final JSONObject entry = entries.optJSONObject(i);
                    if (entry != null && entry.has(key)
                        && genericUri.equals(StreamParty.toGenericUri(entry.optString(key))))
                        return contact.getKey();
                }
            }
            return null;
        }

        /** Contacts reachable through the provider's own network. */
        public static class Smart {
            /**
             * @return The contact whose entry has the address as its smart address ("curi").
             */
            @Nullable
            public static ContactId find(@NonNull String uri) {
                return findEntry("curi", StreamParty.toGenericUri(uri));
            }
        }
    }

    /** The history: streams of calls and messages. */
    public static class Events {

        /** Every event, oldest first. */
        private static final List<Event> sEvents = new ArrayList<>();
        private static final Map<String, EventStream> sStreams = new LinkedHashMap<>();
        private static long sNextId = 1;

        /**
         * @return A new event id.
         */
        public static long nextId() {
            return sNextId++;
        }

        /**
         * @return The stream with the key, created when there is none.
         */
        @NonNull
        public static EventStream getStream(@NonNull String key) {
            EventStream stream = sStreams.get(key);
            if (stream == null)
                sStreams.put(key, stream = new EventStream(key));
            return stream;
        }

        /**
         * @return The stream whose one party has the party's generic address.
         */
        @Nullable
        public static EventStream getSingle(@NonNull StreamParty party, boolean create) {
            if (party.genericUri == null && party.currentTransportUri != null)
                party.genericUri = StreamParty.toGenericUri(party.currentTransportUri);
            for (EventStream stream : sStreams.values()) {
                if (stream.getStreamPartyCount() == 1
                    && party.genericUri != null
                    && party.genericUri.equals(stream.getStreamParty(0).genericUri))
                    return stream;
            }
            if (!create)
                return null;
            final EventStream stream = new EventStream("single:" + party.genericUri, party);
            sStreams.put(stream.key, stream);
            return stream;
        }

        public static void save(@NonNull EventStream stream) {
            sStreams.put(stream.key, stream);
            changed(new long[0], stream.key);
        }

        /**
         * Adds an event to the history.
         */
        public static void add(@NonNull Event event) {
            sStreams.put(event.getStreamKey(), event.getStream());
            sEvents.add(event);
            changed(new long[] {event.getEventId()}, event.getStreamKey());
        }

        @NonNull
        public static StreamFetchResult fetch(@NonNull StreamQuery query) {
            final StreamFetchResult result = new StreamFetchResult();
            result.streams = sStreams.values().toArray(new EventStream[0]);
            return result;
        }

        /**
         * @return The events that match, newest first.
         */
        @NonNull
        public static EventFetchResult fetch(@NonNull EventQuery query) {
            return fetch(query, null);
        }

        /**
         * @return The page of the calls that match, newest first.
         */
        @NonNull
        public static EventFetchResult fetch(@NonNull CallEventQuery query, @NonNull EventPaging paging) {
            return fetch((EventQuery) query, paging);
        }

        @NonNull
        private static EventFetchResult fetch(@NonNull EventQuery query, @Nullable EventPaging paging) {
            final List<Event> found = new ArrayList<>();
            for (int i = sEvents.size() - 1; i >= 0; i--) {
                final Event event = sEvents.get(i);
                if (matches(query, event))
                    found.add(event);
            }
            final int from = paging == null ? 0 : Math.min(paging.offset, found.size());
            final int to = paging == null || paging.limit <= 0 ? found.size() : Math.min(from + paging.limit, found.size());
            final EventFetchResult result = new EventFetchResult();
            result.events = found.subList(from, to).toArray(new Event[0]);
            return result;
        }

        private static boolean matches(@NonNull EventQuery query, @NonNull Event event) {
            if (query.streamKey != null && !query.streamKey.equals(event.getStreamKey()))
                return false;
            if (query.directionMask != 0 && (query.directionMask & event.getDirection()) == 0)
                return false;
            if (query instanceof CallEventQuery) {
                if (!(event instanceof CallEvent))
                    return false;
                final CallEventQuery calls = (CallEventQuery) query;
                final CallEvent call = (CallEvent) event;
                if (calls.resultMask != 0 && (calls.resultMask & call.getResult()) == 0)
                    return false;
                if (calls.withRecording != null && calls.withRecording != call.isRecorded())
                    return false;
            }
            return query.eventType == null || query.eventType.isInstance(event);
        }

        /**
         * Deletes the events.
         */
        public static void remove(@NonNull long[] eventIds) {
            final Set<Long> ids = new HashSet<>();
            for (long id : eventIds)
                ids.add(id);
            final Set<String> streams = new HashSet<>();
            for (Event event : new ArrayList<>(sEvents)) {
                if (ids.contains(event.getEventId())) {
                    sEvents.remove(event);
                    streams.add(event.getStreamKey());
                }
            }
            changed(eventIds, streams.toArray(new String[0]));
        }

        private static void changed(@NonNull long[] eventIds, @NonNull String... streamKeys) {
            final ChangedEvents events = new ChangedEvents();
            events.eventIds = eventIds;
            final ChangedStreams streams = new ChangedStreams();
            streams.streamKeys = streamKeys;
            sObserver.onEventsChanged(events, streams);
        }
    }

    /** The network the library uses. */
    public static class Network {

        @NonNull
        private static cz.dorvezo.libsoftphone.network.Network sNetwork = cz.dorvezo.libsoftphone.network.Network.Wifi;

        @NonNull
        public static cz.dorvezo.libsoftphone.network.Network get() {
            return sNetwork;
        }

        /**
         * Network side: the device changes network.
         */
        public static void set(@NonNull cz.dorvezo.libsoftphone.network.Network network) {
            if (network != sNetwork) {
                sNetwork = network;
                sObserver.onNetworkChangeDetected(network);
            }
        }
    }
}
