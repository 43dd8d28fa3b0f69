/*
 * Drives the launcher screen. It first checks that the package's launch intent opens
 * PrimaryActivity. It then walks the main buttons, the drawer rows and a recreation, asserting
 * which fragment fills the content frame, the title, whether the drawer is visible and which
 * activity was started. The helpers here are used by the other test classes to start the app.
 */
package ru.fenriria.v2f;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.fenriria.v2f.main.HelpFragment;
import ru.fenriria.v2f.main.MainFragment;
import ru.fenriria.v2f.patient.list.PatientListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    static ActivityController<PrimaryActivity> launchApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.fenriria.v2f");
        assertEquals(PrimaryActivity.class.getName(), launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the launch intent.
        return Robolectric.buildActivity(PrimaryActivity.class, launch).setup();
    }

    static PrimaryActivity startApp() {
        PrimaryActivity activity = launchApp().get();
        // Idles the main looper so that work posted during startup, such as the first fragment
        // commit, runs before the test looks.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    static Fragment shown(PrimaryActivity activity) {
        // Fragment commits are posted, so the looper must run before the frame's current fragment
        // can be found.
        shadowOf(activity.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A drawer row switches after its ripple delay, from another thread. */
    static void clickDrawerRow(PrimaryActivity activity, int position) throws InterruptedException {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        Fragment before = shown(activity);
        drawer.getAdapter().getView(position, null, drawer).performClick();
        // A new row for the position is built through the adapter and clicked. The wait ends on
        // either outcome, because an Activity item leaves the frame unchanged and only queues a
        // start.
        PhotoListTest.waitFor(() -> shown(activity) != before || shadowOf(activity).peekNextStartedActivity() != null);
    }

    /** The drawer slides while its window is drawn. */
    static void slide(PrimaryActivity activity) {
        // Twenty steps of 50 ms advance one second of looper time, drawing the window into a 320
        // by 470 bitmap at each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void mainButtonsAndDrawerLeadToTheirScreens() throws Exception {
        ActivityController<PrimaryActivity> app = launchApp();
        PrimaryActivity activity = app.get();
        assertTrue(shown(activity) instanceof MainFragment);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.drawer_list);
        // Home goes to the drawer toggle, which opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(activity);
        assertTrue(drawerLayout.isDrawerVisible(drawer));

        activity.findViewById(R.id.button_patients).performClick();
        assertTrue(shown(activity) instanceof PatientListFragment);
        assertEquals("Пациенты", activity.getTitle().toString());
        // Turning the phone recreates the screen; the shown item keeps its title.
        activity = app.recreate().get();
        // The fragment comes back from saved state and the title from STATE_TITLE, not from
        // ITEMS[0].
        assertTrue(shown(activity) instanceof PatientListFragment);
        assertEquals("Пациенты", activity.getTitle().toString());
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer = activity.findViewById(R.id.drawer_list);

        clickDrawerRow(activity, 0);
        assertTrue(shown(activity) instanceof MainFragment);
        activity.findViewById(R.id.button_help).performClick();
        assertTrue(shown(activity) instanceof HelpFragment);

        clickDrawerRow(activity, 1);
        assertTrue(shown(activity) instanceof PatientListFragment);
        slide(activity);
        // Every drawer choice closes the drawer, so after sliding it must be hidden.
        assertFalse(drawerLayout.isDrawerVisible(drawer));
        clickDrawerRow(activity, 3);
        assertTrue(shown(activity) instanceof HelpFragment);

        // The archive row is an activity: it is started while the help fragment stays shown.
        clickDrawerRow(activity, 2);
        assertEquals(PatientArchiveListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(activity) instanceof HelpFragment);

        clickDrawerRow(activity, 0);
        // The main screen's archive button leads to the same activity as drawer row 2.
        activity.findViewById(R.id.button_archive).performClick();
        assertEquals(PatientArchiveListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
