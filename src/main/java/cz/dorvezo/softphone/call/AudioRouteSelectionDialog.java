/*
 * Lists the call audio routes available when the view is built in an untitled dialog; tapping a
 * row makes that route the call's audio route and closes the dialog.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;

public class AudioRouteSelectionDialog extends DialogFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // The routes are read once here, so the list does not change while the dialog is open;
        // ArrayAdapter labels each row with the route's toString().
        final AudioRoute[] audioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        ArrayAdapter<AudioRoute> audioRoutesAdapter = new ArrayAdapter<AudioRoute>(getActivity(), android.R.layout.simple_list_item_1, audioRoutes);

        ListView listView = new ListView(getActivity());
        listView.setAdapter(audioRoutesAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position is an index into the same array the adapter shows, so the tapped row
            // always maps to its route.
            Instance.Audio.setCallAudioRoute(audioRoutes[position]);
            dismiss();
        });
        return listView;
    }
}
