/*
 * Plain holder with one public, mutable boolean per call-screen control or state, such as hold,
 * mute or keypad. It has no logic, and every flag starts false until a caller sets it.
 */
package cz.dorvezo.data.call;

@SuppressWarnings("WeakerAccess")
public class CallStates {
    public boolean main;
    public boolean hold;
    public boolean answer;
    public boolean reject;
    public boolean hangup;
    public boolean conference;
    public boolean record;
    public boolean video;
    public boolean transfer;
    public boolean forward;
    public boolean speaker;
    public boolean mute;
    public boolean keypad;
    public boolean switchButton;
    public boolean volume;
    public boolean answer_video;
    public boolean retry;
    public boolean ignore;
    public boolean close;
    public boolean keypadButton;
}
