/*
 * Shows and edits the unit's settings, which are kept in a private app file as one length-prefixed
 * UTF string of concatenated tag pairs such as <normallow>80</normallow>. onCreate builds the
 * screen and reads that file. It pulls each value out with getXMLTagContents and fills ten text
 * fields and two Yes/No spinners, using a built-in default for any tag that is missing. A click
 * routes through onSettingsUpdateClick to hesssettingsupdate. That method reads every view back,
 * clamps or replaces invalid entries, shows the corrected values, rebuilds the whole string and
 * overwrites the file. The spinner fields are assigned in onCreate and read on save, so a save
 * depends on onCreate having run first.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class hess_unit_settings_activity extends ActionBarActivity {
    /**
     * The file is read only once, here. If it does not exist yet, a toast is shown and the fields
     * and spinners keep the values set by setContentView, because the per-tag defaults below are
     * applied only after a successful read.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String filename = "hessglucosettings.txt";
        setContentView(R.layout.hess_unit_settings_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow enabled here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One adapter instance backs both spinners, so both offer the same Yes/No entries in the
        // same order.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,R.array.yesno_array,
                R.layout.hess_spinner_item);

        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mFlipOrientation = (Spinner) findViewById(R.id.fliporientation);
        mFlipOrientation.setAdapter(yesnoAdapter);
        mEnableSmartCable = (Spinner) findViewById(R.id.enablesmartcable);
        mEnableSmartCable.setAdapter(yesnoAdapter);

        // Declared outside the try so the IOException handler can still close it.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(openFileInput(filename));
            // This must mirror the writeUTF in hesssettingsupdate: it reads the two-byte length
            // written there, then that many bytes of modified UTF-8, as one string.
            String settingsdata = dis.readUTF();
            dis.close();

            String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            // Each lookup falls back to a default when its tag is absent, so a file holding fewer
            // tags still loads. These defaults are the same values hesssettingsupdate saves for
            // unparseable input.
            if(deviceaddr == null) deviceaddr = "0000";
            String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if(fliporientation == null) fliporientation = getResources().getString(R.string.English_YesNoArray_No);
            String enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
            if(enablesmartcable == null) enablesmartcable = getResources().getString(R.string.English_YesNoArray_No);
            String normallow = getXMLTagContents(settingsdata, "<normallow>", "</normallow>");
            if(normallow == null) normallow = "80";
            String normalhigh = getXMLTagContents(settingsdata, "<normalhigh>", "</normalhigh>");
            if(normalhigh == null) normalhigh = "180";
            String criticallow = getXMLTagContents(settingsdata, "<criticallow>", "</criticallow>");
            if(criticallow == null) criticallow = "51";
            String criticalhigh = getXMLTagContents(settingsdata, "<criticalhigh>", "</criticalhigh>");
            if(criticalhigh == null) criticalhigh = "399";
            String reportinglow = getXMLTagContents(settingsdata, "<reportinglow>", "</reportinglow>");
            if(reportinglow == null) reportinglow = "0";
            String reportinghigh = getXMLTagContents(settingsdata, "<reportinghigh>", "</reportinghigh>");
            if(reportinghigh == null) reportinghigh = "700";
            String dispdelay = getXMLTagContents(settingsdata, "<displaydelay>", "</displaydelay>");
            if(dispdelay == null) dispdelay = "0";
            String vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
            if(vid == null) vid = "0";
            String pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
            if(pid == null) pid = "0";
            EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
            editDeviceAddr.setText(deviceaddr);
            // The file holds the English Yes/No strings, so the comparison uses the English
            // resource. Position 0 is treated as Yes and 1 as No, which relies on that order in
            // the yes/no array. Any other stored text selects No.
            if(fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mFlipOrientation.setSelection(0);
            }
            else {
                mFlipOrientation.setSelection(1);
            }
            if(enablesmartcable.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mEnableSmartCable.setSelection(0);
            }
            else {
                mEnableSmartCable.setSelection(1);
            }
            EditText editNormalLow = (EditText) findViewById(R.id.normallow);
            editNormalLow.setText(normallow);
            EditText editNormalHigh = (EditText) findViewById(R.id.normalhigh);
            editNormalHigh.setText(normalhigh);
            EditText editCriticalLow = (EditText) findViewById(R.id.criticallow);
            editCriticalLow.setText(criticallow);
            EditText editCriticalHigh = (EditText) findViewById(R.id.criticalhigh);
            editCriticalHigh.setText(criticalhigh);
            EditText editReportingLow = (EditText) findViewById(R.id.reportinglow);
            editReportingLow.setText(reportinglow);
            EditText editReportingHigh = (EditText) findViewById(R.id.reportinghigh);
            editReportingHigh.setText(reportinghigh);
            EditText editDispDelay = (EditText) findViewById(R.id.dispdelay);
            editDispDelay.setText(dispdelay);
            EditText editVendorID = (EditText) findViewById(R.id.vendorid);
            editVendorID.setText(vid);
            EditText editProductID = (EditText) findViewById(R.id.productid);
            editProductID.setText(pid);

        }
        catch(FileNotFoundException e) {
            // A missing file only produces a toast, with no stack trace, unlike the read failure
            // below.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        }
        catch(IOException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // dis is non-null only when openFileInput succeeded, so this closes a stream whose
            // readUTF failed. An exception from this close is ignored.
            try { if (dis != null) dis.close(); } catch (IOException ce) {}
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        // finish ends this activity without saving anything. Returning true reports the Up
        // navigation as handled.
        finish();
        return true;
    }
    /**
     * Fields are validated in a fixed order because each high bound is compared against its low
     * bound after that low bound has been corrected. Every corrected value is pushed back into its
     * field with setText, so the screen shows what is stored.
     */
    public void hesssettingsupdate() throws IOException{

        EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
        EditText editNormalLow = (EditText) findViewById(R.id.normallow);
        EditText editNormalHigh = (EditText) findViewById(R.id.normalhigh);
        EditText editCriticalLow = (EditText) findViewById(R.id.criticallow);
        EditText editCriticalHigh = (EditText) findViewById(R.id.criticalhigh);
        EditText editReportingLow = (EditText) findViewById(R.id.reportinglow);
        EditText editReportingHigh = (EditText) findViewById(R.id.reportinghigh);
        EditText editDispDelay = (EditText) findViewById(R.id.dispdelay);
        EditText editVendorID = (EditText) findViewById(R.id.vendorid);
        EditText editProductID = (EditText) findViewById(R.id.productid);

        String updatedDeviceAddr = editDeviceAddr.getText().toString();
        // The main screen reads the address as hexadecimal, so anything but four hex digits,
        // including empty text, is saved as "0000".
        if(!updatedDeviceAddr.matches("[0-9A-Fa-f]{4}")) { updatedDeviceAddr = "0000"; }
        editDeviceAddr.setText(updatedDeviceAddr);

        String updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_No);
        // The spinner shows the localized Yes text, but the file always stores the English Yes/No
        // strings, so the saved value does not depend on the display language. Any selection other
        // than the localized Yes is stored as the English No.
        if(mFlipOrientation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_Yes);

        String updatedEnableSmartCable = getResources().getString(R.string.English_YesNoArray_No);
        if(mEnableSmartCable.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            updatedEnableSmartCable = getResources().getString(R.string.English_YesNoArray_Yes);

        String updatedNormalLow = editNormalLow.getText().toString();
        String updatedNormalHigh = editNormalHigh.getText().toString();
        String updatedCriticalLow = editCriticalLow.getText().toString();
        String updatedCriticalHigh = editCriticalHigh.getText().toString();
        String updatedReportingLow = editReportingLow.getText().toString();
        String updatedReportingHigh = editReportingHigh.getText().toString();
        String updatedDispDelay = editDispDelay.getText().toString();
        try {
            // parseInt throws for empty text, non-digits or values outside int range, and all of
            // those fall to the catch default. For example "abc" becomes "80", "900" becomes "700"
            // and "-5" becomes "0".
            if(Integer.parseInt(updatedNormalLow) > 700) {
                updatedNormalLow = "700";
                editNormalLow.setText(updatedNormalLow);
            }
            if(Integer.parseInt(updatedNormalLow) < 0) {
                updatedNormalLow = "0";
                editNormalLow.setText(updatedNormalLow);
            }
        }
        catch(NumberFormatException e) {
            updatedNormalLow = "80";
            editNormalLow.setText(updatedNormalLow);
        }
        try {
            if(Integer.parseInt(updatedNormalHigh) > 700) {
                updatedNormalHigh = "700";
                editNormalHigh.setText(updatedNormalHigh);
            }
            // updatedNormalLow has already been clamped here, so a high value below it is raised
            // to it. For example, low "250" with high "120" saves as 250 and 250.
            if(Integer.parseInt(updatedNormalHigh) < Integer.parseInt(updatedNormalLow)) {
                updatedNormalHigh = updatedNormalLow;
                editNormalHigh.setText(updatedNormalHigh);
            }
        }
        catch(NumberFormatException e) {
            updatedNormalHigh = "180";
            editNormalHigh.setText(updatedNormalHigh);
        }
        try {
            // Same rule as the normal low value: clamp to 0..700, with 51 for unparseable text.
            if(Integer.parseInt(updatedCriticalLow) > 700) {
                updatedCriticalLow = "700";
                editCriticalLow.setText(updatedCriticalLow);
            }
            if(Integer.parseInt(updatedCriticalLow) < 0) {
                updatedCriticalLow = "0";
                editCriticalLow.setText(updatedCriticalLow);
            }
        }
        catch(NumberFormatException e) {
            updatedCriticalLow = "51";
            editCriticalLow.setText(updatedCriticalLow);
        }
        try {
            if(Integer.parseInt(updatedCriticalHigh) > 700) {
                updatedCriticalHigh = "700";
                editCriticalHigh.setText(updatedCriticalHigh);
            }
            // Paired with the critical low value just as the normal pair is, with 399 for
            // unparseable text.
            if(Integer.parseInt(updatedCriticalHigh) < Integer.parseInt(updatedCriticalLow)) {
                updatedCriticalHigh = updatedCriticalLow;
                editCriticalHigh.setText(updatedCriticalHigh);
            }

        }
        catch(NumberFormatException e) {
            updatedCriticalHigh = "399";
            editCriticalHigh.setText(updatedCriticalHigh);
        }
        try {
            // Clamped to 0..700 like the other low values, but unparseable text falls back to 0.
            if(Integer.parseInt(updatedReportingLow) > 700) {
                updatedReportingLow = "700";
                editReportingLow.setText(updatedReportingLow);
            }
            if(Integer.parseInt(updatedReportingLow) < 0) {
                updatedReportingLow = "0";
                editReportingLow.setText(updatedReportingLow);
            }
        }
        catch(NumberFormatException e) {
            updatedReportingLow = "0";
            editReportingLow.setText(updatedReportingLow);
        }
        try {
            if(Integer.parseInt(updatedReportingHigh) > 700) {
                updatedReportingHigh = "700";
                editReportingHigh.setText(updatedReportingHigh);
            }
            // Raised to the corrected reporting low when below it, and unparseable text saves as
            // 700.
            if(Integer.parseInt(updatedReportingHigh) < Integer.parseInt(updatedReportingLow)) {
                updatedReportingHigh = updatedReportingLow;
                editReportingHigh.setText(updatedReportingHigh);
            }

        }
        catch(NumberFormatException e) {
            updatedReportingHigh = "700";
            editReportingHigh.setText(updatedReportingHigh);
        }
        try {
            // Display delay has its own narrower range of 0..15, so "20" saves as "15" and
            // unparseable text saves as "0".
            if(Integer.parseInt(updatedDispDelay) > 15) {
                updatedDispDelay = "15";
                editDispDelay.setText(updatedDispDelay);
            }
            if(Integer.parseInt(updatedDispDelay) < 0) {
                updatedDispDelay = "0";
                editDispDelay.setText(updatedDispDelay);
            }
        }
        catch(NumberFormatException e) {
            updatedDispDelay = "0";
            editDispDelay.setText(updatedDispDelay);
        }
        String updatedVendorID = editVendorID.getText().toString();
        String updatedProductID = editProductID.getText().toString();
        // Vendor and product IDs are only kept non-negative, with no upper limit beyond what
        // parseInt accepts. Text too large for an int, such as "3000000000", throws and saves as
        // "0".
        try {
            if(Integer.parseInt(updatedVendorID) < 0) {
                updatedVendorID = "0";
                editVendorID.setText(updatedVendorID);
            }
        }
        catch(NumberFormatException e) {
            updatedVendorID = "0";
            editVendorID.setText(updatedVendorID);
        }
        try {
            if(Integer.parseInt(updatedProductID) < 0) {
                updatedProductID = "0";
                editProductID.setText(updatedProductID);
            }
        }
        catch(NumberFormatException e) {
            updatedProductID = "0";
            editProductID.setText(updatedProductID);
        }

        String filename = "hessglucosettings.txt";
        // The string is rebuilt from scratch with all twelve tags, so every save writes every
        // value. Tag names here must stay identical to those looked up in onCreate, or that value
        // falls back to its default on the next load.
        String tofile = "<deviceaddr>" + updatedDeviceAddr + "</deviceaddr>";
        tofile = tofile + "<fliporientation>" + updatedFlipOrientation + "</fliporientation>";
        tofile = tofile + "<enablesmartcable>" + updatedEnableSmartCable + "</enablesmartcable>";
        tofile = tofile + "<normallow>" + updatedNormalLow + "</normallow>";
        tofile = tofile + "<normalhigh>" + updatedNormalHigh + "</normalhigh>";
        tofile = tofile + "<criticallow>" + updatedCriticalLow + "</criticallow>";
        tofile = tofile + "<criticalhigh>" + updatedCriticalHigh + "</criticalhigh>";
        tofile = tofile + "<reportinglow>" + updatedReportingLow + "</reportinglow>";
        tofile = tofile + "<reportinghigh>" + updatedReportingHigh + "</reportinghigh>";
        tofile = tofile + "<displaydelay>" + updatedDispDelay + "</displaydelay>";
        tofile = tofile + "<extravendorid>" + updatedVendorID + "</extravendorid>";
        tofile = tofile + "<extraproductid>" + updatedProductID + "</extraproductid>";

        try {
            // MODE_PRIVATE replaces any existing contents rather than appending, so the file holds
            // exactly one string for onCreate's single readUTF.
            DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
            dos.writeUTF(tofile); // XML data entered into the file here
            dos.close();// Close the outputstream
            // The success toast appears only after writeUTF and close both return without
            // throwing.
            Toast.makeText(this,getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    /**
     * Takes a View and returns void, the signature an android:onClick layout attribute requires.
     * An IOException escaping hesssettingsupdate is only printed.
     */
    public void onSettingsUpdateClick(View v){
        try {
            hesssettingsupdate();
        }
        catch(IOException e) {
        e.printStackTrace();
        }
    }
    // Returns the text between the first startTag and the first endTag, or null if either is missing
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;

        // Only the first occurrence of each tag counts. For example, in
        // "<normallow>80</normallow>" the start tag is at 0 and is 11 characters long and the end
        // tag is at 13, so substring(11, 13) yields "80".
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if(taStart >= 0 && taEnd >= 0) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }

        return tagContents;
    }
    private Toolbar toolbar;
    /**
     * Both spinners are assigned in onCreate and read by hesssettingsupdate when building the
     * saved Yes/No values.
     */
    private Spinner mFlipOrientation;
    private Spinner mEnableSmartCable;
}
