package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * The screen the application opens with, as assets/initialScreen.xml describes it.
 */
public class InitialScreen {

    @NonNull
    private final Xml mXml;

    public InitialScreen(@NonNull Xml xml) {
        // The element is kept as given; nothing is read from it here.
        mXml = xml;
    }
}
