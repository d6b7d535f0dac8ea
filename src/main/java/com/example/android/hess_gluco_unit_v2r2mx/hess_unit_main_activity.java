/*
 * Shows a glucose reading taken from BLE advertisements and, when enabled, holds it back until a
 * USB cable reports an active test strip. Settings come from a private file of tag-delimited
 * values, read in onCreate and again in onResume. They set the address filter, range limits,
 * display delay and extra USB ids. Two main-thread loops drive the rest: BLEScanLoop starts a scan
 * every mScanTimer ms, and TrendLoop polls for the cable and steps any trend once per mTrendTimer
 * ms. A USB reader thread hands checked frames to uiHandler, and every reading reaches the screen
 * through displayGlucoVitals.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

// Controller for the main glucose display window.  Glucose values arrive in the manufacturer
// specific data of BLE advertisements; an optional USB smart cable reports the test strip state.

public class hess_unit_main_activity extends ActionBarActivity    {

private static final String TAG = "hess_unit_main_activity";
/**
 * Service UUID used to build the scan filter in scanLeAdvertisements.
 */
private static final String ble_uuid = "00001802-0000-1000-8000-00805f9b34fb";
private Toolbar toolbar;
/**
 * These three result views are looked up again after every setContentView to the main layout,
 * because the comment screen replaces them with new views.
 */
private TextView mCurrentGlucoValue;
private TextView mCurrentNormCrit;
private TextView mCurrentReporting;
/**
 * Kept as a field so the reset button on a re-inflated main layout can be given the same listener
 * again.
 */
private View.OnClickListener mBleResetListener;
/**
 * A new reader is made on each successful claim in startUSBConnection.
 */
private UsbSerialRunnable mLoop;

/**
 * onResume sets this true once more than transmitClickDelay ms have passed since clickWait;
 * clickWait is set only when the activity object is built.
 */
boolean transmitClickable = true;
int transmitClickDelay = 1000;         // one second delay - inputs are milliseconds
long clickWait = System.currentTimeMillis();

private BluetoothAdapter mBluetoothAdapter;
private BluetoothLeScanner mBluetoothLeScanner;
private Handler mBLEScanStopHandler = new Handler();
/**
 * BLEScanLoop starts a scan every mScanTimer ms; TrendLoop ticks every mTrendTimer ms and is the
 * time base for trend durations.
 */
private Handler BLEScanLoop = new Handler();
private Handler TrendLoop = new Handler();
private boolean mScanning = false;
/**
 * A scan runs 4750 ms of each 5000 ms cycle, so each scan is stopped 250 ms before the next one
 * starts.
 */
private int mScanPeriod = 4750;
private int mScanTimer = 5000;
/**
 * Packet byte 3 must equal this for a packet to be used.
 */
private byte deviceType = 0x1A;
/**
 * Parsed from the hex deviceaddr setting; packet bytes 4 and 5 must match it, or be 0xFFFF.
 */
private int deviceAddress = 0;
/**
 * -1 means nothing is shown; the comment screens redraw the reading only when this is 0 or more.
 */
private int lastDisplayedGlucoValue;
/**
 * Copy of the last accepted 23-byte packet; constructPacket returns 2 for an exact repeat, so the
 * same packet is acted on once.
 */
private byte[] lastValidPacket = new byte[23];

/**
 * Limits in the same units as the readings, each kept within 0..700 with every high bound no lower
 * than its low bound; a reading outside a pair of bounds gets that pair's label.
 */
private int normalLow;
private int normalHigh;
private int criticalLow;
private int criticalHigh;
private int reportingLow;
private int reportingHigh;
private int basicGluco;
/**
 * Current value of a running trend, moved toward trendGlucoEnd by TrendLoop.
 */
private int trendGluco;
private int trendGlucoStart;
private int trendGlucoEnd;
/**
 * Trend length in TrendLoop ticks, at least 1.
 */
private int trendGlucoDuration;
private int mTrendTimer = 1000;
/**
 * Each step changes trendGluco by GlucoIncrement, and a step happens once every
 * GlucoIncrementInterval ticks, counted in GlucoTrendCounter.
 */
private int GlucoIncrement = 0;
private int GlucoIncrementInterval = 1;
private int GlucoTrendCounter = 0;
/**
 * Seconds, 0..15, before a trend value is shown when the smart cable is off.
 */
private int displayDelay = 0;
private boolean mGlucoTrendMode = false;
/**
 * Beeps for 200 ms on button presses and for 1000 ms when a reading is shown.
 */
private ToneGenerator mGlucoBeeper = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

private UsbManager mManager = null;
private UsbDeviceConnection mConnection = null;
private UsbDevice mDevice = null;
private UsbInterface mInterface = null;
private UsbEndpoint mEndpoint = null;
private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
private PendingIntent mPermissionIntent;
/**
 * Set from UsbManager.hasPermission when the permission broadcast arrives; startUSBConnection
 * opens the device only when this is true.
 */
boolean UsbDeviceHasPermission = false;
private String accessoryName = "Unknown USB Smart Cable";
private Thread mUsbThread;
/**
 * Frame parser state shared by the reader thread and stopUSBConnection: write position in the
 * frame buffer and the declared payload length.
 */
private int ByteBufferIndex = 0;
private int frameInProcessDataLength = 0;
/**
 * Set to 1 once enumerateUSBdevices matches a known cable; the reader thread looks for an endpoint
 * and sends its setup requests only when this is 1.
 */
private int gatewayFound = 0;
private int extraVendorID = 0;
private int extraProductID = 0;
/**
 * Passed as the force flag to the first claimInterface call.
 */
private boolean forceClaim = true;
/**
 * Starts true so no reader runs until startUSBConnection claims the interface; set true again to
 * end the reader.
 */
private boolean mStopLoop = true;
private boolean completeMessage = false;
private boolean frameInProcess = false;
private boolean mSmartCableEnabled = false;
/**
 * Follows bit 0 of the cable status in each type 2 frame; cleared on pause, on resume and on each
 * main button press.
 */
private boolean mGlucoStripActive = false;
/**
 * Set by a main-button press in trend mode with the cable on; TrendLoop shows the value and clears
 * this once the strip is active.
 */
