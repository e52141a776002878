/*
 * Loads per-row details for the rows currently on screen on a worker thread, but only while the
 * list is at rest. Scroll and draw callbacks run on the UI thread. A scroll start asks the running
 * pass to stop and waits for it. A return to idle snapshots the visible rows' tags and signals the
 * worker. The worker loads each row and hands rows to the UI thread one at a time through a
 * Handler, waiting until each is shown before posting the next. Both sides coordinate only through
 * the volatile flags, polling every 50 ms.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.dalvato.app.AppConfig;

/**
 * Coordinates one worker thread with the UI thread through plain boolean flags polled every 50 ms;
 * the flags are volatile and no locks are taken.
 */
public class ScrollListManager implements AbsListView.OnScrollListener, MyListView.Listener, Runnable {
    private final Context mContext;
    private final BaseAdapter mAdapter;
    private final AbsListView mListView;

    /**
     * Bound to the looper of the thread that constructs the manager, so posted updateResultsInUi
     * calls run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Written by endScroll before mStart is raised and read by the worker; stop() sets it to null,
     * so a later pass only reports itself stopped.
     */
    private ItemCache[] mItems;
    /**
     * One-slot hand-off: the worker fills it with the item to show, and the UI thread shows that
     * item and empties it.
     */
    private ItemCache mItemCache;
    private volatile boolean mStart;
    private volatile boolean mStop;
    private volatile boolean mBusy;
    private volatile boolean mScrolling;
    private volatile boolean mStopDetails;
    private volatile boolean mStartDetails;
    /**
     * Token for that hand-off: true means the UI thread has finished with the last posted item, so
     * the worker may post another.
     */
    private volatile boolean mComputed;
    /**
     * Set by the worker when a pass ends or is abandoned; startScroll and stop spin on it.
     */
    private volatile boolean mDetailsStopped;
    /**
     * A thread that no longer matches this field leaves run().
     */
    private volatile Thread mWorker;

    public ScrollListManager(Context a_Context,
                             AbsListView a_ListView, BaseAdapter a_Adapter,
                             boolean installOnKeyListener) {
        mContext = a_Context;
        mAdapter = a_Adapter;
        mListView = a_ListView;
        mWorker = new Thread(this);
        mWorker.start();
        if (installOnKeyListener) {
            installOnKeyListener();
        }

    }

    public ScrollListManager(Context a_Context,
                             AbsListView a_ListView, BaseAdapter a_Adapter) {
        this(a_Context, a_ListView, a_Adapter, true);
    }

    public void start(boolean a_ForceLoading) {
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - start");
        }
        if (a_ForceLoading) {
            mAdapter.setLoading(true);
        }

