/*
 * Checks the getAuditMetadata call on the security_audit channel: which keys it answers, that the
 * installation id repeats between calls, and how network type and device model come from shadowed
 * system state. Each test reads the value right after the call, so it must be answered before
 * onMethodCall returns.
 */
package club.xinge.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AuditMetadataTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Map<?, ?> metadata() throws Exception {
        return (Map<?, ?>) Answer.call(activity, "security_audit", "getAuditMetadata").value;
    }

    @Test
    public void answersTheSixKeysWithAStableInstallationId() throws Exception {
        Map<?, ?> first = metadata();
        assertEquals(new HashSet<>(Arrays.asList("installationId", "appVersion", "platform", "osVersion", "deviceModel",
                "networkType")), first.keySet());
        // A second call must give the same installation id as the first, so the id is not
        // generated afresh per call.
        assertEquals(first.get("installationId"), metadata().get("installationId"));
        assertEquals("1.0.0+1", first.get("appVersion"));
        assertEquals("android", first.get("platform"));
    }

    @Test
    public void wifiNetworkIsReportedAsWifi() throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as having the Wi-Fi transport on the shadow ConnectivityManager
        // before the call reads it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals("wifi", metadata().get("networkType"));
    }

    @Test
    public void blankManufacturerAndModelGiveUnknownDevice() throws Exception {
        // A manufacturer of one space and an empty model both count as blank, and together they
        // give unknown.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", " ");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "");
        assertEquals("unknown", metadata().get("deviceModel"));
    }
}
