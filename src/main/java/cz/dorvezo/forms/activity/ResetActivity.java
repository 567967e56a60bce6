package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

/**
 * Resets the application: its data is cleared and it terminates.
 */
public class ResetActivity extends cz.dorvezo.app.Activity {

    /**
     * Asks the library to clear the application's data and terminates the application; the data
     * is cleared once it has terminated.
     */
    public static void reset() {
        CloudphoneApplication.requestReset();
        Application.terminator.execute();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reset();
    }
}
