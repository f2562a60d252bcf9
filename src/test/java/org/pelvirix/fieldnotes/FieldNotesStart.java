/*
 * The start: does a launcher's part under Robolectric, Android's stand-in here. It asks the
 * package manager for the launcher intent of Field Notes, starts that activity to resumed and
 * prints the texts on its screen. With -Dfeeds=FOLDER it first starts the feeds stand-in
 * (stubs/feeds) on that folder. Its name is not a test name, so only -Dtest=FieldNotesStart
 * runs it.
 */
package org.pelvirix.fieldnotes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import feeds.Feeds;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FieldNotesStart {

    // The launcher's part: resolves the app's launcher intent and starts it to resumed.
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("org.pelvirix.fieldnotes");
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
            .asSubclass(Activity.class), i).setup();
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null) System.out.println(s);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }

    @Test public void start() throws Exception {
        if (System.getProperty("feeds") != null) Feeds.serve(new File(System.getProperty("feeds")));
        Activity a = launch().get();
        System.out.println("== " + a.getTitle() + " ==");
        print(a.getWindow().getDecorView().findViewById(android.R.id.content));
    }
}
