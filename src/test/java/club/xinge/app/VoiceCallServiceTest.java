/*
 * Follows the voice call service through one start and stop on the voice_call_service channel,
 * checking the intents the shadow application records and what the service does when started.
 */
package club.xinge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallServiceTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startRunsTheServiceInTheForegroundAndStopStopsIt() throws Exception {
        assertEquals(Boolean.TRUE, Answer.call(activity, "voice_call_service", "start").value);
        // start answers true at once; the intent it sent is read back from the shadow
        // application's record of started services.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VoiceCallForegroundService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start, so the service is built and started by hand with
        // that intent to run onStartCommand.
        VoiceCallForegroundService service = Robolectric.buildService(VoiceCallForegroundService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // setOngoing(true) shows up as FLAG_ONGOING_EVENT on the foreground notification.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(started, 0, 2));

        Answer stop = Answer.call(activity, "voice_call_service", "stop");
        assertEquals("success", stop.kind);
        assertNull(stop.value);
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(VoiceCallForegroundService.class.getName(), stopped.getComponent().getClassName());
    }
}
