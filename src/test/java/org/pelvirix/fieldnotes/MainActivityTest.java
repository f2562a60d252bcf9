package org.pelvirix.fieldnotes;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void launcherOpensMainActivity() throws Exception {
        assertTrue(FieldNotesStart.launch().get() instanceof MainActivity);
    }

    @Test public void mimeForGoesByExtension() {
        assertEquals("application/json", MainActivity.mimeFor("readings.json"));
        assertEquals("application/octet-stream", MainActivity.mimeFor("readings.txt"));
        assertEquals("application/octet-stream", MainActivity.mimeFor("readings"));
        assertEquals("application/octet-stream", MainActivity.mimeFor(null));
    }
}
