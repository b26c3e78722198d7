package com.tordefen.obdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ObdApplication.class)
public class AppComponentTest {

    private final ObdApplication app = (ObdApplication) RuntimeEnvironment.getApplication();

    private static TripEvent event(int tripId, String type, int distance) {
        TripEvent event = new TripEvent();
        event.setTripId(tripId);
        event.setEventType(type);
        event.setAccDistance(distance);
        return event;
    }

    /**
     * Nothing in this test starts the service, so the intent must come from the application's own
     * startup.
     */
    @Test
    public void initializeStartsTheDongleService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CobraMainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tripsAndTripEventsAreReadBackNewestFirst() {
        Trip first = new Trip();
        first.setTripId(7);
        first.setStartTime(new Date(1000L));
        first.save();
        event(7, "D", 0).save();
        event(7, "t", 120).save();
        event(7, "A", 250).save();
        Trip last = new Trip();
        last.setTripId(7);
        last.setStartTime(new Date(5000L));
        last.save();

        // The first argument is an offset and the second a count. (0, 2) returns the two newest
        // events, A and t. (2, 10) starts at the third newest, D.
        List<TripEvent> events = app.getComponent().getTripEvents(0, 2);
        assertEquals(2, events.size());
        assertEquals("A", events.get(0).getEventType());
        assertEquals(250, events.get(0).getAccDistance());
        assertEquals("t", events.get(1).getEventType());
        assertEquals("D", app.getComponent().getTripEvents(2, 10).get(0).getEventType());
        // Both trips carry id 7. loadTrip must return the second one, saved last with start 5000,
        // not the one starting at 1000.
        assertEquals(last.getId(), app.getComponent().loadTrip(7, 0L, false).getId());
        assertEquals(5000L, app.getComponent().loadTrip(7, 0L, false).getStartTime().getTime());
        assertNull(app.getComponent().loadTrip(8, 0L, false));
    }

    @Test
    public void unsentRecordsAreSelectedInOrder() {
        // The first save gives the record its Id. The second save stores the sent flag on that
        // same row.
        LogRecord sent = new LogRecord(100L, 1, 0, new byte[] {1});
        sent.save();
        sent.setSent(true);
        sent.save();
        new LogRecord(200L, 2, 1, new byte[] {2, 3}).save();
        // Ids follow save order, so "Id ASC" returns index 2 before index 3.
        new LogRecord(300L, 3, 2, new byte[] {4}).save();

        List<LogRecord> records = new Select().from(LogRecord.class)
                .where("sent = ?", false).orderBy("Id ASC").execute();
        assertEquals(2, records.size());
        assertEquals(2, records.get(0).getRecordIndex());
        assertEquals(2, records.get(0).getData().length);
        assertEquals(3, records.get(1).getRecordIndex());
    }

    @Test
    public void pollingIntervalsAndProtocolVersionAreKept() {
        app.getComponent().setPollingIntervals(40, 12, 8, 2);
        app.getComponent().setProtocolVersion(2);

        AppComponent next = new AppComponent();
        // Both static fields are set back to 1 before setApplication. This shows the new component
        // reloads the values stored above instead of keeping the statics. apiLevel must come back
        // as 2, following the protocol version.
        AppComponent.protocolVersion = AppComponent.apiLevel = 1;
        next.setApplication(app);
        Counters values = next.getPollingIntervals();
        assertEquals(40, values.getBtBackgroundInterval());
        assertEquals(12, values.getBtActiveInterval());
        assertEquals(8, values.getPollingBackgroundInterval());
        assertEquals(2, values.getPollingActiveInterval());
        assertEquals(2, next.getProtocolVersion());
        assertEquals(2, AppComponent.apiLevel);
    }
}
