/*
 * Works the settings screen and the launcher activity through Robolectric as a user would:
 * clicking list rows, moving seek bars in dialogs and pressing buttons. After every click or
 * button press the main looper is idled, so posted work such as opening a dialog or saving a value
 * has run before the test reads it. Results are read from the default shared preferences, started
 * intents, toasts and the finishing state. The static opened field carries a dialog's starting
 * progress out of slide for the cancel check.
 */
package com.privalio.android.hoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Keys whose preferences must all be SeekBarDialogPreference instances.
     */
    private static final int[] SLIDERS = {R.string.key_star_meiansa, R.string.key_star_seizasen, R.string.key_meteor_kazu,
            R.string.key_meteor_akarusa, R.string.key_meteor_hayasa, R.string.key_meteor_kieruhayasa,
            R.string.key_meteor_timeevent_bairitsu, R.string.key_other_bairitsu, R.string.key_expert_overload,
            R.string.key_other_margin_top, R.string.key_background_back, R.string.key_background_kumo_speed,
            R.string.key_background_kumo_alpha};
    /**
     * Progress the last slider dialog opened with, written by slide.
     */
    private static int opened;

    // Clicks the row of a preference as a user would.
    private static void click(HoshiPreference screen, int key) {
        Preference preference = screen.findPreference(screen.getString(key));
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Clicks every row whose adapter item is the very preference object; a key that is not in
        // the list clicks nothing.
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position) == preference) {
                list.performItemClick(null, position, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens a slider's dialog, moves it to the given progress, closes it with the button and returns the value it showed.
    private static String slide(HoshiPreference screen, int key, int progress, int button) {
        click(screen, key);
        // Relies on the click having opened a dialog, since the latest dialog is taken as the
        // slider's.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        opened = seekBar.getProgress();
        seekBar.setProgress(progress);
        // Read after setProgress and before closing, so it is the text shown for the new progress.
        String shown = ((TextView) dialog.findViewById(R.id.textViewValue)).getText().toString();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void theSettingsScreenOpensStoresItsSlidersAndLinksItsHelp() {
        ActivityController<HoshiPreference> controller = Robolectric.buildActivity(HoshiPreference.class).setup();
        HoshiPreference screen = controller.get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(screen);
        String checking = screen.getString(R.string.key_check_preference);
        // The check key reads true while the screen is resumed and false once it is paused.
        assertTrue(preferences.getBoolean(checking, false));
        for (int key : SLIDERS) {
            assertTrue(screen.findPreference(screen.getString(key)) instanceof SeekBarDialogPreference);
        }

        // The shown text and the stored value differ: progress 30 shows "80 %" but 30 itself is
        // stored.
        assertEquals("80 %", slide(screen, R.string.key_expert_overload, 30, AlertDialog.BUTTON_POSITIVE));
        assertEquals(30, preferences.getInt(screen.getString(R.string.key_expert_overload), -1));
        assertEquals("120 px", slide(screen, R.string.key_other_margin_top, 120, AlertDialog.BUTTON_POSITIVE));
        // For this slider progress 4 shows "5" and progress 9 shows "10".
        assertEquals("5", slide(screen, R.string.key_meteor_hayasa, 4, AlertDialog.BUTTON_POSITIVE));
        // cancelled: the old value stays, and the dialog opens on it again
        assertEquals("10", slide(screen, R.string.key_meteor_hayasa, 9, AlertDialog.BUTTON_NEGATIVE));
        // The cancelled 9 is not stored; the earlier 4 remains.
        assertEquals(4, preferences.getInt(screen.getString(R.string.key_meteor_hayasa), -1));
        slide(screen, R.string.key_meteor_hayasa, 7, AlertDialog.BUTTON_NEGATIVE);
        // Reopening after a cancel starts the seek bar at the stored 4.
        assertEquals(4, opened);

        click(screen, R.string.key_help);
        // The help row starts a VIEW intent whose data is the help_url string.
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(screen.getString(R.string.help_url), help.getDataString());

        controller.pause();
        // Pausing clears the check key; the controller is then stopped and destroyed.
        assertFalse(preferences.getBoolean(checking, true));
        controller.stop().destroy();
    }

    @Test
    public void theLauncherButtonOpensTheWallpaperChooserAndCloses() {
        OpenActivity launcher = Robolectric.buildActivity(OpenActivity.class).setup().get();
        ViewGroup content = (ViewGroup) launcher.findViewById(android.R.id.content);
        // The button is the first child of the first view inside the content frame.
        Button button = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        button.performClick();
        assertEquals(launcher.getString(R.string.chooserinfo), ShadowToast.getTextOfLatestToast());
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(launcher).getNextStartedActivity().getAction());
        // One click shows the chooserinfo toast, starts the live wallpaper chooser and finishes
        // the launcher.
        assertTrue(launcher.isFinishing());
    }
}
