/*
 * Robolectric tests of the main screen, plus static helpers that the other test classes import.
 * The helpers play the outside world: writeSettings and readSettings touch the settings file the
 * app keeps, while packet, reading and trend build the 23-byte manufacturer data. advertise feeds
 * that data straight into the scan callback that scanCallback fetches, and idle moves the main
 * looper's clock so posted work and timers run. Each test calls launch first, which fills the
 * shared controller and activity fields.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_main_activityTest {
    ActivityController<hess_unit_main_activity> controller;
    hess_unit_main_activity activity;

    @Before
    public void bluetoothOn() {
        // A phone's adapter is on; Robolectric's starts off.
        adapter().enable();
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    void launch() {
        controller = Robolectric.buildActivity(hess_unit_main_activity.class).setup();
        activity = controller.get();
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first Button whose text is exactly word, then runs what the click posted; if none
     * matches, nothing happens and no error is raised.
     */
    static void click(Activity activity, String word) {
        clickIn(activity.getWindow().getDecorView(), word);
        idle(0);
    }

    /**
     * Searches depth-first over the view tree. performClick returns false for a button with no
     * click listener, so the search then goes on to later matching buttons.
     */
    private static boolean clickIn(View view, String word) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(word)) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickIn(((ViewGroup) view).getChildAt(i), word)) return true;
        }
        return false;
    }

    static void writeSettings(String settings) throws Exception {
        // writeUTF puts a two-byte length before modified UTF-8, and the file holds only the given
        // tags; missing tags come back as defaults, as readingRanges and opensWithTheSavedValues
        // rely on.
        DataOutputStream dos = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("hessglucosettings.txt", Context.MODE_PRIVATE));
        dos.writeUTF(settings);
        dos.close();
    }

    static String readSettings() throws Exception {
        DataInputStream dis = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("hessglucosettings.txt"));
        String settings = dis.readUTF();
        dis.close();
        return settings;
    }

    /** The first scan starts 5 s after launch; returns the callback it was given. */
    static ScanCallback scanCallback() {
        idle(5000);
        // Takes the first callback registered; if no scan has started yet, next throws
        // NoSuchElementException.
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** 23 bytes of manufacturer data: device type 0x1A, the address, the type and its values, the checksum. */
    static byte[] packet(int address, int type, int... values) {
        // Bytes 0 to 2 stay zero, the address goes big-endian into bytes 4 and 5, and values fill
        // bytes 7 to 21, so at most 15 fit before the checksum.
        byte[] p = new byte[23];
        p[3] = 0x1A;
        p[4] = (byte) (address >> 8);
        p[5] = (byte) address;
        p[6] = (byte) type;
        for (int i = 0; i < values.length; i++) p[7 + i] = (byte) values[i];
        int sum = 0;
        for (int i = 0; i < 22; i++) sum += p[i] & 0xFF;
        // The checksum makes the low byte of the sum of all 23 bytes 0xFF. For reading(250): 0x1A
        // + 1 + 250 = 277, low byte 21, so p[22] = 255 - 21 = 234.
        p[22] = (byte) (0xFF - (sum & 0xFF));
        return p;
    }

    static byte[] reading(int value) {
        // Address 0, type 1, the value as two big-endian bytes: 250 gives 0x00, 0xFA.
        return packet(0, 1, value >> 8, value);
    }

    static byte[] trend(int start, int end, int seconds) {
        // Address 0xFFFF, type 2, start and end as two bytes each, then seconds as one byte, so
        // seconds above 255 keep only their low 8 bits, then a zero byte.
        return packet(0xFFFF, 2, start >> 8, start, end >> 8, end, seconds, 0);
    }

    /** Advertises the packet as manufacturer specific data, as the unit's transmitter does. */
    static void advertise(ScanCallback callback, byte[] packet) {
        // One advertising structure: its length byte counts the 0xFF type byte, the two company id
        // bytes and the packet, 26 for a 23-byte packet; the id is 0x0059 little-endian, with
        // record[3] staying 0.
        byte[] record = new byte[4 + packet.length];
        record[0] = (byte) (3 + packet.length);
        record[1] = (byte) 0xFF;
        record[2] = 0x59;
        System.arraycopy(packet, 0, record, 4, packet.length);
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0);
        // Called directly on the test thread, so the app's handler runs now and only what it posts
        // waits for idle.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Test
    public void launchShowsDashesAndWritesDefaultSettings() throws Exception {
        launch();
        assertEquals("---", text(activity, R.id.glucocurrent));
        // No settings file exists at launch, so the app writes one with its defaults.
        assertTrue(readSettings().contains("<normalhigh>180</normalhigh><criticallow>51</criticallow>"));
        assertTrue(readSettings().contains("<enablesmartcable>No</enablesmartcable>"));
    }

    @Test
    public void launchWithBluetoothOffAsksToEnableIt() {
        adapter().disable();
        launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanLoopScansAndBringsTheAdapterBack() {
        launch();
        ScanCallback callback = scanCallback();
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
        // At 9.75 s after launch the scan has been stopped again.
        idle(4750);
        assertEquals(0, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // A failed scan turns the adapter off at once; 250 ms later it is turned back on, with a
        // toast.
        assertFalse(adapter().isEnabled());
        idle(250);
        assertEquals("enabling Bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(adapter().isEnabled());
        // A destroyed screen scans no more.
        controller.pause().stop().destroy();
        idle(5000);
        assertEquals(0, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void singleReadingIsShownAfterOneSecond() {
        launch();
        advertise(scanCallback(), reading(250));
        // The title turns cyan inside advertise, while the number waits for the one-second step.
        assertEquals(Color.CYAN, ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor());
        assertEquals("---", text(activity, R.id.glucocurrent));
        idle(1000);
        assertEquals("250", text(activity, R.id.glucocurrent));
        // 250 is above the default normal high of 180 but raises no critical warning.
        assertEquals("Out of normal range", text(activity, R.id.gluconormcrit));
        assertEquals(" ", text(activity, R.id.glucoreporting));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void readingRanges() throws Exception {
        writeSettings("<reportinglow>20</reportinglow><reportinghigh>600</reportinghigh>");
        launch();
        ScanCallback callback = scanCallback();
        advertise(callback, reading(5));
        idle(1000);
        // 5 is below reportinglow 20, so LO is shown; it is also below the default critical low of
        // 51.
        assertEquals("LO", text(activity, R.id.glucocurrent));
        assertEquals("Out of critical range", text(activity, R.id.gluconormcrit));
        assertEquals("Out of reportable range", text(activity, R.id.glucoreporting));
        advertise(callback, reading(650));
        idle(1000);
        assertEquals("HI", text(activity, R.id.glucocurrent));
        assertEquals("Out of critical range", text(activity, R.id.gluconormcrit));
        advertise(callback, reading(100));
        idle(1000);
        assertEquals("100", text(activity, R.id.glucocurrent));
        // A single space, not an empty string, marks a value inside a range.
        assertEquals(" ", text(activity, R.id.gluconormcrit));
        assertEquals(" ", text(activity, R.id.glucoreporting));
    }

    @Test
    public void badChecksumRepeatOtherAddressOrDeviceAreIgnored() {
        launch();
        ScanCallback callback = scanCallback();
        byte[] badChecksum = reading(120);
        badChecksum[22]++;
        // Same type and value, but address 0x1234 instead of the 0 that reading uses.
        byte[] otherAddress = packet(0x1234, 1, 0, 120);
        byte[] otherDevice = reading(120);
        otherDevice[3] = 0x1B;
        // Raising byte 3 by one raises the sum by one, so lowering the checksum by one keeps it
        // valid; only the device type is wrong.
        otherDevice[22]--;
        advertise(callback, badChecksum);
        advertise(callback, otherAddress);
        advertise(callback, otherDevice);
        idle(1000);
        assertEquals("---", text(activity, R.id.glucocurrent));
        advertise(callback, reading(120));
        idle(1000);
        assertEquals("120", text(activity, R.id.glucocurrent));
        // After Reading, the same packet again is taken as a repeat and not shown.
        click(activity, "Reading");
        advertise(callback, reading(120));
        idle(1000);
        assertEquals("---", text(activity, R.id.glucocurrent));
    }

    @Test
    public void clearPacketClearsTheDisplayAndEndsTheTrend() {
        launch();
        ScanCallback callback = scanCallback();
        advertise(callback, reading(250));
        idle(1000);
        advertise(callback, trend(100, 200, 10));
        // Type 0 with no values clears the display at once, without any idle.
        advertise(callback, packet(0, 0));
        assertEquals("---", text(activity, R.id.glucocurrent));
        click(activity, "Reading");
        idle(1000);
        assertEquals("---", text(activity, R.id.glucocurrent));
    }

    @Test
    public void trendMovesEachSecondAndMainButtonReadsItAfterTheDelay() throws Exception {
        writeSettings("<displaydelay>2</displaydelay>");
        launch();
        advertise(scanCallback(), trend(100, 110, 10));
        idle(3000);
        click(activity, "Reading");
        idle(1000);
        assertEquals("---", text(activity, R.id.glucocurrent));
        idle(1000);
        // 103 is the trend's value at the click, 3 s into 100 to 110 over 10 s; displaydelay 2
        // only holds it back, since 2 s later the trend stands at 105.
        assertEquals("103", text(activity, R.id.glucocurrent));
    }

    @Test
    public void descendingTrendStopsAtItsEnd() {
        launch();
        advertise(scanCallback(), trend(110, 100, 5));
        idle(3000);
        click(activity, "Reading");
        // 110 to 100 over 5 s falls 2 a second, so 3 s in it reads 104, shown on the click with no
        // delay set.
        assertEquals("104", text(activity, R.id.glucocurrent));
        idle(10000);
        click(activity, "Reading");
        assertEquals("100", text(activity, R.id.glucocurrent));
    }

    @Test
    public void commentScreenLogsAndCancelsBackToTheReading() {
        launch();
        advertise(scanCallback(), reading(45));
        idle(1000);
        click(activity, "Comment");
        assertEquals(null, activity.findViewById(R.id.glucocurrent));
        click(activity, "Log");
        assertEquals("comments logged", ShadowToast.getTextOfLatestToast());
        assertEquals("45", text(activity, R.id.glucocurrent));
        // 45 is below the default critical low of 51.
        assertEquals("Out of critical range", text(activity, R.id.gluconormcrit));
        click(activity, "Comment");
        click(activity, "Cancel");
        assertEquals("45", text(activity, R.id.glucocurrent));
        assertEquals("Out of critical range", text(activity, R.id.gluconormcrit));
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity hands back the started intents in order and removes each, so the
        // second call sees the About intent.
        assertEquals(hess_unit_settings_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(hess_unit_about_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetButtonTurnsTheAdapterOff() {
        launch();
        activity.findViewById(R.id.toolbar_ble_reset_button).performClick();
        assertFalse(adapter().isEnabled());
        // The main screen that the comment screen brings back has a working button too.
        for (String back : new String[] {"Log", "Cancel"}) {
            adapter().enable();
            click(activity, "Comment");
            click(activity, back);
            activity.findViewById(R.id.toolbar_ble_reset_button).performClick();
            assertFalse(back, adapter().isEnabled());
        }
    }

    @Test
    public void resumeAppliesChangedSettingsAndPauseClears() throws Exception {
        launch();
        ScanCallback callback = scanCallback();
        advertise(callback, reading(250));
        idle(1000);
        controller.pause();
        assertEquals("---", text(activity, R.id.glucocurrent));
        writeSettings("<normallow>80</normallow><normalhigh>300</normalhigh>");
        // The settings file is read again on resume, so 251 now falls inside the normal range of
        // 80 to 300.
        controller.resume();
        advertise(callback, reading(251));
        idle(1000);
        assertEquals("251", text(activity, R.id.glucocurrent));
        assertEquals(" ", text(activity, R.id.gluconormcrit));
    }
}