private boolean mGlucoWaitingToDisplay = false;


	/**
	 * Builds the display. Only when Bluetooth is on does it load settings, register the USB
	 * receiver and start both loops; otherwise it asks for Bluetooth to be enabled and closes.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hess_unit_main_display);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		toolbar_title.setTextColor(Color.WHITE);

		// Label used in USB toasts until a cable is matched.
		accessoryName = getResources().getString(R.string.USB_UnknownSmartCable);

		mCurrentGlucoValue = (TextView) findViewById(R.id.glucocurrent);
		mCurrentGlucoValue.setText("---");
		mCurrentNormCrit = (TextView) findViewById(R.id.gluconormcrit);
		mCurrentNormCrit.setText(" ");
		mCurrentReporting = (TextView) findViewById(R.id.glucoreporting);
		mCurrentReporting.setText(" ");
		// -1 marks that no reading is on screen.
		lastDisplayedGlucoValue = -1;
		mGlucoWaitingToDisplay = false;

		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Ensures Bluetooth is available and enabled.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

			// The reset button only turns the adapter off; BLEScanLoop turns it back on at its
			// next pass, because it enables the adapter whenever it finds it off.
			ImageButton bleReset = (ImageButton) findViewById(R.id.toolbar_ble_reset_button);
			mBleResetListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (mBluetoothAdapter.isEnabled())  {
						mBluetoothAdapter.disable();
					}
				}
			};
			bleReset.setOnClickListener(mBleResetListener);

			mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

			// Only on this one model string does the code demand network location; if that
			// provider is off it opens location settings and ends the process, so the app has to
			// be started again afterwards.
			Boolean requireLocation = false;
			String tabletModel = Build.MODEL;
			tabletModel = tabletModel.trim();
			if (tabletModel.equals("RCT6873W42M")) requireLocation = true;

			if (requireLocation) {
				LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					System.exit(0);
					return;
				}
			}

			// The file holds one string written by writeUTF. If it is missing, a default file is
			// written, but settingsdata stays a single space, so every tag lookup returns null and
			// the literal defaults below apply.
			String filename = "hessglucosettings.txt";
			String settingsdata = " ";
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(openFileInput(filename));
				settingsdata = dis.readUTF();
				dis.close();
			} catch (FileNotFoundException fnf) {
				try {
					createnewsettingsfile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				try { if (dis != null) dis.close(); } catch (IOException ce) {}
			}

			// Each lookup returns null when a tag is missing; the fallback literals match the
			// values createnewsettingsfile writes.
			String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr == null) deviceaddr = "0000";

			String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
			if (fliporientation == null) fliporientation = getResources().getString(R.string.English_YesNoArray_No);

			String enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
			if (enablesmartcable == null) enablesmartcable = getResources().getString(R.string.English_YesNoArray_No);

			String normallow    = getXMLTagContents(settingsdata, "<normallow>", "</normallow>");
			if (normallow == null) normallow = "80";
			String normalhigh   = getXMLTagContents(settingsdata, "<normalhigh>", "</normalhigh>");
			if (normalhigh == null) normalhigh = "180";
			String criticallow  = getXMLTagContents(settingsdata, "<criticallow>", "</criticallow>");
			if (criticallow == null) criticallow = "51";
			String criticalhigh = getXMLTagContents(settingsdata, "<criticalhigh>", "</criticalhigh>");
			if (criticalhigh == null) criticalhigh = "399";
			String reportinglow = getXMLTagContents(settingsdata, "<reportinglow>", "</reportinglow>");
			if (reportinglow == null) reportinglow = "0";
			String reportinghigh = getXMLTagContents(settingsdata, "<reportinghigh>", "</reportinghigh>");
			if (reportinghigh == null) reportinghigh = "700";

			String dispdelay = getXMLTagContents(settingsdata, "<displaydelay>", "</displaydelay>");
			if (dispdelay == null) dispdelay = "0";

			String vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
			if (vid == null) vid = "0";
			String pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
			if (pid == null) pid = "0";

			// Parsed as base 16: "0000" gives 0 and "1A2B" gives 6699.
			deviceAddress = Integer.valueOf(deviceaddr, 16);

			// Reverse portrait is the default; only a value equal to the Yes string turns the
			// screen upright.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (enablesmartcable.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
				mSmartCableEnabled = true;
			} else {
				mSmartCableEnabled = false;
			}

			// Each limit is parsed and clamped to 0..700, and each high bound is raised to at
			// least its low bound, which is set first; a value that does not parse falls back to
			// its default. For example, normalhigh "50" with normalLow 80 becomes 80.
			try {
				normalLow = Integer.parseInt(normallow);
				if(Integer.parseInt(normallow) > 700) normalLow = 700;
				if(Integer.parseInt(normallow) < 0) normalLow = 0;
			} catch (NumberFormatException e) {
				normalLow = 80;
			}
			try {
				normalHigh = Integer.parseInt(normalhigh);
				if(Integer.parseInt(normalhigh) > 700) normalHigh = 700;
				if(Integer.parseInt(normalhigh) < normalLow) normalHigh = normalLow;
			} catch (NumberFormatException e) {
				normalHigh = 180;
			}
			try {
				criticalLow = Integer.parseInt(criticallow);
				if(Integer.parseInt(criticallow) > 700) criticalLow = 700;
				if(Integer.parseInt(criticallow) < 0) criticalLow = 0;
			} catch (NumberFormatException e) {
				criticalLow = 51;
			}
			try {
				criticalHigh = Integer.parseInt(criticalhigh);
				if(Integer.parseInt(criticalhigh) > 700) criticalHigh = 700;
				if(Integer.parseInt(criticalhigh) < criticalLow) criticalHigh = criticalLow;
			} catch (NumberFormatException e) {
				criticalHigh = 399;
			}
			try {
				reportingLow = Integer.parseInt(reportinglow);
				if(Integer.parseInt(reportinglow) > 700) reportingLow = 700;
				if(Integer.parseInt(reportinglow) < 0) reportingLow = 0;
			} catch (NumberFormatException e) {
				reportingLow = 0;
			}
			try {
				reportingHigh = Integer.parseInt(reportinghigh);
				if(Integer.parseInt(reportinghigh) > 700) reportingHigh = 700;
				if(Integer.parseInt(reportinghigh) < reportingLow) reportingHigh = reportingLow;
			} catch (NumberFormatException e) {
				reportingHigh = 700;
			}
			// Delay in seconds, kept to 0..15; onMainButtonClick multiplies it by 1000.
			try {
				displayDelay = Integer.parseInt(dispdelay);
				if(Integer.parseInt(dispdelay) > 15) displayDelay = 15;
				if(Integer.parseInt(dispdelay) < 0) displayDelay = 0;
			} catch (NumberFormatException e) {
				displayDelay = 0;
			}
			// USB ids are parsed as decimal, so a hex id such as 0x2341 must be stored as 9025;
			// negative values become 0, which turns the extra match off.
			try {
				extraVendorID = Integer.parseInt(vid);
				if(Integer.parseInt(vid) < 0) extraVendorID = 0;
			} catch (NumberFormatException e) {
				extraVendorID = 0;
			}
			try {
				extraProductID = Integer.parseInt(pid);
				if(Integer.parseInt(pid) < 0) extraProductID = 0;
			} catch (NumberFormatException e) {
				extraProductID = 0;
			}

			mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			// The permission result comes back as this broadcast and is handled by mUsbReceiver,
			// together with detach events.
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION),0);

			IntentFilter mPermissionfilter = new IntentFilter(ACTION_USB_PERMISSION);
			mPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			registerReceiver(mUsbReceiver, mPermissionfilter);

			// Starts a scan every mScanTimer ms. If the adapter has been turned off, by the reset
			// button or by onScanFailed, it turns the adapter back on and tries again one period
			// later instead of stopping.
			BLEScanLoop.postDelayed(new Runnable() {
				public void run() {
					if (mBluetoothAdapter.isEnabled()) {
						scanLeAdvertisements(true);
						BLEScanLoop.postDelayed(this, mScanTimer);
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.System_EnablingBT), Toast.LENGTH_SHORT).show();
						mBluetoothAdapter.enable();
						BLEScanLoop.postDelayed(this, mScanTimer);
					}
				}
			}, mScanTimer);

			// Runs once per mTrendTimer ms on the main thread. While no USB connection is open it
			// re-enumerates, so permission is requested again on each tick until a connection
			// opens.
			TrendLoop.postDelayed(new Runnable() {
				public void run() {
					if (mConnection == null) {
						try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); toolbar_title.setTextColor(Color.WHITE); } catch (Exception e) {}
						enumerateUSBdevices();
					}
					// With the cable on, a pending button press is shown only after the strip
					// reports active; the 4000 ms delay is fixed and does not use displayDelay.
					if (mGlucoTrendMode && mSmartCableEnabled && mGlucoWaitingToDisplay && mGlucoStripActive) {
						mGlucoWaitingToDisplay = false;
						displayGlucoVitals(trendGluco, 4000);
					}
					// Moves trendGluco one step toward trendGlucoEnd every GlucoIncrementInterval
					// ticks and stops there. For start 200, end 100 and an increment of 2 per
					// tick, it reads 198, 196 and so on, reaching 100 after 50 ticks. A value
					// already outside the start..end span is left alone.
					if (mGlucoTrendMode) {
						GlucoTrendCounter = GlucoTrendCounter + 1;
						if (GlucoTrendCounter >= GlucoIncrementInterval) {
							GlucoTrendCounter = 0;
							if (trendGlucoStart > trendGlucoEnd) {
								if ((trendGluco >= trendGlucoEnd) && (trendGluco <= trendGlucoStart)) {
									trendGluco = trendGluco - GlucoIncrement;
									if (trendGluco < trendGlucoEnd) trendGluco = trendGlucoEnd;
									// A stepped value at or below 0, or at or above 700, is
									// replaced by the end value.
									if ((trendGluco <= 0) || (trendGluco >= 700)) trendGluco = trendGlucoEnd;
								}
							} else {
								if ((trendGluco >= trendGlucoStart) && (trendGluco <= trendGlucoEnd)) {
									trendGluco = trendGluco + GlucoIncrement;
									if (trendGluco > trendGlucoEnd) trendGluco = trendGlucoEnd;
									if ((trendGluco <= 0) || (trendGluco >= 700)) trendGluco = trendGlucoEnd;
								}
							}
						}
					}
					TrendLoop.postDelayed(this, mTrendTimer);
				}
			}, mTrendTimer);

		} else {
			// Without an enabled adapter nothing is set up, not even the USB receiver, and the
			// activity closes.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present...
		getMenuInflater().inflate(R.menu.hess_unit_main_toolbar_menu, menu);
		return true;
	}

	/**
	 * Menu items open the about and settings activities; other ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_about) {
			hessaboutpage();
			return true;
		}
		if (id == R.id.action_settings) {
			hesssettingspage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void hessaboutpage()    {
		Intent intent = new Intent(hess_unit_main_activity.this, hess_unit_about_activity.class);
		startActivity(intent);
	}
	public void hesssettingspage()    {
		Intent intent = new Intent(hess_unit_main_activity.this, hess_unit_settings_activity.class);
		startActivity(intent);
	}

	/**
	 * Re-reads the settings file each time the activity comes to the front, so the limits, address
	 * and cable option follow its current contents, then clears any reading and trend.
	 */
	@Override
	protected void onResume()    {
		super.onResume();

		if (clickWait + transmitClickDelay < System.currentTimeMillis())  {
			transmitClickable = true;
		}

		// Resets the title colour from any earlier packet or cable indication.
		try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); toolbar_title.setTextColor(Color.WHITE); } catch (Exception e) {}

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			String filename = "hessglucosettings.txt";
			String settingsdata = " ";
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(openFileInput(filename));
				settingsdata = dis.readUTF();
				dis.close();
			} catch (FileNotFoundException fnf) {
				// Unlike onCreate, a missing file here is only reported and not recreated; the
				// literal defaults then apply.
				Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				try { if (dis != null) dis.close(); } catch (IOException ce) {}
			}

			String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr == null) deviceaddr = "0000";
			String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
			if (fliporientation == null) fliporientation = getResources().getString(R.string.English_YesNoArray_No);

			String enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
			if (enablesmartcable == null) enablesmartcable = getResources().getString(R.string.English_YesNoArray_No);
			String normallow    = getXMLTagContents(settingsdata, "<normallow>", "</normallow>");
			if (normallow == null) normallow = "80";
			String normalhigh   = getXMLTagContents(settingsdata, "<normalhigh>", "</normalhigh>");
			if (normalhigh == null) normalhigh = "180";
			String criticallow  = getXMLTagContents(settingsdata, "<criticallow>", "</criticallow>");
			if (criticallow == null) criticallow = "51";
			String criticalhigh = getXMLTagContents(settingsdata, "<criticalhigh>", "</criticalhigh>");
			if (criticalhigh == null) criticalhigh = "399";
			String reportinglow = getXMLTagContents(settingsdata, "<reportinglow>", "</reportinglow>");
			if (reportinglow == null) reportinglow = "0";
			String reportinghigh = getXMLTagContents(settingsdata, "<reportinghigh>", "</reportinghigh>");
			if (reportinghigh == null) reportinghigh = "700";
			String dispdelay = getXMLTagContents(settingsdata, "<displaydelay>", "</displaydelay>");
			if (dispdelay == null) dispdelay = "0";

			String vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
			if (vid == null) vid = "0";
			String pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
			if (pid == null) pid = "0";

			deviceAddress = Integer.valueOf(deviceaddr, 16);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (enablesmartcable.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
				mSmartCableEnabled = true;
			} else {
				mSmartCableEnabled = false;
			}

			try {
				normalLow = Integer.parseInt(normallow);
				if(Integer.parseInt(normallow) > 700) normalLow = 700;
				if(Integer.parseInt(normallow) < 0) normalLow = 0;
			} catch (NumberFormatException e) {
				normalLow = 80;
			}
			try {
				normalHigh = Integer.parseInt(normalhigh);
				if(Integer.parseInt(normalhigh) > 700) normalHigh = 700;
				if(Integer.parseInt(normalhigh) < normalLow) normalHigh = normalLow;
			} catch (NumberFormatException e) {
				normalHigh = 180;
			}
			try {
				criticalLow = Integer.parseInt(criticallow);
				if(Integer.parseInt(criticallow) > 700) criticalLow = 700;
				if(Integer.parseInt(criticallow) < 0) criticalLow = 0;
			} catch (NumberFormatException e) {
				criticalLow = 51;
			}
			try {
				criticalHigh = Integer.parseInt(criticalhigh);
				if(Integer.parseInt(criticalhigh) > 700) criticalHigh = 700;
				if(Integer.parseInt(criticalhigh) < criticalLow) criticalHigh = criticalLow;
			} catch (NumberFormatException e) {
				criticalHigh = 399;
			}
			try {
				reportingLow = Integer.parseInt(reportinglow);
				if(Integer.parseInt(reportinglow) > 700) reportingLow = 700;
				if(Integer.parseInt(reportinglow) < 0) reportingLow = 0;
			} catch (NumberFormatException e) {
				reportingLow = 0;
			}
			try {
				reportingHigh = Integer.parseInt(reportinghigh);
				if(Integer.parseInt(reportinghigh) > 700) reportingHigh = 700;
				if(Integer.parseInt(reportinghigh) < reportingLow) reportingHigh = reportingLow;
			} catch (NumberFormatException e) {
				reportingHigh = 700;
			}
			try {
				displayDelay = Integer.parseInt(dispdelay);
				if(Integer.parseInt(dispdelay) > 15) displayDelay = 15;
				if(Integer.parseInt(dispdelay) < 0) displayDelay = 0;
			} catch (NumberFormatException e) {
				displayDelay = 0;
			}
			try {
				extraVendorID = Integer.parseInt(vid);
				if(Integer.parseInt(vid) < 0) extraVendorID = 0;
			} catch (NumberFormatException e) {
				extraVendorID = 0;
			}
			try {
				extraProductID = Integer.parseInt(pid);
				if(Integer.parseInt(pid) < 0) extraProductID = 0;
			} catch (NumberFormatException e) {
				extraProductID = 0;
			}

			// Any trend or pending display from before the pause is dropped; a new packet has to
			// start it again.
			mGlucoTrendMode = false;
			mGlucoWaitingToDisplay = false;
			mGlucoStripActive = false;
			basicGluco = 0;
			mCurrentGlucoValue.setText("---");
			mCurrentNormCrit.setText(" ");
			mCurrentReporting.setText(" ");
			lastDisplayedGlucoValue = -1;

			} else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBtIntent);
				finish();
			}
	}

	/**
	 * Clears the reading and stops any trend, so nothing stale shows when the activity returns.
	 */
	@Override
	protected void onPause()    {
		super.onPause();
		mGlucoTrendMode = false;
		mGlucoWaitingToDisplay = false;
		mGlucoStripActive = false;
		basicGluco = 0;
		mCurrentGlucoValue.setText("---");
		mCurrentNormCrit.setText(" ");
		mCurrentReporting.setText(" ");
		lastDisplayedGlucoValue = -1;
	}

	/**
	 * Stops both loops and the USB reader before releasing the connection. The receiver is
	 * registered only when Bluetooth was on in onCreate, so the unregister call is wrapped to
	 * ignore the failure in the other case.
	 */
	@Override
	public void onDestroy() {
		mStopLoop = true;
		BLEScanLoop.removeCallbacksAndMessages(null);
		TrendLoop.removeCallbacksAndMessages(null);
		stopUSBConnection();
		try { unregisterReceiver(mUsbReceiver); } catch (Exception e) {}
		finish();
		super.onDestroy();
	}

	/**
	 * In trend mode, clears the screen and then shows the current trendGluco. Without the cable it
	 * appears after displayDelay seconds; with the cable, TrendLoop shows it once the strip
	 * reports active. Clearing mGlucoStripActive here means a new cable frame must report the
	 * strip after the press. Outside trend mode, the press only clears and beeps.
	 */
	public void onMainButtonClick(View v)   {
		if (mGlucoTrendMode) {
			mCurrentGlucoValue.setText("---");
			mCurrentNormCrit.setText(" ");
			mCurrentReporting.setText(" ");
			lastDisplayedGlucoValue = -1;
			mGlucoStripActive = false;
			mGlucoBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
			if (mSmartCableEnabled) {
				mGlucoWaitingToDisplay = true;
			} else {
				mGlucoWaitingToDisplay = false;
				// A displayDelay of 5 shows the value after 5000 ms.
				displayGlucoVitals(trendGluco, displayDelay*1000);
			}
		} else {
			mGlucoTrendMode = false;
			mCurrentGlucoValue.setText("---");
			mCurrentNormCrit.setText(" ");
			mCurrentReporting.setText(" ");
			lastDisplayedGlucoValue = -1;
			mGlucoBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
		}
	}

	/**
	 * Swaps in the comment layout; the result views held in the fields are not part of the shown
	 * layout until a comment button restores the main layout.
	 */
	public void onCommentButtonClick(View v)   {
		setContentView(R.layout.hess_unit_comment_display);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
	}

	/**
	 * Shows a toast and restores the main layout; no comment text is read here. setContentView
	 * builds new views, so the fields and the reset listener are bound again, then the last
	 * reading is redrawn with the same labels as displayGlucoVitals but without the tone.
	 */
	public void onCommentLogButtonClick(View v)   {
		Toast.makeText(this, getResources().getString(R.string.Main_CommentsLogged), Toast.LENGTH_SHORT).show();
		setContentView(R.layout.hess_unit_main_display);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		findViewById(R.id.toolbar_ble_reset_button).setOnClickListener(mBleResetListener);
		mCurrentGlucoValue = (TextView) findViewById(R.id.glucocurrent);
		mCurrentGlucoValue.setText("---");
		mCurrentNormCrit = (TextView) findViewById(R.id.gluconormcrit);
		mCurrentNormCrit.setText(" ");
		mCurrentReporting = (TextView) findViewById(R.id.glucoreporting);
		mCurrentReporting.setText(" ");

		if (lastDisplayedGlucoValue >= 0) {
			mCurrentGlucoValue.setText(String.valueOf(lastDisplayedGlucoValue));
			if((lastDisplayedGlucoValue < normalLow) || (lastDisplayedGlucoValue > normalHigh)) mCurrentNormCrit.setText(getResources().getString(R.string.Main_OutNormal));
			// Written after the normal label into the same view, so a critical value shows only
			// the critical label.
			if((lastDisplayedGlucoValue < criticalLow) || (lastDisplayedGlucoValue > criticalHigh)) mCurrentNormCrit.setText(getResources().getString(R.string.Main_OutCritical));
			if((lastDisplayedGlucoValue < reportingLow) || (lastDisplayedGlucoValue > reportingHigh)) mCurrentReporting.setText(getResources().getString(R.string.Main_OutReportable));
			// Below 10 shows LO and above 600 shows HI in place of the number; the labels set
			// above still apply.
			if(lastDisplayedGlucoValue < 10) mCurrentGlucoValue.setText(getResources().getString(R.string.Main_LO));
			if(lastDisplayedGlucoValue > 600) mCurrentGlucoValue.setText(getResources().getString(R.string.Main_HI));
		}
	}

	/**
	 * Same steps as onCommentLogButtonClick, without the toast.
	 */
	public void onCommentCancelButtonClick(View v)   {
		setContentView(R.layout.hess_unit_main_display);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		findViewById(R.id.toolbar_ble_reset_button).setOnClickListener(mBleResetListener);
		mCurrentGlucoValue = (TextView) findViewById(R.id.glucocurrent);
		mCurrentGlucoValue.setText("---");
		mCurrentNormCrit = (TextView) findViewById(R.id.gluconormcrit);
		mCurrentNormCrit.setText(" ");
		mCurrentReporting = (TextView) findViewById(R.id.glucoreporting);
		mCurrentReporting.setText(" ");

		if (lastDisplayedGlucoValue >= 0) {
			mCurrentGlucoValue.setText(String.valueOf(lastDisplayedGlucoValue));
			if((lastDisplayedGlucoValue < normalLow) || (lastDisplayedGlucoValue > normalHigh)) mCurrentNormCrit.setText(getResources().getString(R.string.Main_OutNormal));
			if((lastDisplayedGlucoValue < criticalLow) || (lastDisplayedGlucoValue > criticalHigh)) mCurrentNormCrit.setText(getResources().getString(R.string.Main_OutCritical));
			if((lastDisplayedGlucoValue < reportingLow) || (lastDisplayedGlucoValue > reportingHigh)) mCurrentReporting.setText(getResources().getString(R.string.Main_OutReportable));
			if(lastDisplayedGlucoValue < 10) mCurrentGlucoValue.setText(getResources().getString(R.string.Main_LO));
			if(lastDisplayedGlucoValue > 600) mCurrentGlucoValue.setText(getResources().getString(R.string.Main_HI));
		}
	}


	/**
	 * Writes the default settings as one UTF string of tag pairs; the values match the fallbacks
	 * in onCreate and onResume, and MODE_PRIVATE replaces any existing file.
	 */
	public void createnewsettingsfile() throws IOException {

		String filename;
		String tofile;
		DataOutputStream dos;

		filename = "hessglucosettings.txt";
		tofile = "<deviceaddr>0000</deviceaddr>";
		tofile = tofile + "<fliporientation>No</fliporientation>";
		tofile = tofile + "<enablesmartcable>No</enablesmartcable>";
		tofile = tofile + "<normallow>80</normallow>";
		tofile = tofile + "<normalhigh>180</normalhigh>";
		tofile = tofile + "<criticallow>51</criticallow>";
		tofile = tofile + "<criticalhigh>399</criticalhigh>";
		tofile = tofile + "<reportinglow>0</reportinglow>";
		tofile = tofile + "<reportinghigh>700</reportinghigh>";
		tofile = tofile + "<displaydelay>0</displaydelay>";
		tofile = tofile + "<extravendorid>0</extravendorid>";
		tofile = tofile + "<extraproductid>0</extraproductid>";
		dos = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
		dos.writeUTF(tofile);
		dos.close();
	}

	/**
	 * Returns the text between the first startTag and the first endTag, or null if either is
	 * missing. For "<normallow>80</normallow>" and the normallow tags, it returns "80".
	 */
	public String getXMLTagContents(String data, String startTag, String endTag)   {
		String tagContents;
		tagContents = null;
		int taStart = data.indexOf(startTag);
		int taEnd = data.indexOf(endTag);
		if ((taStart >= 0) && (taEnd >= 0))		{
			tagContents = data.substring(startTag.length() + taStart, taEnd);
		}
		return tagContents;
	}

	/**
	 * With true, schedules a stop after mScanPeriod ms and starts a low-latency scan; with false,
	 * stops at once. Both the start and the stop are skipped while the adapter is off.
	 */
	private void scanLeAdvertisements(final boolean enable) {

		// Stops scanning after a pre-defined scan period.
		if (enable) {
			mBLEScanStopHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					if (mBluetoothAdapter.isEnabled()) {
						mBluetoothLeScanner.stopScan(mScanCallback);
					}
				}
			}, mScanPeriod);

			mScanning = true;

			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(ble_uuid))).build();

			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
			}

		} else {

			mScanning = false;
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothLeScanner.stopScan(mScanCallback);
			}
		}
	}

	/**
	 * Each result is decoded by constructPacket, and only a new packet with a correct checksum and
	 * a matching type and address is acted on.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
         super.onScanResult(callbackType, result);

			if ((result != null) && (result.getScanRecord() != null)) {

				// The packet bytes are taken from the scan record's text form, not from its byte
				// accessors.
				String advertData = result.getScanRecord().toString();
				// Filled only when constructPacket finds at least 23 tokens.
				byte[] thePacket = new byte[23];
				int packetStatus = constructPacket(advertData, thePacket, lastValidPacket);

                // Java bytes are signed; adding 256 to a negative value gives the unsigned 0..255
                // value, so -1 becomes 255.
                int transmitDeviceType = thePacket[3];
                if (transmitDeviceType < 0) transmitDeviceType = transmitDeviceType + 256;


				if (packetStatus == 0) {
					if (transmitDeviceType == deviceType) {
						int transmitDeviceMSB = thePacket[4];
						if (transmitDeviceMSB < 0) transmitDeviceMSB = transmitDeviceMSB + 256;
						int transmitDeviceLSB = thePacket[5];
						if (transmitDeviceLSB < 0) transmitDeviceLSB = transmitDeviceLSB + 256;
						// Big-endian: bytes 0x01 and 0x2C give 300. An address of 65535 matches
						// every configured address.
						int transmitDeviceAddress = (transmitDeviceMSB * 256) + transmitDeviceLSB;
						if ((transmitDeviceAddress == deviceAddress) || (transmitDeviceAddress == 65535)) {

							// The title turns cyan for 1500 ms on each accepted packet; the green
							// set by uiHandler does not replace cyan.
							try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); toolbar_title.setTextColor(Color.CYAN); } catch (Exception e) {}
							Handler PacketIndicator = new Handler();
							PacketIndicator.postDelayed(new Runnable() {
								public void run() {
									try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); toolbar_title.setTextColor(Color.WHITE); } catch (Exception e) {}
								}
							}, 1500);

							// Saved before acting on the packet, so the same advertisement seen
							// again returns status 2 and is ignored.
							for (int i=0; i < 23; i++)  {
								lastValidPacket[i] = thePacket[i];
							}

							int transType = thePacket[6];
							if (transType < 0) transType = transType + 256;

							// Type 0 clears the display and ends any trend.
							if (transType == 0x00) {
								mGlucoTrendMode = false;
                                basicGluco = 0;
								mCurrentGlucoValue.setText("---");
								mCurrentNormCrit.setText(" ");
								mCurrentReporting.setText(" ");
								lastDisplayedGlucoValue = -1;
							}
							// Type 1 carries one reading in bytes 7-8, clamped to 0..700 and shown
							// after 1000 ms.
							if (transType == 0x01) {
								mGlucoTrendMode = false;
								int glucoMSB = thePacket[7];
								if (glucoMSB < 0) glucoMSB = glucoMSB + 256;
								int glucoLSB = thePacket[8];
								if (glucoLSB < 0) glucoLSB = glucoLSB + 256;
								int glucoValue = (glucoMSB * 256) + glucoLSB;
								if (glucoValue > 700) glucoValue = 700;
								if (glucoValue < 1) glucoValue = 0;
								basicGluco = glucoValue;
								displayGlucoVitals(glucoValue, 1000);
							}
							// Type 2 starts a trend: the start value is in bytes 7-8, the end in
							// 9-10 and the duration in ticks in byte 11; a nonzero byte 12
							// continues from the current trendGluco.
							if (transType == 0x02) {
								int startglucoMSB = thePacket[7];
								if (startglucoMSB < 0) startglucoMSB = startglucoMSB + 256;
								int startglucoLSB = thePacket[8];
								if (startglucoLSB < 0) startglucoLSB = startglucoLSB + 256;
								int endglucoMSB = thePacket[9];
								if (endglucoMSB < 0) endglucoMSB = endglucoMSB + 256;
								int endglucoLSB = thePacket[10];
								if (endglucoLSB < 0) endglucoLSB = endglucoLSB + 256;
								int glucoDuration = thePacket[11];
								if (glucoDuration < 0) glucoDuration = glucoDuration + 256;
								int glucoUseExisting = thePacket[12];
								if (glucoUseExisting < 0) glucoUseExisting = glucoUseExisting + 256;

								trendGlucoStart = (startglucoMSB * 256) + startglucoLSB;
								if (trendGlucoStart < 1) trendGlucoStart = 0;
								if (trendGlucoStart > 700) trendGlucoStart = 700;
								trendGlucoEnd = (endglucoMSB * 256) + endglucoLSB;
								if (trendGlucoEnd < 1) trendGlucoEnd = 0;
								if (trendGlucoEnd > 700) trendGlucoEnd = 700;
								trendGlucoDuration = glucoDuration;
								if (trendGlucoDuration < 1) trendGlucoDuration = 1;
								// Continuing replaces the packet's start with the current value,
								// so a new trend carries on from the one already running;
								// otherwise the current value jumps to the new start.
								if (glucoUseExisting > 0) {
									if ((trendGluco >= 0) && (trendGluco <= 700)) {
										trendGlucoStart = trendGluco;
									}
								} else {
									if ((trendGluco >= 0) && (trendGluco <= 700)) {
										trendGluco = trendGlucoStart;
									}
								}

								// Splits the distance over the duration with integer division.
								// From 200 to 100 in 50 ticks gives 2 per tick. Over 200 ticks the
								// step would be 0, so it becomes 1 every 2 ticks (200/100),
								// reaching the end in about the same time.
								if (trendGlucoStart > trendGlucoEnd) {
									GlucoIncrement = (trendGlucoStart - trendGlucoEnd) / trendGlucoDuration;
									GlucoIncrementInterval = 1;
									if (GlucoIncrement < 1) {
										GlucoIncrement = 1;
										GlucoIncrementInterval = trendGlucoDuration / (trendGlucoStart - trendGlucoEnd);
									}
								} else {
									GlucoIncrement = (trendGlucoEnd - trendGlucoStart) / trendGlucoDuration;
									GlucoIncrementInterval = 1;
									if (GlucoIncrement < 1) {
										GlucoIncrement = 1;
										// Equal start and end give interval 0, so a step runs on
										// every tick, but the value is capped at the end and stays
										// there.
										if (trendGlucoStart == trendGlucoEnd) {
											GlucoIncrementInterval = 0;
										} else {
											GlucoIncrementInterval = trendGlucoDuration / (trendGlucoEnd - trendGlucoStart);
										}
									}
								}
								// Restarts the tick count, so the first step comes a full interval
								// after the packet.
								GlucoTrendCounter = 0;
								mGlucoTrendMode = true;
							}
						}
					}
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		// A failed scan turns Bluetooth off; BLEScanLoop turns it back on at its next pass.
		@Override
		public void onScanFailed(int errorCode) {
			Log.e( "BLE", "Discovery onScanFailed: " + errorCode );
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}
			super.onScanFailed(errorCode);
		}

	};

	// Returns 0 for a new valid packet, 1 for a checksum error, 2 for a repeat of the last valid
	// packet and 3 when no usable manufacturer specific data was found.
	private int constructPacket(String data, byte[] thePacket, byte[] lastValidPacket) {
		int toPacketData, packetStatus=3;
		byte transmitChecksum;
		String msdBytes;

		// The 26 added to msdStart is the length of the key text, so msdBytes starts right after
		// the "="; the first bracketed list after that point holds the bytes.
		int msdStart = data.indexOf("mManufacturerSpecificData=");
		if (msdStart >= 0) {
			toPacketData = 26;
			msdBytes = data.substring(msdStart + toPacketData);
			int msdEnd = msdBytes.indexOf("]");
			int msdBegin = msdBytes.indexOf("[");
			msdBytes = msdBytes.substring(msdBegin+1, msdEnd);
			if (msdBytes.length() < 1) {msdBytes = "No MS Data";}
		} else {
			msdBytes = "No MS Data";
		}

		// With no data the single token is too short for the length check, giving status 3.
		String[] theBytes = msdBytes.split(",");

        int checksum = 0;
        // At least 23 tokens are needed, and only the first 23 are kept.
        if (theBytes.length > 22) {
            for (int i = 0; i < theBytes.length; i++) {
                // Tokens are signed decimals such as "-56". The byte cast keeps the low eight bits
                // (-56 is 0xC8, 200 unsigned).
                int convertToInt = Integer.parseInt(theBytes[i].trim());
                if (i < 23) {
                    thePacket[i] = (byte) convertToInt;
                    int checksumByte = thePacket[i] & 0xFF;
                    if (i < 22) checksum = checksum + checksumByte;
                }
            }

            transmitChecksum = thePacket[22];

            // The last byte must equal 0xFF minus the low byte of the sum of bytes 0-21. A sum of
            // 0x1234 has low byte 0x34, so the byte must be 0xCB.
            packetStatus = 1;
            if (transmitChecksum == (byte)(0xFF - (checksum & 0xFF))) {
                packetStatus = 2;
                // A valid packet that differs from lastValidPacket in any byte is new (0); an
                // identical one is a repeat (2).
                for (int i = 0; i < 23; i++) {
                    if (thePacket[i] != lastValidPacket[i]) packetStatus = 0;
                }
            }

            }
		return packetStatus;
	}

	/**
	 * Posts the update after delay ms on a new Handler, and each call posts its own runnable. The
	 * value shown is stored in lastDisplayedGlucoValue so the comment screens can redraw it. With
	 * the default limits, 45 is below normalLow 80 and below criticalLow 51, so the critical label
	 * replaces the normal one; it is inside 0..700, so no reportable label is set.
	 */
	public void displayGlucoVitals(final int glucoValue, int delay) {
		Handler DisplayGluco = new Handler();
		DisplayGluco .postDelayed(new Runnable() {
			public void run() {
				mCurrentNormCrit.setText(" ");
				mCurrentReporting.setText(" ");
				lastDisplayedGlucoValue = glucoValue;
				mCurrentGlucoValue.setText(String.valueOf(glucoValue));

				if((glucoValue < normalLow) || (glucoValue > normalHigh)) mCurrentNormCrit.setText(getResources().getString(R.string.Main_OutNormal));
				if((glucoValue < criticalLow) || (glucoValue > criticalHigh)) mCurrentNormCrit.setText(getResources().getString(R.string.Main_OutCritical));
				if((glucoValue < reportingLow) || (glucoValue > reportingHigh)) mCurrentReporting.setText(getResources().getString(R.string.Main_OutReportable));
				if(glucoValue < 10) mCurrentGlucoValue.setText(getResources().getString(R.string.Main_LO));
				if(glucoValue > 600) mCurrentGlucoValue.setText(getResources().getString(R.string.Main_HI));

				mGlucoBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 1000);
			}
		}, delay);
	}

	/**
	 * Built on the main thread with the activity, so frames sent from the reader thread are
	 * handled where views can be changed. A frame is 0x7E, length, payload, checksum; frame byte 2
	 * is the accessory type and byte 3 its status. For example, frame 7E 02 02 01 FC sets the
	 * strip active.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		public void handleMessage(Message theMsg) {
			byte[] theData = theMsg.getData().getByteArray("uiKey");
			if ((theData != null) && (theData.length > 3)) {
				int accessoryType = theData[2] & 0xFF;
				if (accessoryType == 2) {
					// Green marks cable activity, unless a BLE packet has just turned the title
					// cyan.
					try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); if (toolbar_title.getCurrentTextColor() != Color.CYAN) toolbar_title.setTextColor(Color.GREEN); } catch (Exception e) {}
					int accessoryStatus = theData[3] & 0xFF;
					int glucoStripState = accessoryStatus & 0x01;

					if (glucoStripState == 1) {
						mGlucoStripActive = true;
					} else {
						mGlucoStripActive = false;
					}
				}
			}
		}
	};

	/**
	 * Opens the permitted device, claims interface 0 and starts a reader thread. Success is judged
	 * by the second claimInterface call, made with force off; on failure the connection is closed
	 * and set back to null, so TrendLoop enumerates again.
	 */
	private void startUSBConnection()   {
		try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); toolbar_title.setTextColor(Color.WHITE); } catch (Exception e) {}
		if (UsbDeviceHasPermission) {
			mInterface = mDevice.getInterface(0);
			mEndpoint = mInterface.getEndpoint(0);
			mConnection = mManager.openDevice(mDevice);
			if (mConnection != null) {
				mConnection.claimInterface(mInterface, forceClaim);
				if (mConnection.claimInterface(mInterface, false)) {
					mStopLoop = false;
					mLoop = new UsbSerialRunnable();
					mUsbThread = new Thread(mLoop);
					mUsbThread.start();
					if (mConnection != null) {
						Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Attached), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedClaim), Toast.LENGTH_SHORT).show();
					mConnection.close();
					mConnection = null;
				}
			} else {
				Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedOpen), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Ends the reader by setting mStopLoop, which the thread checks between bytes and reads, then
	 * releases and closes the connection. mConnection becomes null, so TrendLoop starts polling
	 * for the cable again.
	 */
	private void stopUSBConnection()   {
		try { TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title); toolbar_title.setTextColor(Color.WHITE); } catch (Exception e) {}
		mStopLoop = true;
		ByteBufferIndex = 0;
		completeMessage = false;
		if (mDevice != null) {
			mDevice = null;
		}
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			if (mInterface != null) {
				mInterface = null;
			}
			mConnection.close();
			mConnection = null;
		}
	}

	// Reads framed messages (0x7E, length, payload, checksum) from the USB smart cable.
	private class UsbSerialRunnable implements Runnable {

		@SuppressLint("HandlerLeak")
		Handler usbSerialHandler = new Handler() {
			public void handleMessage(Message theMsg) {

			}
		};

		/**
		 * Reads bytes from the cable's bulk IN endpoint and assembles one frame at a time. A frame
		 * starts at a 0x7E byte, the next byte gives the payload length, the payload follows, and
		 * the byte after it is the checksum. A complete frame with a matching checksum is sent to
		 * uiHandler; the buffer is then cleared and parsing resumes with the unread bytes of the
		 * last read.
		 */
		public void run() {
			final int MAX_USB_SERIAL_READ = 4096;
			UsbEndpoint epIN = null;
			int TIMEOUT = 0;

			byte[] ByteBuffer = new byte[MAX_USB_SERIAL_READ];  // Buffer for storing all the received bytes
			// Bytes of the last read that follow a completed frame are kept for the next pass.
			byte[] receivedBytes = new byte[MAX_USB_SERIAL_READ];
			int lenTransferred = 0;
			int nextByte = 0;

			// The last bulk IN endpoint found on any interface is used; when gatewayFound is not
			// 1, no endpoint is set and no reads happen.
			if (gatewayFound == 1) {
				for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
					for (int e = 0; e < mDevice.getInterface(i).getEndpointCount(); e++) {
						if (mDevice.getInterface(i).getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (mDevice.getInterface(i).getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN) {
								epIN = mDevice.getInterface(i).getEndpoint(e);
							}
						}
					}
				}

				// Fixed setup requests sent once before the first read.
				mConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
				mConnection.controlTransfer(0x21, 32, 0, 0, new byte[]{(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08}, 7, 0);
				mConnection.controlTransfer(0x21, 34, 1, 0, null, 0, 0);
			}
			// The inner loop runs until a frame is complete, then breaks so the outer loop checks
			// mStopLoop again.
			while (!mStopLoop) {
				while (true) {
					// Each stop check resets the shared parser state before returning, so a later
					// reader starts clean.
					if (mStopLoop) {
						ByteBufferIndex = 0;
						completeMessage = false;
						frameInProcess = false;
						return;
					}

					if (completeMessage) {
						byte[] transferBytes;
						if (completeMessage) {
							// ByteBufferIndex here is length+2, the checksum's slot, so the copy
							// includes the checksum.
							transferBytes = new byte[ByteBufferIndex + 1];
							int checksum = 0;
							for (int i = 0; i < ByteBufferIndex + 1; i++) {
								if (mStopLoop) {
									ByteBufferIndex = 0;
									completeMessage = false;
									frameInProcess = false;
									return;
								}
								// Only payload bytes, at indexes 2 to length+1, count toward the
								// checksum; the start byte and length byte do not.
								if ((i > 1) && (i < frameInProcessDataLength + 2)) {
									int checksumByte = ByteBuffer[i] & 0xFF;
									checksum = checksum + checksumByte;
								}
								transferBytes[i] = ByteBuffer[i];
							}
							// Same rule as for BLE packets: with length 2 and payload 02 01 the
							// sum is 3, so the checksum byte must be 0xFC. A frame that fails the
							// check is dropped without notice.
							int testchecksum = 0xFF - (checksum & 0xFF);
							if (testchecksum == (transferBytes[frameInProcessDataLength + 2] & 0xFF)) {
								Bundle uiBundle = new Bundle();
								uiBundle.putByteArray("uiKey", transferBytes);
								Message uiMsg = Message.obtain();
								uiMsg.setData(uiBundle);
								uiHandler.sendMessage(uiMsg);
							}
							for (int i = 0; i < ByteBufferIndex; i++) {
								if (mStopLoop) {
									ByteBufferIndex = 0;
									completeMessage = false;
									frameInProcess = false;
									return;
								}
								ByteBuffer[i] = 0;
							}
							completeMessage = false;
							frameInProcess = false;
						}
						break;
					}

					// A new read happens only after every byte of the previous read is used, so
					// bytes after a completed frame are parsed on the next pass.
					if (nextByte >= lenTransferred) {
						nextByte = 0;
						lenTransferred = 0;
						if ((epIN != null) && (mConnection != null)) {
							// Timeout 0 is passed; the stop flag is checked again only after this
							// call returns.
							lenTransferred = mConnection.bulkTransfer(epIN, receivedBytes, receivedBytes.length, TIMEOUT);
						}
					}
					if (lenTransferred > 0) {
						for (int i = nextByte; i < lenTransferred; i++) {
							// Advanced before any break, so the byte that completes a frame is not
							// parsed again.
							nextByte = i + 1;
							if (mStopLoop) {
								ByteBufferIndex = 0;
								completeMessage = false;
								frameInProcess = false;
								return;
							}
							// The in-frame checks run before the 0x7E check, so a start byte is
							// not also taken as a length in the same pass.
							if (frameInProcess) {
								// Past the payload, this byte is the checksum; ByteBufferIndex
								// stays at its slot, length+2.
								if (ByteBufferIndex > frameInProcessDataLength + 1) {
									ByteBuffer[ByteBufferIndex] = receivedBytes[i];  // Get the checksum byte putting it in the transfer buffer.
									completeMessage = true;
									break;
								}
								// The payload check runs before the length check, so the length
								// byte, stored at index 1 just below, is not also stored as
								// payload in the same pass.
								if ((ByteBufferIndex > 1) && (ByteBufferIndex < frameInProcessDataLength + 2)) {
									ByteBuffer[ByteBufferIndex] = receivedBytes[i];  // Store a payload byte while still processing a message sequence
									ByteBufferIndex++;
								}  // Store the length byte when ByteBufferIndex = 1
								if (ByteBufferIndex == 1) {
									ByteBuffer[ByteBufferIndex] = receivedBytes[i];
									ByteBufferIndex++;
									// Masked to 0..255.
									frameInProcessDataLength = ByteBuffer[1] & 0xFF;
									if (frameInProcessDataLength > MAX_USB_SERIAL_READ) {
										frameInProcessDataLength = 0;
										frameInProcess = false;
									}
								}
							}
							// A 0x7E starts a frame only when none is in progress, so a 0x7E
							// inside a payload is stored as data.
							if ((receivedBytes[i] & 0xFF) == 0x7E) {
								if (!frameInProcess) { // Check for valid UI Command start of packet first
									ByteBufferIndex = 0; //Initialize the ByteBuffer index
									frameInProcess = true; // Toggle on processing of a frame in progress
									ByteBuffer[ByteBufferIndex] = receivedBytes[i]; // Save the incoming byte in the transfer buffer
									ByteBufferIndex++; // Increment the transfer buffer pointer
								}
							}
						}
					}
				}
			}
			ByteBufferIndex = 0;
			completeMessage = false;
			frameInProcess = false;
		}
	}

	/**
	 * Called from TrendLoop whenever no connection is open; each match triggers a permission
	 * request whose answer arrives later in mUsbReceiver.
	 */
	private void enumerateUSBdevices()   {
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// gatewayFound is reset only when at least one device is attached.
		if (deviceIterator.hasNext()) {
			gatewayFound = 0;
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();
				final Integer VendorID = device.getVendorId();
				final Integer ProductID = device.getProductId();
				// The listed vendor/product pairs, plus the optional pair from settings, mark a
				// device as the smart cable. Any other device is only reported in a toast with
				// decimal ids. gatewayFound stays 1 once any device in the list is the cable.
				boolean deviceFound = false;
				if (VendorID == 0x2341 && ProductID == 0x0043) {
					deviceFound = true;
				}
				if (VendorID == 0x238a && ProductID == 0x800e) {
					deviceFound = true;
				}
				// The extra pair is checked only when both ids are above 0, so the default of 0
				// leaves it off.
				if ((extraVendorID > 0) && (extraProductID > 0)) {
					if (VendorID == extraVendorID && ProductID == extraProductID) {
						deviceFound = true;
					}
				}
				if (deviceFound) {
					gatewayFound = 1;
					accessoryName = getResources().getString(R.string.USB_USBSmartCable);
					mManager.requestPermission(device, mPermissionIntent);
				} else {
					// Unmatched devices are shown with decimal ids on every tick while no
					// connection is open.
					Toast.makeText(getBaseContext(), "Found: " + VendorID + "/" + ProductID, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles the permission result and the detach events registered in onCreate.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// Opens a connection only when none exists, so a grant that arrives after a
					// connection is open is ignored.
					if (mConnection == null) {
						mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						UsbDeviceHasPermission = mManager.hasPermission(mDevice);
						startUSBConnection();
					}
				}
			}
			// Any detach closes the connection; the detached device is not compared with mDevice.
			// TrendLoop then looks for the cable again.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Detached),	Toast.LENGTH_SHORT).show();
				// The name goes back to the unknown label until enumeration matches a cable again.
				accessoryName = getResources().getString(R.string.USB_UnknownSmartCable);
				stopUSBConnection();
			}
		}
	};
}
