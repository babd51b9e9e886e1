/*
 * Checks the page protocol of BasePaginationThread with a subclass that serves three fixed pages.
 * The thread fetches the first page on start and then waits until next() asks for another. Each
 * fetch is announced through onPageRequest and answered through onPageResponse, which the test
 * records as strings in heard once the main looper is idled. When requestPage returns true the
 * thread ends, and in these tests nothing reaches the listener after cancel().
 */
package com.jalmevio.songfanatik.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasePaginationThreadTest {

    /**
     * Pages 1 to 3, three items each; page 3 is the last.
     */
    private static class CountingThread extends BasePaginationThread<Integer> {
        @Override
        protected boolean requestPage(List<Integer> holder, Map<String, Object> params) {
            // pageNo holds the page being requested, starting at 1; items are page × 10 plus 0 to
            // 2, so page 2 gives 20, 21, 22.
            int page = pageNo.get();
            for (int i = 0; i < 3; ++i) {
                holder.add(page * 10 + i);
            }
            // Returning true marks the last page, after which the thread ends instead of waiting.
            return page == 3;
        }
    }

    private final List<String> heard = new ArrayList<String>();

    private final BasePaginationThread.Listener<Integer> listener = new BasePaginationThread.Listener<Integer>() {
        @Override
        public void onPageRequest(boolean first) {
            heard.add("request " + first);
        }

        @Override
        public void onPageResponse(boolean first, List<Integer> result, Exception exception) {
            // Records the first flag and the items; the exception is left out because
            // CountingThread never fails.
            heard.add(first + " " + result);
        }
    };

    private void settle(BasePaginationThread<?> thread) throws InterruptedException {
        // Polls up to 100 times at 10 ms, about one second, until the thread is waiting for next()
        // or has ended, then idles the main looper so the callbacks it posted run.
        for (int i = 0; i < 100 && thread.isAlive() && thread.getState() != Thread.State.WAITING; ++i) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesComeInOrderOnNextAndStopAfterTheLast() throws Exception {
        CountingThread thread = new CountingThread();
        thread.setListener(listener);
        // The parameters are null here, and the cancel test does not call initRequestParams at
        // all, so start works without them.
        thread.initRequestParams(null);
        thread.start();
        settle(thread);
        assertEquals(Arrays.asList("request true", "true [10, 11, 12]"), heard);

        thread.next();
        settle(thread);
        // Page 3 is the last, so the thread ends by itself, and join waits for it in place of
        // settle.
        thread.next();
        thread.join(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("request true", "true [10, 11, 12]", "request false", "false [20, 21, 22]",
                "request false", "false [30, 31, 32]"), heard);
    }

    @Test
    public void nothingIsDeliveredAfterCancel() throws Exception {
        CountingThread thread = new CountingThread();
        thread.setListener(listener);
        thread.start();
        settle(thread);
        // Cancelling while the thread waits ends it with no further request or response.
        thread.cancel();
        thread.join(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("request true", "true [10, 11, 12]"), heard);

        heard.clear();
        // Cancelled right after start, before a first page can be delivered: neither the request
        // nor the response may reach the listener.
        CountingThread cancelledEarly = new CountingThread();
        cancelledEarly.setListener(listener);
        cancelledEarly.start();
        cancelledEarly.cancel();
        cancelledEarly.join(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), heard);
    }
}
