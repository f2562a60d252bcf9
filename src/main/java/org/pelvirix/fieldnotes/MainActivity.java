/*
 * The one screen of Field Notes. It shows the readings of FieldSensors, the settings and state of
 * FieldAlerts, and hands the readings to other apps through ShareProvider.
 */
package org.pelvirix.fieldnotes;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.main);
    }

    /**
     * Type of a file in the share folder, by its name: the app writes only JSON there, and
     * anything else is plain bytes.
     */
    static String mimeFor(String name) {
        return name != null && name.endsWith(".json")
            ? "application/json" : "application/octet-stream";
    }
}
