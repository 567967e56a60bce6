/*
 * Collects items through addMenu and builds the popup view only when show is called. Each show
 * inflates the layout afresh, adds one padded TextView row per item in insertion order, and opens
 * a focusable popup below the anchor. A row click dismisses the window and then passes the item's
 * id to whichever listener is set at click time. Items stay between shows until clearMenu.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of items, each an icon and a label, anchored to a view.
 */
public class MenuPopup {

    /** Told the id of the item picked. */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int id);
    }

    /**
     * One entry, fixed at creation; ids are not checked, so two items can report the same id.
     */
    private static class Item {
        final int id;
        final String label;
        final Drawable icon;

        Item(int id, String label, Drawable icon) {
            this.id = id;
            this.label = label;
            this.icon = icon;
        }
    }

    @NonNull
    private final Context mContext;
    @LayoutRes
    private final int mLayout;
    private final List<Item> mItems = new ArrayList<>();
    private OnMenuItemClickListener mListener;
    /**
     * Replaced on each show; row click handlers read it when clicked, not when built.
     */
    private PopupWindow mWindow;

    /**
     * @param layout The popup's layout; the items are added to its root.
     */
    public MenuPopup(@NonNull Context context, @LayoutRes int layout) {
        mContext = context;
        mLayout = layout;
    }

    public void addMenu(int id, String label, Drawable icon) {
        mItems.add(new Item(id, label, icon));
    }

    public void clearMenu() {
        mItems.clear();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the items under the anchor.
     */
    public void show(@NonNull View anchor) {
        // No parent is passed, so the root's own layout params are ignored; the root must be a
        // ViewGroup or this cast throws.
        final ViewGroup root = (ViewGroup) LayoutInflater.from(mContext).inflate(mLayout, null);
        for (Item item : mItems) {
            final TextView row = new TextView(mContext);
            row.setText(item.label);
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            // These paddings are raw pixels, not dp.
            row.setCompoundDrawablePadding(16);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(view -> {
                mWindow.dismiss();
                if (mListener != null)
                    mListener.onMenuItemClick(item.id);
            });
            // MATCH_PARENT width works as intended when the root is a LinearLayout.
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The true flag makes the popup focusable, so Back dismisses it.
        mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.showAsDropDown(anchor);
    }
}
