package cz.dorvezo.softphone.history;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;

/**
 * Calls of the history with one caller on one day, newest first.
 */
public class HistoryGroup extends ArrayList<CallEvent> {
}
