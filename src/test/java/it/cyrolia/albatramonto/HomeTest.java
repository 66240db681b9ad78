/*
 * Checks the app's way in: the splash screen loads the settings into SeedApplication, waits two
 * seconds, then starts HomeActivity and finishes. It also checks that the home's TabHost has a tab
 * for each of the four screens, and that HomeActivity's static reload methods act on this
 * activity's own views.
 */
package it.cyrolia.albatramonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends Host {

    @Test
    public void splashLoadsSettingsAndOpensHomeAfterTwoSeconds() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        SeedApplication app = (SeedApplication) splash.get().getApplication();
        assertEquals("http://localhost:47319/getUdid", app.getUrlGetUdid());
        assertEquals(1967, app.getAnnoFondazione());

        // 1900 ms is 100 ms short of the two-second delay, so nothing may have started yet; a
        // shorter delay would fail here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // below still finds the one started at 2000 ms.
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        assertFalse(splash.get().isFinishing());

        // These 100 ms bring the looper to exactly 2000 ms, which is enough to run the delayed
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void homeHasTheFourTabsAndTheReloadControl() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabHost tabs = home.getTabHost();
        String[] labels = {"Online", "Edicola", "Archivio", "Info"};
        Class<?>[] screens = {WebViewActivity.class, EdicolaActivity.class, ArchivioActivity.class, InfoActivity.class};
        for (int i = 0; i < labels.length; i++) {
            // Each tab is found by a tag equal to its label, so a tab whose tag differs from its
            // indicator label gives a null spec here.
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(labels[i]);
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        // After setup the first tab, Online, is the one shown.
        assertEquals("Online", tabs.getCurrentTabTag());

        // showReload is static but returns the view with id icon of this activity; assertSame
        // fails if the statics point at any other view.
        ImageView reload = HomeActivity.showReload();
        assertSame(home.findViewById(R.id.icon), reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        HomeActivity.hideReload();
        assertEquals(View.GONE, reload.getVisibility());
        assertSame(home.findViewById(R.id.progressReload), HomeActivity.getProgressReload());
        assertEquals(View.GONE, HomeActivity.getProgressReload().getVisibility());
    }
}
