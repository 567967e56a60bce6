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
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.video.CameraCallback;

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

    /** The application's services for calls: alerts, screens, GSM dialling. */
    @Nullable
    private static CallHandlerAppInterface sCallHandler;

    /**
     * Hands the library the application's call services.
     */
    public static void setCallHandler(@NonNull CallHandlerAppInterface callHandler) {
        sCallHandler = callHandler;
    }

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
        Calls.sCalls.clear();
        Calls.Conferences.sConferences.clear();
        Calls.Conferences.sActive = null;
        Audio.sRoute = AudioRoute.Receiver;
        Audio.sMuted = false;
        Video.sCamera = null;
    }

    /** The audio of calls: the route it takes and the microphone. */
    public static class Audio {

        @NonNull
        private static AudioRoute sRoute = AudioRoute.Receiver;
        private static boolean sMuted;

        /**
         * @return The routes the device offers: the earpiece and the speaker, and a headset or
         * Bluetooth while one is connected.
         */
        @NonNull
        public static AudioRoute[] getAvailableCallAudioRoutes() {
            return sRoute == AudioRoute.Headset || sRoute == AudioRoute.Bluetooth
                   ? new AudioRoute[] {AudioRoute.Receiver, AudioRoute.Speaker, sRoute}
                   : new AudioRoute[] {AudioRoute.Receiver, AudioRoute.Speaker};
        }

        @NonNull
        public static AudioRoute getCallAudioRoute() {
            return sRoute;
        }

        public static void setCallAudioRoute(@NonNull AudioRoute route) {
            sRoute = route;
            // The calls' audio changed.
            Calls.repositoryChanged();
        }

        public static boolean isMuted() {
            return sMuted;
        }

        public static void setMuted(boolean muted) {
            sMuted = muted;
        }
    }

    /** Media security. */
    public static class Security {
        /** ZRTP key agreement of calls. */
        public static class ZRTP {

            private static final Set<Long> sSasDismissed = new HashSet<>();
            private static final Set<Long> sEnrollmentDismissed = new HashSet<>();
            private static final Map<Long, SecurityStatus> sStatus = new LinkedHashMap<>();
            private static final Map<Long, String> sCallerIds = new LinkedHashMap<>();

            /**
             * @return The caller id ZRTP confirmed for the call; "" while none is confirmed.
             */
            @NonNull
            public static String getCallerId(@NonNull CallEvent call) {
                final String id = sCallerIds.get(call.getEventId());
                return id == null ? "" : id;
            }

            /**
             * Network side: the PBX confirms the caller id of the call over ZRTP.
             */
            public static void setCallerId(@NonNull CallEvent call, @NonNull String callerId) {
                sCallerIds.put(call.getEventId(), callerId);
            }

            public static boolean isSasDismissed(@NonNull CallEvent call) {
                return sSasDismissed.contains(call.getEventId());
            }

            public static boolean isEnrollmentDismissed(@NonNull CallEvent call) {
                return sEnrollmentDismissed.contains(call.getEventId());
            }

            /**
             * @return How the call's media are protected, or null while nothing is agreed.
             */
            @Nullable
            public static SecurityStatus getStatus(@NonNull CallEvent call) {
                return sStatus.get(call.getEventId());
            }

            /**
             * Network side: the key agreement of the call reaches the state.
             */
            public static void setStatus(@NonNull CallEvent call, @NonNull SecurityStatus status) {
                sStatus.put(call.getEventId(), status);
                Calls.repositoryChanged();
            }

            /**
             * The user dismissed the call's SAS and enrollment notices.
             */
            public static void dismiss(@NonNull CallEvent call) {
                sSasDismissed.add(call.getEventId());
                sEnrollmentDismissed.add(call.getEventId());
            }
        }
    }

    /** The library's capabilities. */
    public static class System {
        /**
         * @return The audio codecs the library offers.
         */
        @NonNull
        public static CodecInfo[] getAudioCodecs() {
            return new CodecInfo[] {new CodecInfo("0", "G.711 u-law"), new CodecInfo("8", "G.711 A-law"),
                    new CodecInfo("9", "G.722"), new CodecInfo("111", "Opus")};
        }
    }

    /** The video sessions of calls: the camera frames each one was given to send. */
    public static class Video {

        private static final Map<Long, Integer> sFrames = new LinkedHashMap<>();
        @Nullable
        private static Camera sCamera;

        /**
         * Sends the call's video from the device's camera at the position (null: none); the camera
         * sent before is released.
         */
        public static void setCamera(@NonNull CallEvent call, @Nullable CameraInfo.Position position) {
            if (sCamera != null) {
                sCamera.stopPreview();
                sCamera.release();
                sCamera = null;
            }
            final Integer id = position == null ? null : CameraInfo.list().get(position);
            if (id == null)
                return;
            sCamera = Camera.open(id);
            sCamera.setPreviewCallback(new CameraCallback(call.getEventId()));
            sCamera.startPreview();
        }

        /**
         * Takes a camera frame of the session (the call's event id) to send.
         */
        public static void frame(long session, @NonNull byte[] data) {
            final Integer frames = sFrames.get(session);
            sFrames.put(session, frames == null ? 1 : frames + 1);
        }

        /**
         * @return The frames the session was given.
         */
        public static int getFrameCount(long session) {
            final Integer frames = sFrames.get(session);
            return frames == null ? 0 : frames;
        }
    }

    /** The log of the SIP messages the library sent and received. */
    public static class SipLog {

        private static final StringBuilder sText = new StringBuilder();

        @NonNull
        public static String getText() {
            return sText.toString();
        }

        static void add(@NonNull String line) {
            sText.append(new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.ROOT).format(new java.util.Date()))
                 .append(' ').append(line).append('\n');
        }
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

    /** The calls that run or ended but were not closed, and their conferences. */
    public static class Calls {

        /** What the engine keeps of one call. */
        private static class Data {
            @NonNull final CallEvent event;
            @NonNull Call.State state;
            @NonNull final Call.HoldStates hold = new Call.HoldStates();
            final boolean offersVideo;
            boolean recording;
            boolean transferring;
            boolean forwarding;
            /** The ringtone the application chose for the ringing call. */
            @Nullable
            android.media.Ringtone ringtone;
            /** Closed calls are kept, so that late questions about them still get answers. */
            boolean closed;
            /** DTMF digits sent in the call. */
            final StringBuilder dtmf = new StringBuilder();

            Data(@NonNull CallEvent event, @NonNull Call.State state, boolean offersVideo) {
                this.event = event;
                this.state = state;
                this.offersVideo = offersVideo;
            }
        }

        private static final Map<Long, Data> sCalls = new LinkedHashMap<>();

        /**
         * Reports a change of the calls or conferences on the main thread, after the change that
         * caused it is done.
         */
        private static void repositoryChanged() {
            AndroidUtil.handler.post(() -> sObserver.onCallRepositoryChanged());
        }

        @NonNull
        private static Data data(@NonNull CallEvent call) {
            final Data data = sCalls.get(call.getEventId());
            if (data == null)
                throw new IllegalArgumentException("Unknown call " + call.getEventId());
            return data;
        }

        public static int getNonTerminalCount() {
            int count = 0;
            for (Data data : sCalls.values()) {
                if (!data.closed && !data.state.isTerminal())
                    count++;
            }
            return count;
        }

        @NonNull
        public static Call.State getState(@NonNull CallEvent call) {
            return data(call).state;
        }

        @NonNull
        public static Call.HoldStates isHeld(@NonNull CallEvent call) {
            return data(call).hold;
        }

        /**
         * Holds (true) or resumes (false) the call on our side.
         */
        public static void setHeld(@NonNull CallEvent call, boolean held) {
            data(call).hold.local = held ? Call.HoldState.Held : Call.HoldState.None;
            repositoryChanged();
        }

        @NonNull
        public static Call.RecordingStatus isRecording(@NonNull CallEvent call) {
            return data(call).recording ? Call.RecordingStatus.Recording : Call.RecordingStatus.NotRecording;
        }

        /**
         * Starts (true) or stops (false) recording the call; a recorded call is marked so in the
         * history, and its recording is kept as a WAV file. Without a microphone here, the
         * recording holds silence.
         */
        public static void setRecording(@NonNull CallEvent call, boolean recording) {
            data(call).recording = recording;
            if (recording) {
                call.setRecorded(true);
                final File file = getRecording(call);
                file.getParentFile().mkdirs();
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                    final int rate = 8000, samples = rate;
                    final java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                       .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                       .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
                    out.write(wav.array());
                } catch (java.io.IOException x) {
                    throw new IllegalStateException(x);
                }
            }
        }

        /**
         * @return The file of the call's recording.
         */
        @NonNull
        public static File getRecording(@NonNull CallEvent call) {
            return new File(new File(AndroidUtil.getApplicationContext().getFilesDir(), "recordings"), call.getEventId() + ".wav");
        }

        public static boolean offersIncomingVideo(@NonNull CallEvent call) {
            return data(call).offersVideo;
        }

        /**
         * @return The digits sent in the call so far.
         */
        @NonNull
        public static String getDtmf(@NonNull CallEvent call) {
            return data(call).dtmf.toString();
        }

        /**
         * Sends a DTMF digit in the established call.
         */
        public static void sendDtmf(@NonNull CallEvent call, char digit) {
            if (data(call).state == Call.State.Established)
                data(call).dtmf.append(digit);
        }

        /**
         * @return The loudness of the remote side, from 0 to 1: 0 unless the call is established.
         */
        public static float getIncomingAudioEnergy(@NonNull CallEvent call) {
            final Data data = data(call);
            return data.state == Call.State.Established && data.hold.remote != Call.HoldState.Held
                   && data.hold.local != Call.HoldState.Held ? 0.5f : 0f;
        }

        @NonNull
        public static Call.Statistics getStatistics(@NonNull CallEvent call) {
            final Call.Statistics statistics = new Call.Statistics();
            final Timestamp established = call.getTimeEstablished();
            if (established != null && data(call).state == Call.State.Established)
                statistics.avgRoundTripTimeInMilliseconds = 0;
            return statistics;
        }

        /**
         * Places a call from the account (null: the default one) to the address.
         *
         * @return The call, Trying until the remote side answers
         */
        @Nullable
        public static CallEvent dial(@Nullable String accountId, @NonNull String uri, boolean video) {
            // A pending blind transfer or forward sends its call to the number instead.
            for (Data data : sCalls.values()) {
                if (!data.closed && (data.transferring || data.forwarding) && !data.state.isTerminal()) {
                    SipLog.add("REFER " + data.event.getRemoteUser().getTransportUri() + " to " + uri);
                    final boolean forwarded = data.forwarding;
                    data.transferring = data.forwarding = false;
                    if (forwarded)
                        setState(data.event, Call.State.IncomingForwarded);
                    else
                        end(data.event, Call.State.Terminated);
                    return null;
                }
            }
            final int max = preferences == null ? 0 : preferences.maxNumberOfConcurrentCalls.get();
            if (max > 0 && getNonTerminalCount() >= max) {
                if (sCallHandler != null)
                    sCallHandler.showMaxCallAlert(max);
                return null;
            }
            return add(accountId, uri, null, Event.DIRECTION_OUTGOING, Call.State.Trying, video, 1);
        }

        /**
         * Reaches the party the way the dial action says; a message is the application's part.
         *
         * @return The call placed, or null when none was placed through the library
         */
        @Nullable
        public static CallEvent perform(@NonNull StreamParty party, @NonNull DialAction action, @Nullable String accountId) {
            final String uri = party.currentTransportUri != null ? party.currentTransportUri : party.genericUri;
            final String account = accountId != null ? accountId : Registration.getDefaultAccountId();
            final String number = StreamParty.toGenericUri(uri);
            switch (action) {
                case AutoCall:
                case VoiceCall:
                    return dial(account, uri, false);
                case VideoCall:
                    return dial(account, uri, true);
                case GsmCall:
                    sCallHandler.dialGsm(number, account);
                    return null;
                case CallThrough: {
                    // The call goes out over GSM to the account's access number, or the number.
                    final Xml xml = Registration.getAccount(account);
                    final String access = xml == null ? null : xml.getChildValue("cth_number");
                    final CallEvent call = new CallEvent(Events.nextId(), Events.getStream(StreamQuery.legacyCallHistoryStreamKey()),
                            Timestamp.now(), Event.DIRECTION_OUTGOING, account, null, 0, party.toRemoteUser());
                    Events.add(call);
                    final boolean handed = sObserver.onCallThroughResult(call, new cz.dorvezo.ali.PeerAddress(access != null ? access : number));
                    sCallHandler.alertCallThroughComplete(account, handed, number);
                    return null;
                }
                case WebCallback:
                    sCallHandler.showWebCallbackAlert();
                    return null;
                case ShowOptions:
                    sCallHandler.presentDialActionSheet(new CallActionSheetConfig(party, account,
                            DialAction.VoiceCall, DialAction.VideoCall, DialAction.GsmCall, DialAction.Text));
                    return null;
                default:
                    return null;
            }
        }

        /**
         * Network side: a call comes in to the account (null: the default one).
         */
        @NonNull
        public static CallEvent incoming(@Nullable String accountId, @NonNull String uri,
                                         @Nullable String displayName, boolean video) {
            return add(accountId, uri, displayName, Event.DIRECTION_INCOMING, Call.State.IncomingRinging, video, 1);
        }

        /**
         * A call of the phone network that the system hands to the library.
         */
        @NonNull
        public static CallEvent telecom(@NonNull String number, boolean incoming) {
            return add(null, number, null, incoming ? Event.DIRECTION_INCOMING : Event.DIRECTION_OUTGOING,
                       incoming ? Call.State.IncomingRinging : Call.State.Trying, false, 0);
        }

        @NonNull
        private static CallEvent add(@Nullable String accountId, @NonNull String uri, @Nullable String displayName,
                                     int direction, @NonNull Call.State state, boolean video, int type) {
            final String account = accountId != null ? accountId : Registration.getDefaultAccountId();
            final Xml xml = Registration.getAccount(account);
            final StreamParty party = new StreamParty(uri);
            party.displayName = displayName;
            party.match(account);
            final CallEvent call = new CallEvent(Events.nextId(), Events.getStream(StreamQuery.legacyCallHistoryStreamKey()),
                    Timestamp.now(), direction, account, xml == null ? null : xml.getChildValue("title"),
                    type, party.toRemoteUser());
            sCalls.put(call.getEventId(), new Data(call, state, video));
            SipLog.add((direction == Event.DIRECTION_OUTGOING ? "INVITE sent to " : "INVITE received from ") + uri);
            final String conference = Conferences.generate("call");
            Conferences.sConferences.put(conference, new ArrayList<>());
            Conferences.move(call, conference);
            if (Conferences.sActive == null || direction == Event.DIRECTION_OUTGOING)
                Conferences.sActive = conference;
            Events.add(call);
            if (state == Call.State.IncomingRinging) {
                final Object ringtone = sObserver.getRingtone(call);
                if (ringtone instanceof android.media.Ringtone) {
                    sCalls.get(call.getEventId()).ringtone = (android.media.Ringtone) ringtone;
                    ((android.media.Ringtone) ringtone).play();
                }
            }
            sObserver.onNewCall(call);
            sObserver.onCallStateChanged(call, state);
            repositoryChanged();
            return call;
        }

        /**
         * Answers the ringing call.
         */
        public static void answer(@NonNull CallEvent call) {
            if (data(call).state == Call.State.IncomingRinging) {
                call.setResult(CallEvent.RESULT_ANSWERED);
                establish(call);
            }
        }

        /**
         * Silences the ringing call; it rings on until answered or given up.
         */
        public static void ignore(@NonNull CallEvent call) {
            silence(data(call));
        }

        /**
         * @return The ringtone playing for the call, or null.
         */
        @Nullable
        public static android.media.Ringtone getRingtone(@NonNull CallEvent call) {
            return data(call).ringtone;
        }

        private static void silence(@NonNull Data data) {
            if (data.ringtone != null) {
                data.ringtone.stop();
                data.ringtone = null;
            }
        }

        /**
         * Declines the ringing call.
         */
        public static void reject(@NonNull CallEvent call) {
            if (data(call).state == Call.State.IncomingRinging) {
                call.setResult(CallEvent.RESULT_REJECTED);
                setState(call, Call.State.IncomingRejected);
            }
        }

        /**
         * Ends the call: a ringing incoming call is declined, any other one terminated.
         */
        public static void hangup(@NonNull CallEvent call) {
            final Data data = data(call);
            if (data.state == Call.State.IncomingRinging)
                reject(call);
            else if (!data.state.isTerminal())
                end(call, Call.State.Terminated);
        }

        /**
         * Connects the remote sides of the two calls with each other; both calls end here.
         */
        public static void transfer(@NonNull CallEvent call, @NonNull CallEvent target) {
            SipLog.add("REFER " + call.getRemoteUser().getTransportUri() + " to " + target.getRemoteUser().getTransportUri());
            end(call, Call.State.Terminated);
            end(target, Call.State.Terminated);
        }

        /**
         * Network side: the remote side answers our call.
         */
        public static void remoteAnswered(@NonNull CallEvent call) {
            if (data(call).state == Call.State.Trying) {
                call.setResult(CallEvent.RESULT_ANSWERED);
                establish(call);
            }
        }

        /**
         * Network side: the remote side hangs up, or gives up ringing (then the call is missed).
         */
        public static void remoteHungUp(@NonNull CallEvent call) {
            final Data data = data(call);
            if (data.state == Call.State.IncomingRinging) {
                call.setResult(CallEvent.RESULT_MISSED);
                setState(call, Call.State.IncomingMissed);
            } else if (!data.state.isTerminal()) {
                end(call, Call.State.Terminated);
            }
        }

        /**
         * Network side: the remote side is busy.
         */
        public static void remoteBusy(@NonNull CallEvent call) {
            if (data(call).state == Call.State.Trying)
                setState(call, Call.State.Busy);
        }

        private static void establish(@NonNull CallEvent call) {
            call.setTimeEstablished(Timestamp.now());
            setState(call, Call.State.Established);
        }

        private static void end(@NonNull CallEvent call, @NonNull Call.State state) {
            final Timestamp established = call.getTimeEstablished();
            if (established != null)
                call.setDuration((Timestamp.now().value - established.value) / 1000);
            data(call).recording = false;
            setState(call, state);
        }

        private static void setState(@NonNull CallEvent call, @NonNull Call.State state) {
            if (state != Call.State.IncomingRinging)
                silence(data(call));
            SipLog.add("Call " + call.getEventId() + " " + call.getRemoteUser().getTransportUri() + ": " + state);
            data(call).state = state;
            sObserver.onCallStateChanged(call, state);
        }

        /**
         * Removes the ended call; an empty conference goes with it. The caller resyncs itself:
         * no repository change is reported.
         */
        public static void close(@NonNull CallEvent call) {
            final Data data = sCalls.get(call.getEventId());
            if (data == null || data.closed)
                return;
            data.closed = true;
            final String conference = Conferences.get(call);
            Conferences.sConferences.get(conference).remove(call);
            if (Conferences.sConferences.get(conference).isEmpty()) {
                Conferences.sConferences.remove(conference);
                if (conference.equals(Conferences.sActive))
                    Conferences.sActive = Conferences.sConferences.isEmpty() ? null
                            : Conferences.sConferences.keySet().iterator().next();
            }
        }

        /** Calls that are mixed together; every call is in exactly one. */
        public static class Conferences {

            private static final Map<String, List<CallEvent>> sConferences = new LinkedHashMap<>();
            @Nullable
            private static String sActive;
            private static int sNextId = 1;

            @NonNull
            public static String[] list() {
                return sConferences.keySet().toArray(new String[0]);
            }

            /**
             * @return The conferences with a call in the stream.
             */
            @NonNull
            public static String[] list(@NonNull String streamKey) {
                final List<String> found = new ArrayList<>();
                for (Map.Entry<String, List<CallEvent>> conference : sConferences.entrySet()) {
                    for (CallEvent call : conference.getValue()) {
                        if (streamKey.equals(call.getStreamKey())) {
                            found.add(conference.getKey());
                            break;
                        }
                    }
                }
                return found.toArray(new String[0]);
            }

            @NonNull
            public static CallEvent[] getCalls(@NonNull String conference) {
                final List<CallEvent> calls = sConferences.get(conference);
                return calls == null ? new CallEvent[0] : calls.toArray(new CallEvent[0]);
            }

            @NonNull
            public static CallEvent[] getCalls(@NonNull CallEvent call) {
                return getCalls(get(call));
            }

            /**
             * @return The conference of the call.
             */
            @Nullable
            public static String get(@NonNull CallEvent call) {
                for (Map.Entry<String, List<CallEvent>> conference : sConferences.entrySet()) {
                    if (conference.getValue().contains(call))
                        return conference.getKey();
                }
                return null;
            }

            public static int getSize(@NonNull String conference) {
                return getCalls(conference).length;
            }

            public static int getSize(@NonNull CallEvent call) {
                return getCalls(call).length;
            }

            /**
             * @return The conference we talk in, or null when every conference is held.
             */
            @Nullable
            public static String getActive() {
                return sActive;
            }

            public static void setActive(@Nullable String conference) {
                sActive = conference;
                repositoryChanged();
            }

            public static int count() {
                return sConferences.size();
            }

            /**
             * @return A new conference id; the conference exists once a call is moved in.
             */
            @NonNull
            public static String generate(@NonNull String prefix) {
                return prefix + sNextId++;
            }

            /**
             * Moves the call into the conference; the one it leaves goes when it is empty.
             */
            public static void move(@NonNull CallEvent call, @NonNull String conference) {
                final String from = get(call);
                if (from != null) {
                    sConferences.get(from).remove(call);
                    if (sConferences.get(from).isEmpty()) {
                        sConferences.remove(from);
                        if (from.equals(sActive))
                            sActive = conference;
                    }
                }
                List<CallEvent> calls = sConferences.get(conference);
                if (calls == null)
                    sConferences.put(conference, calls = new ArrayList<>());
                calls.add(call);
                repositoryChanged();
            }

            /**
             * Moves the call out into a conference of its own.
             *
             * @param activate true to make the new conference the active one
             */
            public static void split(@NonNull CallEvent call, boolean activate) {
                final String conference = generate("split");
                move(call, conference);
                if (activate)
                    sActive = conference;
            }

            /**
             * Starts a blind transfer of the call: the next number dialled receives it.
             */
            public static void beginTransfer(@NonNull CallEvent call) {
                data(call).transferring = true;
            }

            public static boolean isTransferring(@NonNull CallEvent call) {
                return data(call).transferring;
            }

            public static void cancelTransfer(@NonNull CallEvent call) {
                data(call).transferring = false;
            }

            /**
             * Starts forwarding the ringing call: the next number dialled receives it.
             */
            public static void beginForward(@NonNull CallEvent call) {
                data(call).forwarding = true;
            }

            public static boolean isForwarding(@NonNull CallEvent call) {
                return data(call).forwarding;
            }

            public static void cancelForward(@NonNull CallEvent call) {
                data(call).forwarding = false;
            }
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

        /**
         * @return The id of the account at the position.
         */
        @NonNull
        public static String getAccountId(int index) {
            return new ArrayList<>(sAccounts.keySet()).get(index);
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
            final Xml account = sAccounts.get(accountId);
            SipLog.add((state == RegistrationState.Registering ? "REGISTER sip:" : "Registration " + state + " sip:")
                       + account.getChildValue("username") + "@" + account.getChildValue("host"));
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
            @Nullable
            private static String sToken;

            /**
             * Registers the device's push token with the provider.
             */
            public static void register(@NonNull String token) {
                sToken = token;
            }

            /**
             * @return The push token the provider sends pushes to, or null.
             */
            @Nullable
            public static String getToken() {
                return sToken;
            }

            /**
             * Handles a push: the library registers again, so that the call or message the push
             * announces reaches it.
             */
            public static void handle(@NonNull Xml pushMessage) {
                if (preferences == null)
                    throw new IllegalStateException("No context to handle the push");
                if (pushMessage.getChildren().length == 0)
                    throw new IllegalArgumentException("The push carries nothing");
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

        /**
         * @return Every contact, in the order they were added.
         */
        @NonNull
        public static List<Json.Dict> list() {
            final List<Json.Dict> contacts = new ArrayList<>();
            for (JSONObject contact : sContacts.values())
                contacts.add(new Json.Dict(contact));
            return contacts;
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

    /** Text messages. */
    public static class Messages {

        /**
         * Sends the text to the stream's parties from the account (null: the default one).
         */
        @NonNull
        public static MessageEvent send(@Nullable String accountId, @NonNull EventStream stream, @NonNull String text) {
            final RemoteUser[] users = new RemoteUser[stream.getStreamPartyCount()];
            for (int i = 0; i < users.length; i++)
                users[i] = stream.getStreamParty(i).toRemoteUser();
            final MessageEvent message = new MessageEvent(Events.nextId(), stream, Timestamp.now(),
                    Event.DIRECTION_OUTGOING, accountId != null ? accountId : Registration.getDefaultAccountId(), text, users);
            Events.add(message);
            return message;
        }

        /**
         * Network side: a message arrives from the address to the account (null: the default one).
         */
        @NonNull
        public static MessageEvent incoming(@Nullable String accountId, @NonNull String uri, @NonNull String text) {
            final String account = accountId != null ? accountId : Registration.getDefaultAccountId();
            final StreamParty party = new StreamParty(uri);
            party.match(account);
            final EventStream stream = Events.getSingle(party, true);
            final MessageEvent message = new MessageEvent(Events.nextId(), stream, Timestamp.now(),
                    Event.DIRECTION_INCOMING, account, text, party.toRemoteUser());
            Events.add(message);
            sObserver.onNewMessage(message);
            return message;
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
            AndroidUtil.handler.post(() -> sObserver.onEventsChanged(events, streams));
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
