/*
 * Checks the main activity's drawer, consent dialog, restored last screen and About text. Each
 * test runs in a host that AppHost.rule boots before and settles after. content reads whichever
 * fragment fills R.id.content_frame, which is how each test tells which screen is showing.
 */
package com.obberel.sensorfusioninference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.obberel.sensorfusioninference.sessions.SessionsContainerFragment;
import com.obberel.sensorfusioninference.tracking.TrackingContainerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestRule host = AppHost.rule();

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void launchShowsDrawerToggleAndBindsTheService() {
        MainActivity activity = AppHost.launch().get();
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        assertEquals("Tracking", navigation.getMenu().findItem(R.id.nav_tracking).getTitle().toString());
        assertEquals("Sessions", navigation.getMenu().findItem(R.id.nav_sessions).getTitle().toString());
        assertEquals("About", navigation.getMenu().findItem(R.id.nav_about).getTitle().toString());
        assertEquals("Tracking", activity.getSupportActionBar().getTitle());
        assertTrue(content(activity) instanceof TrackingContainerFragment);
        // The home-as-up bit is what shows the drawer toggle in the action bar.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A non-empty list of bound connections shows that the launch bound the tracking service.
        assertFalse(shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void consentOkIsStoredAndCancelAsksAgain() {
        ActivityController<MainActivity> first = AppHost.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Data policy", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Cancel finishes the activity; it is destroyed before the relaunch, so only the new one
        // runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        // Resetting clears the latest dialog, so the next getLatestDialog sees only what the new
        // launch shows.
        ShadowDialog.reset();
        AppHost.launch();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(dialog.isShowing());

        ShadowDialog.reset();
        // A third launch with no dialog proves that OK was stored across launches.
        AppHost.launch();
        Dialog next = ShadowDialog.getLatestDialog();
        assertNull(next);
    }

    @Test
    public void drawerSwapsScreensAndTheLastOneReturnsOnlyWithUsableTraits() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.navigate(activity, R.id.nav_sessions);
        assertTrue(content(activity) instanceof SessionsContainerFragment);
        assertEquals("Sessions", activity.getSupportActionBar().getTitle());
        AppHost.navigate(activity, R.id.nav_about);
        assertTrue(content(activity) instanceof AboutFragment);
        assertEquals("About", activity.getSupportActionBar().getTitle());
        controller.pause().stop().destroy();

        // About was picked last, but with no usable traits stored the relaunch shows the tracking
        // container.
        assertTrue(content(AppHost.launch().get()) instanceof TrackingContainerFragment);

        // Once traits are usable, the screen picked last returns on the next launch.
        AppHost.usableTraits();
        AppHost.navigate(AppHost.launch().get(), R.id.nav_about);
        MainActivity reopened = AppHost.launch().get();
        assertTrue(content(reopened) instanceof AboutFragment);
        assertEquals("About", reopened.getSupportActionBar().getTitle());
    }

    @Test
    public void aboutShowsItsText() {
        MainActivity activity = AppHost.launch().get();
        AppHost.navigate(activity, R.id.nav_about);
        // About's root view is itself a TextView.
        TextView about = (TextView) content(activity).getView();
        assertNotNull(about);
        assertEquals(activity.getString(R.string.about_text), about.getText().toString());
    }
}
