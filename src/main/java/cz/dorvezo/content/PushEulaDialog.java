/*
 * Records the user's answer to the EULA dialog in GuiContext. Agreeing sets incoming calls to push
 * and marks the EULA agreed; disagreeing falls back to keepAwake. Both answers mark the EULA as
 * shown.
 */
package cz.dorvezo.content;

public class PushEulaDialog extends EulaDialogBase {

    @Override
    public void onAgreed() {
        GuiContext.instance().incomingCallsMode.set("push");

        GuiContext.instance().eulaAgreed.set(true);

        GuiContext.instance().eulaShown.set(true);
    }

    @Override
    public void onDisagreed() {
        GuiContext.instance().incomingCallsMode.set("keepAwake");

        GuiContext.instance().eulaAgreed.set(false);

        GuiContext.instance().eulaShown.set(true);
    }
}