        mBusy = true;
    }

    public void stop() {
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - stop");
        }

        // Makes run() leave its loops; the next endScroll sees it and starts a new worker.
        mStop = true;
        // On arrete les threads
        if (mStartDetails) {
            mStopDetails = true;
            // Blocks the calling thread, normally the UI thread, until the worker sets
            // mDetailsStopped, at the end of loadDetails or when it stops.
            while (!mDetailsStopped) {
                yield();
            }
            mStartDetails = false;
        }

        mItems = null;
    }

    private void endScroll(AbsListView a_View) {
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - endScroll");
        }

        mBusy = false;
        mScrolling = false;
        int count = a_View.getChildCount();

        // Each child's tag must be an ItemCache or null, since any other type throws
        // ClassCastException here; only on-screen children are collected, so 7 visible rows give
        // an array of 7.
        ItemCache[] items = new ItemCache[count];
        for (int i = 0; i < count; i++) {
            View v = a_View.getChildAt(i);

            ItemCache tag = (ItemCache) v.getTag();
            items[i] = tag;

        }

        // On affiche les details
        if (!mStartDetails) {
            // Seeds the hand-off token for a fresh pass; if a pass is still marked running, the
            // token keeps whatever state the worker left.
            mComputed = true;
        }
        mDetailsStopped = false;
        mStopDetails = false;
        mStartDetails = true;
        // A stopped worker leaves run(), so a fresh thread is needed to pick up this batch.
        if (mStop) {
            mWorker = new Thread(this);
            mStop = false;
            mWorker.start();
        }
        // mItems is written before the volatile mStart, so a worker that sees mStart also sees
        // this array.
        mItems = items;
        mStart = true;

        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - endScroll - start");
        }
    }

    private void startScroll() {
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - startScroll");
        }
        mScrolling = true;
        mBusy = true;

        // On arrete les threads
        if (!mStop && mStartDetails) {
            mStopDetails = true;
	        
	        // Blocks the UI thread in 50 ms steps until the worker acknowledges the stop request.
	        while (!mDetailsStopped) {
	            yield();
	        }
	        mStartDetails = false;
        }
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - end startScroll");
        }

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView a_View, int a_ScrollState) {
        switch (a_ScrollState) {
            // Only the idle state starts a pass; both touch scrolling and fling stop one.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                endScroll(a_View);
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                startScroll();
                break;
        }
    }

    private void updateResultsInUi() {

        // If a stop was requested after the post, the pending item is dropped unshown, but the
        // token is still returned below.
        if (!mStopDetails && mItemCache != null) {
            mItemCache.showDetails(mContext);
        }

        mItemCache = null;
        mComputed = true;
    }

    public void run() {
        // A replaced worker exits as soon as mWorker points to the new thread, even if mStop is
        // false again.
        while (!mStop && mWorker == Thread.currentThread()) {
            while (!mStart && !mStop && mWorker == Thread.currentThread()) {
                yield();
            }

            // mStart is cleared before loading, so an endScroll during this pass queues one more
            // pass over the newest mItems.
            if (mStart && mWorker == Thread.currentThread()) {
                if (AppConfig.VERBOSE) {
                    Log.v("VODAFONEBACKUP", "ScrollListManager - run");
                }


                // On charge les details sur les elements
                mStart = false;

                // Chargement des détails
                if (!mStop) {
                    loadDetails(mItems);
                }
            }

        }
        // A worker stopped before it loaded the published batch releases stop() here.
        if (mWorker == Thread.currentThread()) {
            mDetailsStopped = true;
        }
    }

    public void onFinishDrawing() {
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", "ScrollListManager - onFinishDrawing, busy = " + mBusy);
        }

        // Example: after start(true), a draw while the adapter still reports loading does nothing,
        // and the first draw after it stops loading begins a pass.
        if (!mScrolling && !mAdapter.isLoading() && mBusy) {
            endScroll(mListView);
        }
    }

    private void loadDetails(ItemCache[] a_Items) {
        if (a_Items != null) {
            for (int i = 0; i < a_Items.length; i++) {
                // Rows whose details are already loaded are skipped, so a repeated pass over the
                // same screen posts nothing for them.
                if (a_Items[i] != null && !a_Items[i].detailsLoaded()) {
                    // Loading happens before waiting for the token, so it overlaps with the UI
                    // showing the previous row: with rows A, B, C, B loads while A is being shown.
                    a_Items[i].loadDetails(mContext);

                    // On attend que l'interface ai affiché les détails
                    while (!mStopDetails && !mComputed) {
                        yield();
                    }

                    // On arrete
                    if (mStopDetails) {
                        break;
                    }

                    // On demande à l'interface d'afficher les détails
                    mComputed = false;
                    // The token is taken before the slot is filled, and the worker cannot refill
                    // the slot until updateResultsInUi returns the token.
                    mItemCache = a_Items[i];
                    mHandler.post(mUpdateResults);
                }
            }

            // On attend que l'interface ai affiché les détails
            while (!mStopDetails && !mComputed) {
                yield();
            }

            // The final wait lets the last posted row be shown, unless a stop was requested,
            // before the pass reports itself finished.
            mItemCache = null;
            mDetailsStopped = true;
        } else {
            // A null batch ends at once but still acknowledges, which releases anyone spinning on
            // mDetailsStopped.
            mItemCache = null;
            mDetailsStopped = true;
        }
    }

    public void forceRedraw() {
        endScroll(mListView);
    }

    public View.OnKeyListener installOnKeyListener() {
        // On créer un listener d'evenement
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On vérifie si c'est le down
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // On vérifie si c'est une touche pour le scroll
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                        // D-pad moves can change the visible rows without a scroll-state change,
                        // so each up or down key press starts a pass.
                        forceRedraw();
                    }
                }

                // Returning false leaves the key to the list's own handling.
                return false;
            }

        };

        // On le charge
        mListView.setOnKeyListener(onKeyListener);

        return onKeyListener;
    }

    private static void yield() {
        // On change de process
        try {
            // The 50 ms sleep sets the polling rate of every wait here; an interrupt only shortens
            // one sleep because the loops recheck their flags.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Nothing
        }
    }

    public interface BaseAdapter {

        /**
         * While this is true, onFinishDrawing starts no pass.
         */
        boolean isLoading();

        void setLoading(boolean a_Loading);
    }

    public interface ItemCache {
        /**
         * Runs on the handler's thread through updateResultsInUi.
         */
        void showDetails(Context a_Context);

        /**
         * Runs on the worker thread; the result is ignored.
         */
        boolean loadDetails(Context a_Context);

        boolean detailsLoaded();
    }
}
