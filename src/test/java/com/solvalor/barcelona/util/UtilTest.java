/*
 * Checks that Util.transformFutureAsync and an AsyncChain give input plus one for inputs 0 to 39
 * without leaving more than a few new threads alive, and that getDeeplinkStoryUrl returns the part
 * after a url segment or absent.
 */
package com.solvalor.barcelona.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;

/** The future chains that every load of the app goes through, and the deep-link path. */
public class UtilTest {

    @Test
    public void repeatedChainsReuseTheirBackgroundThreads() throws Exception {
        // A direct executor runs plusOne on the calling thread, so any extra threads come from the
        // code under test.
        ListeningExecutorService direct = MoreExecutors.newDirectExecutorService();
        Function<Integer, Integer> plusOne = new Function<Integer, Integer>() {
            @Override public Integer apply(Integer input) {
                return input + 1;
            }
        };
        // The first step hands its input back as an already done future, so the chain's result is
        // input + 1.
        AsyncChain<Integer, Integer> chain = AsyncChain.first(new AsyncFunction<Integer, Integer>() {
            @Override public ListenableFuture<Integer> apply(Integer input) {
                return Futures.immediateFuture(input);
            }
        }).then(plusOne, direct);

        int threadsBefore = Thread.activeCount();
        for (int i = 0; i < 40; i++) {
            // get blocks until the result is there; for i = 3 both calls give 4.
            assertEquals(Integer.valueOf(i + 1), Util.transformFutureAsync(Futures.immediateFuture(i), plusOne, direct).get());
            assertEquals(Integer.valueOf(i + 1), chain.apply(i).get());
        }
        // The loop makes 80 calls, so keeping a thread per call would leave far more than 10;
        // activeCount is only an estimate, hence the margin.
        assertTrue("threads left running: " + (Thread.activeCount() - threadsBefore),
                Thread.activeCount() - threadsBefore < 10);
    }

    @Test
    public void aDeepLinkGivesThePathAfterItsUrlSegmentIfAny() {
        assertEquals(Optional.of("news/local/story"), Util.getDeeplinkStoryUrl("https://api.newsfeed.example/v1/url/news/local/story"));
        // Nothing follows the url segment, so the result is absent.
        assertEquals(Optional.absent(), Util.getDeeplinkStoryUrl("https://api.newsfeed.example/v1/url"));
    }
}
