package cz.dorvezo.libsoftphone.data;

/**
 * What the dial action sheet offers for one call.
 */
public class CallActionSheetConfig {
}
