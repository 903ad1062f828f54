/*
 * Builds WfdP2PActivity from a launcher intent, drains the main looper so its first status is set,
 * and prints the device name, status and mode boxes.
 */
package com.dortenia.miracastplayer;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the main screen under Robolectric as the launcher does and prints what it
 * shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WfdP2PActivity activity = Robolectric.buildActivity(WfdP2PActivity.class, launcher)
                .create().start().resume().get();
        ShadowLooper.idleMainLooper();
        System.out.println(((TextView) activity.findViewById(R.id.device_name)).getText());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status_msg)).getText());
        for (int id : new int[] {R.id.use_wfd, R.id.use_vlc}) {
            CheckBox box = activity.findViewById(id);
            // Each box prints as [x] or [ ] with its label, tagged hidden when not visible and
            // locked when disabled, e.g. "[x] label (locked)".
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText()
                    + (box.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                    + (box.isEnabled() ? "" : " (locked)"));
        }
    }
}
