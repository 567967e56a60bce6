package cz.dorvezo.softphone.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * The history list: groups expand and collapse with a fade, and reaching the end asks for the
 * next page.
 */
public class HistoryListView extends ExpandableListView {

    /** Asked for the next page of the history. */
    public interface LoadStreamsListener {
        void loadStreams();
    }

    private LoadStreamsListener mLoadStreamsListener;
    /**
     * Set while a page is asked for, since onScroll keeps firing at the end of the list.
     */
    private boolean mLoading;

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // total > 0 keeps an empty list from asking. first + visible >= total means the
                // last row is on screen; for example, first 15, visible 5 and total 20 asks.
                if (!mLoading && total > 0 && first + visible >= total && mLoadStreamsListener != null) {
                    mLoading = true;
                    mLoadStreamsListener.loadStreams();
                }
            }
        });
    }

    public void setLoadStreamsListener(LoadStreamsListener listener) {
        mLoadStreamsListener = listener;
    }

    /**
     * The page asked for is in; reaching the end asks for the next one.
     */
    public void finishLoading() {
        // Until this is called, no further page is asked for.
        mLoading = false;
    }

    public void expandGroupWithAnimation(int group) {
        expandGroup(group);
        fade();
    }

    public void collapseGroupWithAnimation(int group) {
        collapseGroup(group);
        fade();
    }

    private void fade() {
        // Fades the whole list from 60% to full opacity over 200 ms.
        final AlphaAnimation animation = new AlphaAnimation(0.6f, 1f);
        animation.setDuration(200);
        startAnimation(animation);
    }
}
