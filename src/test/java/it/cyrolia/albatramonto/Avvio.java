/*
 * Drives the startup path without asserting anything. The splash is set up and the main looper is
 * advanced by the splash's delay, so the splash fires the intent that builds HomeActivity. The
 * current tab's intent is then run as a child of the home screen. The tab tags are listed with the
 * current one in brackets, and each window's text is printed.
 */
package it.cyrolia.albatramonto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, with the publisher's server replacement running: the splash,
 * after its 2 s the home screen, and the screen of its current tab. It prints what each shows.
 * Run it with the README's start command; the test run leaves it out.
 */
public class Avvio extends Host {

    @Test
    public void avvia() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        System.out.println("== SplashScreen\n" + testo(splash.get().getWindow().getDecorView()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TabHost tabs = home.getTabHost();
        // The tab's content is an intent, so the child activity is started from it under the home
        // screen.
        Activity tab = avviaFiglio(home, shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()).get();
        calma();
        StringBuilder schede = new StringBuilder();
        // The tab specs are read from the shadow's private tabSpecs field by reflection.
        for (TabHost.TabSpec s : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(tabs), "tabSpecs")) {
            schede.append(s.getTag().equals(tabs.getCurrentTabTag()) ? " [" + s.getTag() + "]" : " " + s.getTag());
        }
        System.out.println("== HomeActivity\n  Schede:" + schede + "\n" + testo(home.getWindow().getDecorView())
                + "== " + tab.getClass().getSimpleName() + "\n" + testo(tab.getWindow().getDecorView()));
    }
}
