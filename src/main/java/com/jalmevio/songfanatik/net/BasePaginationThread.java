package com.jalmevio.songfanatik.net;

import com.jalmevio.songfanatik.etc.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Loads a list page by page: after each page the thread waits until next() asks for another,
 * and it ends after the last page or on cancel. The listener hears of every page on the UI
 * thread, and hears nothing once the thread is cancelled.
 */
public abstract class BasePaginationThread<T> extends NetworkThread {

    public static interface Listener<T> {
        void onPageRequest(boolean first);

        /**
         * Either result holds the page's items or exception tells why the page failed.
         */
        void onPageResponse(boolean first, List<T> result, Exception exception);
    }

    /**
     * The number of the page being loaded, 1 for the first.
     */
    protected final AtomicInteger pageNo = new AtomicInteger();
    /**
     * Requests made for the page being loaded.
     */
    protected int stepCount;

    private volatile Listener<T> listener;
    private volatile Map<String, Object> params;
    private boolean waiting;

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * Sets the params of the next request and starts over from the first page.
     */
    public void initRequestParams(Map<String, Object> params) {
        this.params = params;
        pageNo.set(0);
    }

    public boolean hasStarted() {
        return getState() != State.NEW;
    }

    /**
     * Asks for the next page; ignored unless the thread is waiting between pages.
     */
    public synchronized void next() {
        if (waiting) {
            waiting = false;
            notifyAll();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            boolean last;
            do {
                pageNo.incrementAndGet();
                stepCount = 0;
                notifyPageRequest();

                List<T> holder = new ArrayList<T>();
                last = requestPage(holder, params);
                appendPage(holder);
                notifyPageResponse(holder);

                if (!last) {
                    pause();
                }
            } while (!last && !isCancelled());

        } catch (IOException e) {
            notifyException(e);
        } catch (JSONException e) {
            notifyException(e);
        }
    }

    /**
     * Fills holder with one page's items and tells whether it was the last page.
     */
    protected abstract boolean requestPage(List<T> holder, Map<String, Object> params) throws IOException,
            JSONException;

    /**
     * Completes or filters a loaded page before the listener gets it.
     */
    protected void appendPage(List<T> page) throws IOException, JSONException {
    }

    /**
     * Waits until next() or cancel() once a page has been handed on.
     */
    protected synchronized void pause() {
        while (waiting && !isCancelled()) {
            try {
                wait();
            } catch (InterruptedException e) {
                cancel();
            }
        }
        waiting = false;
    }

    protected void notifyPageRequest() {
        final boolean first = pageNo.get() == 1;
        Utils.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener<T> current = listener;
                if (!isCancelled() && current != null) {
                    current.onPageRequest(first);
                }
            }
        });
    }

    /**
     * Hands a page on; from here next() asks for the page after it.
     */
    protected void notifyPageResponse(List<T> page) {
        synchronized (this) {
            waiting = true;
        }
        deliver(page, null);
    }

    protected void notifyException(Exception exception) {
        deliver(null, exception);
    }

    private void deliver(final List<T> page, final Exception exception) {
        final boolean first = pageNo.get() == 1;
        Utils.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener<T> current = listener;
                if (!isCancelled() && current != null) {
                    current.onPageResponse(first, page, exception);
                }
            }
        });
    }
}
