package cz.dorvezo.softphone.widget;

/**
 * The top bar of a screen.
 */
public class TopBar {

    /** Told when the bar's back button is pressed. */
    public interface OnBackClickListener {
        /**
         * Implemented by the screen that reacts to the bar's back button.
         */
        void onBackClicked();
    }
}
