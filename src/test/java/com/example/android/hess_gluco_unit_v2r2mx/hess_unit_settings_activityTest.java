/*
 * Robolectric tests of the settings screen against the settings file that the helpers of
 * hess_unit_main_activityTest write and read. open runs a full create, start and resume, during
 * which the screen loads the file into its fields. A test then edits fields with type or a
 * spinner's setSelection and presses Save, which checks the fields, corrects them in place and
 * writes the file.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.click;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.readSettings;
import static com.example.android.hess_gluco_unit_v2r2mx.hess_unit_main_activityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_settings_activityTest {
    static hess_unit_settings_activity open() {
        return Robolectric.buildActivity(hess_unit_settings_activity.class).setup().get();
    }

    /**
     * Sets the text alone, with no focus or key events; Save reads the field text as it stands.
     */
    static void type(hess_unit_settings_activity settings, int id, String value) {
        ((EditText) settings.findViewById(id)).setText(value);
    }

    @Test
    public void opensWithTheSavedValues() throws Exception {
        hess_unit_main_activityTest.writeSettings("<deviceaddr>00FF</deviceaddr><fliporientation>Yes</fliporientation><normalhigh>190</normalhigh>");
        hess_unit_settings_activity settings = open();
        assertEquals("00FF", text(settings, R.id.deviceaddr));
        assertEquals("Yes", ((Spinner) settings.findViewById(R.id.fliporientation)).getSelectedItem());
        // Tags missing from the file keep their defaults: No for the smart cable and 51 for
        // critical low.
        assertEquals("No", ((Spinner) settings.findViewById(R.id.enablesmartcable)).getSelectedItem());
        assertEquals("190", text(settings, R.id.normalhigh));
        assertEquals("51", text(settings, R.id.criticallow));
    }

    @Test
    public void opensWithoutASettingsFile() {
        open();
        // Robolectric gives each test an empty files folder, so nothing has been written yet.
        assertEquals("settings file not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheFileAndTheUpArrowCloses() throws Exception {
        hess_unit_settings_activity settings = open();
        ((Spinner) settings.findViewById(R.id.enablesmartcable)).setSelection(0);
        type(settings, R.id.normalhigh, "300");
        type(settings, R.id.vendorid, "4660");
        click(settings, "Save");
        assertEquals("settings updated", ShadowToast.getTextOfLatestToast());
        // Item 0 of the spinner is Yes; the tags are written in this order, with the default
        // normal low of 80 kept.
        assertTrue(readSettings().contains("<enablesmartcable>Yes</enablesmartcable><normallow>80</normallow><normalhigh>300</normalhigh>"));
        // The vendor id field is saved under extravendorid.
        assertTrue(readSettings().contains("<extravendorid>4660</extravendorid>"));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void saveCorrectsFieldsInPlace() throws Exception {
        hess_unit_settings_activity settings = open();
        type(settings, R.id.deviceaddr, "12345");
        type(settings, R.id.normallow, "750");
        type(settings, R.id.normalhigh, "600");
        type(settings, R.id.criticallow, "");
        type(settings, R.id.criticalhigh, "x");
        type(settings, R.id.reportinglow, "-5");
        type(settings, R.id.dispdelay, "20");
        type(settings, R.id.productid, "-1");
        // Every field holds a bad value: five hex digits, a normal low above 700, a normal high
        // below it, an empty and an unparsable field, negative values and a delay over 15; the
        // asserts give what Save puts back for each.
        click(settings, "Save");
        assertEquals("0000", text(settings, R.id.deviceaddr));
        assertEquals("700", text(settings, R.id.normallow));
        assertEquals("700", text(settings, R.id.normalhigh));
        assertEquals("51", text(settings, R.id.criticallow));
        assertEquals("399", text(settings, R.id.criticalhigh));
        assertEquals("0", text(settings, R.id.reportinglow));
        assertEquals("15", text(settings, R.id.dispdelay));
        assertEquals("0", text(settings, R.id.productid));
        assertTrue(readSettings().contains("<deviceaddr>0000</deviceaddr>"));
        assertTrue(readSettings().contains("<displaydelay>15</displaydelay>"));
        // The address is read as hexadecimal.
        type(settings, R.id.deviceaddr, "12G4");
        click(settings, "Save");
        assertEquals("0000", text(settings, R.id.deviceaddr));
    }
}
