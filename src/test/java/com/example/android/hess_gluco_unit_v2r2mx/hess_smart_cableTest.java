/*
 * Robolectric tests of the USB cable path, with hess_smart_cable_stub shadowing every
 * UsbDeviceConnection the app opens. A test registers a cable with Robolectric's UsbManager before
 * launchWith builds the main screen, so the screen's USB enumeration already finds it. allow then
 * answers the permission request that screen made, and send queues bytes that the app's reader
 * thread picks up through the stub's bulkTransfer. Results cross back to the main thread, so
 * checks run only after idle or turnsGreen. The helpers share controller and activity, which
 * launchWith sets and titleColor and detach read.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.advertise;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.click;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.idle;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.scanCallback;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.text;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.trend;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = hess_smart_cable_stub.class)
public class hess_smart_cableTest {
    ActivityController<hess_unit_main_activity> controller;
    hess_unit_main_activity activity;

    static void attach(UsbDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        // The second argument gives the device permission in Robolectric's UsbManager, yet the
        // attached toast still comes only with the broadcast that allow sends, as
        // extraPairFromSettingsIsTakenForTheCable shows.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    hess_unit_main_activity launchWith(UsbDevice cable) {
        attach(cable);
        BluetoothAdapter.getDefaultAdapter().enable();
        controller = Robolectric.buildActivity(hess_unit_main_activity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The system's answer once the user allows the app's permission request. */
    static void allow(UsbDevice cable) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns the pending intent the activity built for its request, matched by
        // action and request code 0; if the activity made none, getBroadcast returns null and send
        // throws.
        PendingIntent request = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, cable));
        idle(0);
    }

    int titleColor() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor();
    }

    /** Waits for the reader thread to hand a frame to the main thread. */
    boolean turnsGreen() throws Exception {
        // At most 500 rounds of 10 ms, about 5 s of real time: the sleep lets the reader thread
        // run, and idle(0) runs what it posted to the main looper.
        for (int i = 0; i < 500 && titleColor() != Color.GREEN; i++) {
            Thread.sleep(10);
            idle(0);
        }
        return titleColor() == Color.GREEN;
    }

    void detach() {
        // The intent carries no device, and the device stays listed in Robolectric's UsbManager,
        // so later enumerations still see it.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle(0);
    }

    @Test
    public void cableSetsTheStripStateAndTheTrendIsShownOnceAStripIsSeen() throws Exception {
        writeSettings("<enablesmartcable>Yes</enablesmartcable>");
        UsbDevice cable = hess_smart_cable_stub.device();
        launchWith(cable);
        advertise(scanCallback(), trend(100, 200, 100));
        allow(cable);
        assertEquals("USB Smart Cable attached", ShadowToast.getTextOfLatestToast());
        click(activity, "Reading");
        idle(3000);
        assertEquals("---", text(activity, R.id.glucocurrent));
        hess_smart_cable_stub.send((byte) 0x7E, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0xFC);
        assertTrue(turnsGreen());
        // After the frame, the reading appears only once 5 s in all have passed, not at 3 s.
        idle(3000);
        assertEquals("---", text(activity, R.id.glucocurrent));
        idle(2000);
        assertEquals("103", text(activity, R.id.glucocurrent));
        detach();
        assertEquals("USB Smart Cable detached", ShadowToast.getTextOfLatestToast());
        idle(1000);
        allow(cable);
        assertEquals("USB Smart Cable attached", ShadowToast.getTextOfLatestToast());
        detach();
    }

    @Test
    public void frameWithAWrongChecksumIsIgnored() throws Exception {
        UsbDevice cable = hess_smart_cable_stub.device();
        launchWith(cable);
        idle(1000);
        allow(cable);
        hess_smart_cable_stub.send((byte) 0x7E, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0xFB);
        // Besides its last byte, this frame differs from the first in its third byte; it is
        // rejected too.
        hess_smart_cable_stub.send((byte) 0x7E, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0xFB);
        Thread.sleep(200);
        idle(0);
        assertNotEquals(Color.GREEN, titleColor());
        // Accepted: both its fourth byte and its last byte differ from the rejected first frame.
        hess_smart_cable_stub.send((byte) 0x7E, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0xFD);
        assertTrue(turnsGreen());
        detach();
    }

    @Test
    public void unknownDeviceIsNamedAndNotTakenForTheCable() throws Exception {
        launchWith(hess_smart_cable_stub.device(0x1234, 0x5678));
        idle(1000);
        // 4660 and 22136 are 0x1234 and 0x5678 in decimal.
        assertEquals("Found: 4660/22136", ShadowToast.getTextOfLatestToast());
        detach();
        assertEquals("Unknown USB Smart Cable detached", ShadowToast.getTextOfLatestToast());
        // Beside the cable, listed before it, it is still only named.
        attach(hess_smart_cable_stub.device());
        idle(1000);
        assertEquals("Found: 4660/22136", ShadowToast.getTextOfLatestToast());
        // A destroyed screen enumerates no more.
        controller.pause().stop().destroy();
        int shown = ShadowToast.shownToastCount();
        idle(1000);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void extraPairFromSettingsIsTakenForTheCable() throws Exception {
        writeSettings("<extravendorid>4660</extravendorid><extraproductid>22136</extraproductid>");
        launchWith(hess_smart_cable_stub.device(0x1234, 0x5678));
        idle(1000);
        detach();
        assertEquals("USB Smart Cable detached", ShadowToast.getTextOfLatestToast());
        // The detach toast is the only one: a vendor and product pair from settings gives no Found
        // toast, and without allow there is no attached toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
