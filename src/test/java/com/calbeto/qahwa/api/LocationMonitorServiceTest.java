/*
 * Checks that LocationMonitorService reports each new GPS fix to the server until a fix lands
 * close to the outlet. At that point the service stops itself and unregisters its listener. Fixes
 * are pushed through Robolectric's ShadowLocationManager. Reported positions are counted from the
 * OkHttp log lines of UpdateCustomerPosition calls. A second start command must leave exactly one
 * listener, and destroying the service must leave none.
 */
package com.calbeto.qahwa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

public class LocationMonitorServiceTest extends AppTest {
    /**
     * Counts logged UpdateCustomerPosition lines that contain the given status text. Each answered
     * call with that status adds one.
     */
    private static long answers(String status) {
        return ShadowLog.getLogsForTag("OkHttp").stream()
                .filter(log -> log.msg.contains("UpdateCustomerPosition") && log.msg.contains(status)).count();
    }

    /**
     * Builds a GPS fix stamped at the given second. For second 20, the time is 20,000 ms and the
     * elapsed realtime is 20,000,000,000 ns.
     */
    private static Location at(double lat, double lon, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(second * 1000L);
        location.setElapsedRealtimeNanos(second * 1000000000L);
        return location;
    }

    @Test
    public void reportsPositionsUntilTheCustomerReachesTheOutlet() throws Exception {
        Customer customer = new Customer();
        customer.setId(1);
        // A customer with an id is set globally before the service starts.
        Global.customer = customer;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationMonitorService service = Robolectric.buildService(LocationMonitorService.class,
                LocationMonitorService.getStartIntent(app, "25.0800", "55.1400")).create().startCommand(0, 1).get();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The listener is registered after startCommand returns, so the test waits for it before
        // pushing any fix.
        waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());

        // Two fixes far from the outlet each lead to one call answered with status_code 1, and the
        // service keeps running.
        locations.simulateLocation(at(25.2, 55.3, 20));
        waitFor(() -> answers("\"status_code\":1") == 1);
        locations.simulateLocation(at(25.1, 55.2, 40));
        waitFor(() -> answers("\"status_code\":1") == 2);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A fix very close to the outlet's coordinates makes the service stop itself and remove
        // its listener.
        locations.simulateLocation(at(25.0801, 55.1401, 60));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anotherStartAndDestroyStopTheUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationMonitorService> controller = Robolectric.buildService(LocationMonitorService.class,
                LocationMonitorService.getStartIntent(app, "25.0800", "55.1400")).create().startCommand(0, 1);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());
        // The second start command runs on the same service. After the looper is drained, only one
        // listener remains, so a restart does not register listeners twice.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, locations.getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
