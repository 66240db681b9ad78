/*
 * The base class that every test extends. Before each test it wipes the data folder, nulls the
 * static adapters, starts a ServerEditore and loads the app's settings; after each test it stops
 * that server. Its static helpers build HomeActivity and open tab screens as child activities
 * through avviaFiglio, which the LocalActivityManager shadow also uses. Other helpers read and
 * write the subscription state in Database and wait for AsyncTasks with calma. testo flattens a
 * view tree into text for assertions.
 */
package it.cyrolia.albatramonto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.utility.ServerInterface;

import editore.ServerEditore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests and the start: Android's embedding of child activities, which
 * Robolectric can't do on SDK 35, a fresh process (the app's static fields and its data/ folder),
 * and the replacement of the publisher's server from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowLocalActivityManager.class)
public abstract class Host {

    /**
     * A new server is made for each test in avviaHost and stopped in fermaHost, so subscribers
     * confirmed by abbonato last only for that test.
     */
    protected ServerEditore server;

    @Before
    public void avviaHost() throws Exception {
        // The folder is wiped at the start of a test, not in fermaHost, so a test's files stay on
        // disk until the next test begins.
        elimina(new File("data"));
        // JUnit does not reset static fields between tests; nulling these adapters gives each test
        // the empty state a new process starts with.
        for (Class<?> c : new Class<?>[] {SeedListFragment.class, SeedGridFragment.class, ArchivioActivity.class}) {
            ReflectionHelpers.setStaticField(c, "adapter", null);
        }
        // The server is started before loadUrls, and the port it binds stays taken until stop in
        // fermaHost.
        server = new ServerEditore().start();
        // The settings, as SplashScreen loads them at every start of the app.
        ((SeedApplication) RuntimeEnvironment.getApplication()).loadUrls();
    }

    @After
    public void fermaHost() {
        server.stop();
    }

    /**
     * The walk is depth first: listFiles is null for a plain file or a missing path, which ends
     * the recursion. The boolean that delete returns is ignored.
     */
    private static void elimina(File f) {
        File[] figli = f.listFiles();
        if (figli != null) for (File c : figli) elimina(c);
        f.delete();
    }

    /**
     * The active network is null until the test ends, so any later connectivity check in the same
     * test sees no network.
     */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The Edicola tab opened as its TabHost starts it, with its tasks done. */
    static EdicolaActivity edicola() throws InterruptedException {
        EdicolaActivity edicola = apriTab(home(), EdicolaActivity.class);
        // Waits for the tasks that the tab started while it was created and resumed.
        calma();
        return edicola;
    }

    static Activity schermo(EdicolaActivity edicola, String id) {
        // The lookup goes through the shadow's getActivity, so only children started by its
        // startActivity are found; an unknown id gives null.
        return edicola.getLocalActivityManager().getActivity(id);
    }

    static Database db() {
        // The caller owns the open database and must close it, as stato, setStato and udid do.
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    static int stato() {
        Database db = db();
        int stato = db.getStatoAbbonamento();
        db.close();
        return stato;
    }

    static void setStato(int stato, String udid) {
        Database db = db();
        db.updateStatoAbbonamento(stato);
        db.updateUDID(udid);
        db.close();
    }

    static String udid() {
        Database db = db();
        String udid = db.getUDID();
        db.close();
        return udid;
    }

    /** The view that the activity shows as its content. */
    static View contenuto(Activity a) {
        // android.R.id.content is the frame that setContentView fills, so its first child is the
        // root of the activity's layout.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A device registered by email, its subscriber confirmed by the run's own call. */
    protected String abbonato(String email) {
        // The order matters. getUdid registers a new device on the server, verifyEmail links it to
        // the email, and only then does confermaAbbonato mark that subscriber confirmed.
        Context app = RuntimeEnvironment.getApplication();
        ServerInterface si = new ServerInterface();
        String udid = si.getUdid(app).get("UDID");
        assertTrue(si.verifyEmail(app, udid, email));
        server.confermaAbbonato(email);
        return udid;
    }

    /** Starts a child activity inside parent, as LocalActivityManager and TabHost do. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> avviaFiglio(Activity parent, Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            // The parent is set before create, so the child sees its host through getParent from
            // onCreate on.
            shadowOf(c.get()).setParent(parent);
            // The lifecycle stops at resume; unlike setup(), it does not call visible().
            return c.create().start().postCreate(null).resume();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Opens the tab whose screen is cls, as HomeActivity's TabHost would. */
    public static <T extends Activity> T apriTab(HomeActivity home, Class<T> cls) {
        // This starts a new instance with home as parent, whether or not the TabHost has already
        // started one for that tab.
        ActivityController<T> c = avviaFiglio(home, new Intent(home, cls));
        return c.get();
    }

    /** Runs the main looper until it and the AsyncTasks' threads have nothing left to do. */
    public static void calma() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long fine = System.currentTimeMillis() + 20000;
        // The loop needs three quiet rounds in a row. A finished task posts work to the main
        // looper, and that work can queue another task, so one quiet check could fall between the
        // two. For example, rounds that go quiet, quiet, busy reset the count to 0.
        for (int quieti = 0; quieti < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean quieto = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quieti = quieto ? quieti + 1 : 0;
            // Fails with "timed out" once 20 s pass without three quiet rounds.
            assertTrue("timed out", System.currentTimeMillis() < fine);
            Thread.sleep(10);
        }
        // A last idle runs whatever the final tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the visible texts, images and pages of the view tree. */
    public static String testo(View v) {
        StringBuilder sb = new StringBuilder();
        testo(v, "", sb);
        return sb.toString();
    }

    private static void testo(View v, String rientro, StringBuilder sb) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Ids whose top byte is 0x7f belong to the app's own resources and are named. Framework
        // ids and generated ids give "", and only images print the name.
        String nome = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        // A text view with text prints that text. An empty one with a hint prints the hint in
        // brackets, and an empty one without a hint prints nothing.
        if (v instanceof TextView && (((TextView) v).length() > 0 || ((TextView) v).getHint() != null)) {
            TextView tv = (TextView) v;
            sb.append(rientro).append(tv.length() > 0 ? tv.getText() : "[" + tv.getHint() + "]").append('\n');
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            sb.append(rientro).append("[immagine ").append(nome).append("]\n");
        } else if (v instanceof WebView) {
            sb.append(rientro).append("[pagina ").append(((WebView) v).getUrl()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) testo(g.getChildAt(i), rientro + "  ", sb);
        }
    }

    /** LocalActivityManager's child activities, built the way the host above starts them. */
    @Implements(LocalActivityManager.class)
    public static class ShadowLocalActivityManager {

        @RealObject
        private LocalActivityManager real;
        /**
         * The children are keyed by the id the caller gives. Starting an id again replaces the
         * child that had it.
         */
        private final Map<String, ActivityController<Activity>> figli = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<Activity> vecchio = figli.remove(id);
            // The old child is paused, stopped and destroyed before its replacement is built, as
            // happens when a tab's activity is restarted.
            if (vecchio != null) vecchio.pause().stop().destroy();
            // The parent is the activity that owns the manager, read from its private mParent
            // field.
            Activity parent = ReflectionHelpers.getField(real, "mParent");
            ActivityController<Activity> c = avviaFiglio(parent, intent);
            figli.put(id, c);
            // The child's window is returned, as the real method does, for the TabHost to show.
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<Activity> c = figli.get(id);
            return c == null ? null : c.get();
        }
    }
}
