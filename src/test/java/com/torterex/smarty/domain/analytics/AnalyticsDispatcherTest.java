/*
 * Checks the AnalyticsDispatcher singleton. Sinks are registered, one of them twice; setting the
 * current user then sends a single init-user-id-available event carrying the user id to each sink
 * exactly once. start and stop are counted, so two starts need two stops, and only the second stop
 * flushes, once per sink.
 */
package com.torterex.smarty.domain.analytics;

import static org.junit.Assert.assertEquals;

import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDispatcherTest {

    /**
     * Records each dispatched event name and its map in order, and counts flush calls.
     */
    private static class RecordingSink implements AnalyticsDispatcher.Sink {
        final List<String> events = new ArrayList<>();
        final List<Map<String, Object>> data = new ArrayList<>();
        int flushes;

        @Override
        public void dispatch(String event, Map<String, Object> map) {
            events.add(event);
            data.add(map);
        }

        @Override
        public void flush() {
            flushes++;
        }
    }

    @Test
    public void appEventsReachEverySinkOnceAndTheLastStopFlushes() {
        RecordingSink first = new RecordingSink();
        RecordingSink second = new RecordingSink();
        AnalyticsDispatcher dispatcher = AnalyticsDispatcher.getInstance();
        dispatcher.register(first);
        dispatcher.register(second);
        // Registers first a second time to check that it still gets each event once.
        dispatcher.register(first);

        ((SmartyApp) PhoneHost.app()).setCurrentGoProUser("user-1");

        // The event arrives once at first despite the double registration, and second gets the
        // same list.
        assertEquals(List.of("init-user-id-available"), first.events);
        assertEquals(first.events, second.events);
        // The event's map carries the user id as one of its values.
        assertEquals(true, first.data.get(0).containsValue("user-1"));

        dispatcher.start(PhoneHost.app());
        dispatcher.start(PhoneHost.app());
        // One stop after two starts must not flush.
        dispatcher.stop(PhoneHost.app());
        assertEquals(0, first.flushes);
        dispatcher.stop(PhoneHost.app());
        // The second stop balances the first start and flushes each sink exactly once.
        assertEquals(1, first.flushes);
        assertEquals(1, second.flushes);
    }
}
