/*
 * Builds the quick-dial tab as a vertical DragItemList placed inside the layout's scroll view. The
 * list is rebuilt from QuickDialUtil on every resume and after every swap. A tile's tag holds its
 * entry, or null for the trailing add tile. The tag decides what a tap does and tells the drop
 * handler which entry was dragged. Dragging runs through the fragment's DragLayer: a long press
 * starts it, and a drop on another entry tile swaps the two entries in the store.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.quickdial.dragdrop.DragItem;
import cz.dorvezo.softphone.quickdial.dragdrop.DragItemList;
import cz.dorvezo.softphone.quickdial.dragdrop.DragLayer;
import cz.dorvezo.softphone.util.Utils;

import java.util.List;

/**
 * The quick-dial tab: a tile for each entry; a tap dials it, a long press drags it onto
 * another tile to swap their places, and the last tile adds an entry.
 */
public class QuickDialFragment extends HomeFragment {

    private DragLayer mDragLayer;
    private DragItemList mTiles;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_quick_dial, container, false);
        mDragLayer = view.findViewById(R.id.drag_layer);
        // The tile list is created in code and added to the scroll view from the layout.
        mTiles = new DragItemList(getContext());
        mTiles.setOrientation(DragItemList.VERTICAL);
        ((ViewGroup) view.findViewById(R.id.quick_dial_scroll)).addView(mTiles);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume shows entries saved in EditQuickDialActivity once the user returns.
        refresh();
    }

    @NonNull
    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    private void refresh() {
        // All tiles are removed first so that a rebuild does not append a second copy of the list.
        mTiles.removeAllViews();
        for (QuickDialUtil.QuickDialItem item : QuickDialUtil.getItems())
            mTiles.addView(tile(item.getName(), item));
        mTiles.addView(tile(getString(R.string.lbl_add_quick_dial), null));
    }

    @NonNull
    private DragItem tile(@NonNull String label, @Nullable QuickDialUtil.QuickDialItem item) {
        final DragItem tile = (DragItem) LayoutInflater.from(getContext()).inflate(R.layout.quick_dial_tile, mTiles, false);
        ((TextView) tile.findViewById(R.id.quick_dial_label)).setText(label);
        // DragLayer copies this tag into the drag's dragInfo, and the drop listener reads it back
        // from the source view to learn the dragged entry.
        tile.setTag(item);
        tile.setOnClickListener(view -> {
            if (item == null)
                startActivity(new Intent(getContext(), EditQuickDialActivity.class));
            else if (item.getCallee() != null)
                Utils.performCallAction(item.getCallee().get(), DialActionSet.dialActionSetForSingleTap(), "QuickDial", null);
        });
        // The add tile gets neither listener, so it cannot start a drag and has no swap to run on
        // a drop.
        if (item != null) {
            tile.setOnLongClickListener(view -> {
                // The tile is passed both as the view to drag and as the drag source.
                mDragLayer.startDrag(tile, tile);
                return true;
            });
            tile.setOnDropItemListener((source, target) -> {
                // For example, dropping C's tile onto A's tile in [A, B, C] swaps them, giving [C,
                // B, A].
                QuickDialUtil.swap(item, (QuickDialUtil.QuickDialItem) ((View) source).getTag());
                refresh();
            });
        }
        return tile;
    }
}
