/*
 * Tests the edition list inside the Edicola tab against the local server, with the server's date
 * fixed before each test so subscription checks come out the same. Most tests make a subscriber
 * with abbonato(), keep its device id in udid, open the list and act on rows built fresh from the
 * static adapter. The last two tests call ServerInterface.getElenco directly, each call with a new
 * code from codice(), to check the statuses and subscription states it writes to the database.
 */
package it.cyrolia.albatramonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.cyrolia.albatramonto.adapter.EdizioniAdapter;
import it.cyrolia.albatramonto.classi.Crypto;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.database.ReadDB;
import it.cyrolia.albatramonto.pdf.MuPDFActivity;
import it.cyrolia.albatramonto.utility.ServerInterface;

import java.io.File;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ElencoTest extends Host {

    /**
     * Relative folder where editions are saved as year/issue/id.pdf and .png, and ArchivioTest
     * writes its PDFs here too.
     */
    static final String EDIZIONI = "data/data/it.cyrolia.albatramonto/edizioni/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Device id of the subscriber made in the current test, which codice() and the server's
     * download record both need.
     */
    private String udid;

    @Before
    public void oggi() {
        // A fixed server date keeps the subscription ranges stable, and tests that need another
        // date move it themselves.
        server.setOggi(LocalDate.of(2026, 6, 15));
    }

    /** The edition list as the Edicola tab embeds it, once its first refresh is done. */
    private ElencoActivity elenco() throws InterruptedException {
        return (ElencoActivity) schermo(edicola(), "Edicola");
    }

    private static View riga(int i) {
        // Rows come from the list adapter with no view to reuse and no parent, so each call
        // reflects the current data.
        return SeedListFragment.getAdapter().getView(i, null, null);
    }

    static int immagine(View riga, int id) {
        // Identifies an image by the resource id its drawable was created from, and ArchivioTest
        // uses it too.
        return shadowOf(((ImageView) riga.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    private static Intent avviata() {
        // Pops the next activity the application started, so each call consumes one entry.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theListShowsTheEditionsAndTheReloadImageRefreshesThem() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        elenco();
        EdizioniAdapter adapter = SeedListFragment.getAdapter();
        // Three editions, newest first, and the oldest one's thumbnail has been saved under its
        // year and issue folder.
        assertEquals(3, adapter.getCount());
        assertEquals(Database.STATO_ABBONATO, stato());
        assertEquals(20260119, adapter.getItem(0).getId());
        assertTrue(new File(EDIZIONI + "59/1/20260105.png").exists());
        assertEquals("N. 3 del 19/01/2026", testo(riga(0), R.id.toptext));
        assertEquals("Scarica", testo(riga(0), R.id.apri_o_scarica));

        ImageView reload = HomeActivity.showReload();
        // A click hides the reload image and shows the progress bar, and after calma() they swap
        // back with the list still holding three rows.
        reload.performClick();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, HomeActivity.getProgressReload().getVisibility());
        calma();
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, HomeActivity.getProgressReload().getVisibility());
        assertEquals(3, SeedListFragment.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensShowTheEditionsInAGridPaddedToAnEvenCount() throws Exception {
        udid = abbonato("anna.verdi@example.com");
        elenco();
        // On a large screen the grid adapter replaces the list. Three editions are padded with an
        // empty item of id -1 to reach an even count of four, and its status image is invisible.
        assertNull(SeedListFragment.getAdapter());
        GridAdapter grid = SeedGridFragment.getAdapter();
        assertEquals(4, grid.getCount());
        assertEquals(-1, ((Edizione) grid.getItem(3)).getId());
        View vuota = grid.getView(3, null, null);
        assertEquals(View.INVISIBLE, vuota.findViewById(R.id.status).getVisibility());
        View cella = grid.getView(0, null, null);
        assertEquals(R.drawable.btn_scarica, immagine(cella, R.id.status));
        assertEquals("N. 3 del 19/01/2026", testo(cella, R.id.toptext));
    }

    @Test
    public void downloadSavesThePdfAndTurnsTheRowIntoOpen() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        elenco();
        // Row 2 is the oldest edition, not yet downloaded, so its button shows the download image.
        View riga = riga(2);
        assertEquals(R.drawable.btn_scarica, immagine(riga, R.id.status));
        riga.findViewById(R.id.status).performClick();
        // The progress bar appears at once, before the download finishes during calma().
        assertEquals(View.VISIBLE, riga.findViewById(R.id.progress).getVisibility());
        calma();

        File pdf = new File(EDIZIONI + "59/1/20260105.pdf");
        assertTrue(pdf.length() > 0);
        // The server must have recorded the download as closed for this device and edition. The
        // item then reads status 1 with its PDF path, and a freshly built row shows the open
        // image.
        assertTrue(server.downloadChiuso(udid, "20260105"));
        Edizione e = SeedListFragment.getAdapter().getItem(2);
        assertEquals(1, e.getStatus());
        assertEquals(pdf.getPath(), e.getPathPdf());
        assertEquals(R.drawable.btn_apri, immagine(riga(2), R.id.status));
        assertEquals("Apri", testo(riga(2), R.id.apri_o_scarica));
    }

    @Test
    public void openingADownloadedEditionShowsItsPdf() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        elenco();
        riga(0).findViewById(R.id.status).performClick();
        calma();
        // This clears one pending start, so the intent read next is the one the second click
        // fires.
        avviata();
        riga(0).findViewById(R.id.status).performClick();
        Intent intent = avviata();
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(new File(EDIZIONI + "59/3/20260119.pdf").getAbsolutePath(), intent.getData().getPath());
        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        assertEquals("PDF: " + intent.getData().getPath(), ((TextView) contenuto(viewer)).getText().toString());
    }

    @Test
    public void aReissuedEditionCanBeDownloadedAgain() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        elenco();
        riga(1).findViewById(R.id.status).performClick();
        calma();
        // After issue 2 has been downloaded, the server marks it reissued with a newer timestamp.
        // A reload then turns it to status 2 and shows the update button.
        server.ristampa("20260112", "20260601090000");
        HomeActivity.showReload().performClick();
        calma();

        View riga = riga(1);
        assertEquals(2, SeedListFragment.getAdapter().getItem(1).getStatus());
        assertEquals(View.VISIBLE, riga.findViewById(R.id.update).getVisibility());
        assertEquals(R.drawable.btn_aggiorna, immagine(riga, R.id.update));
        riga.findViewById(R.id.update).performClick();
        calma();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Aggiornamento", shadowOf(dialog).getTitle().toString());
        // Confirming the update downloads the file again, so the saved PDF contains the new
        // timestamp and the status returns to 1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        calma();

        // Reading the bytes as ISO-8859-1 maps each byte to one char, so the ASCII timestamp can
        // be found.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(EDIZIONI + "59/2/20260112.pdf").toPath()),
                "ISO-8859-1").contains("20260601090000"));
        assertEquals(1, SeedListFragment.getAdapter().getItem(1).getStatus());
    }

    @Test
    public void aConnectivityChangeReloadsTheListWithTheNewState() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        elenco();
        offline();
        // After going offline, the connectivity broadcast makes the list reload, so rows get the
        // offline image and stop being clickable, as does the reload image.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        calma();
        View riga = riga(0);
        assertEquals(R.drawable.btn_scarica_offline, immagine(riga, R.id.status));
        assertFalse(riga.findViewById(R.id.status).isClickable());
        assertFalse(HomeActivity.showReload().isClickable());
    }

    @Test
    public void pdfTaskErrorPaths() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        elenco();
        // The subscription ends while the PDF comes in, so the token that closes the download is refused.
        File scaricato = new File(EDIZIONI + "59/2/20260112.pdf");
        riga(1).findViewById(R.id.status).performClick();
        // Waits up to 20 s for the file to appear, so the date moves after the PDF has arrived but
        // before the download is closed.
        long fine = System.currentTimeMillis() + 20000;
        while (!scaricato.exists()) assertTrue("timed out", System.currentTimeMillis() < fine);
        // The file stays on disk, but the server never records the download as closed.
        server.setOggi(LocalDate.of(2027, 5, 1));
        calma();
        assertEquals("Accesso negato", ShadowToast.getTextOfLatestToast());
        assertTrue(scaricato.length() > 0);
        assertFalse(server.downloadChiuso(udid, "20260112"));
        ShadowToast.reset();

        // With the date still past the subscription, a fresh download is refused straight away.
        riga(0).findViewById(R.id.status).performClick();
        calma();
        assertEquals("Accesso negato", ShadowToast.getTextOfLatestToast());

        Database db = db();
        // A device id the server does not know gives the generic failure toast, and the edition
        // keeps no file and status 0.
        db.updateUDID("sconosciuto");
        db.close();
        riga(0).findViewById(R.id.status).performClick();
        calma();
        assertEquals("Impossibile scaricare il file. Riprovare pi\u00f9 tardi.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(EDIZIONI + "59/3/20260119.pdf").exists());
        assertEquals(0, new ReadDB(app).getEdizione(20260119).getStatus());
    }

    @Test
    public void getElencoStatusRules() throws Exception {
        udid = abbonato("mario.rossi@example.com");
        ServerInterface si = new ServerInterface();
        // getElenco returns 0 on success, and with no PDF recorded every edition has status 0.
        assertEquals(0, elencoDalServer(si, ""));
        ReadDB rdb = new ReadDB(app);
        assertEquals(0, rdb.getEdizione(20260105).getStatus());

        Database db = db();
        // Recording a path locally makes the next fetch report status 1 and keep that path, while
        // other editions stay at 0.
        db.updatePDF(20260105, EDIZIONI + "59/1/20260105.pdf");
        db.close();
        elencoDalServer(si, "");
        assertEquals(1, rdb.getEdizione(20260105).getStatus());
        assertEquals(EDIZIONI + "59/1/20260105.pdf", rdb.getEdizione(20260105).getPathPdf());
        assertEquals(0, rdb.getEdizione(20260112).getStatus());

        // A reissue on the server turns a downloaded edition into status 2, and fetching again
        // does not clear it.
        server.ristampa("20260105", "20260601090000");
        elencoDalServer(si, "");
        assertEquals(2, rdb.getEdizione(20260105).getStatus());
        elencoDalServer(si, "");
        assertEquals(2, rdb.getEdizione(20260105).getStatus());

        // A wrong code and a stopped server both make getElenco return 1. The code is made before
        // stop() because making it calls the server.
        assertEquals(1, si.getElenco(udid, "codice-sbagliato", app, ""));
        String p = codice(si, null);
        server.stop();
        assertEquals(1, si.getElenco(udid, p, app, ""));
    }

    @Test
    public void getElencoSetsTheSubscriptionStateFromDatesOrNumbers() throws Exception {
        ServerInterface si = new ServerInterface();
        udid = abbonato("mario.rossi@example.com");
        // The first subscriber's range covers the fixed date, so the state is subscribed.
        elencoDalServer(si, "");
        assertEquals(Database.STATO_ABBONATO, stato());

        udid = abbonato("luca.neri@example.com");
        // For a subscriber whose range has ended but whose later date has not passed, the state is
        // expiring.
        server.setOggi(LocalDate.of(2026, 2, 15));
        elencoDalServer(si, "");
        assertEquals(Database.STATO_IN_SCADENZA, stato());

        // The code is requested before the date moves on, then used once the subscription has
        // fully expired.
        String p = codice(si, null);
        server.setOggi(LocalDate.of(2026, 5, 1));
        si.getElenco(udid, p, app, "");
        assertEquals(Database.STATO_SCADUTO, stato());

        udid = abbonato("anna.verdi@example.com");
        // A subscription defined by year and issue numbers stays subscribed whatever the date, and
        // its stored year is 59.
        server.setOggi(LocalDate.of(2030, 1, 1));
        elencoDalServer(si, "");
        assertEquals(Database.STATO_ABBONATO, stato());
        Database db = db();
        assertEquals(59, db.getAbbonamento(102).getAnno());
        db.close();
    }

    private String codice(ServerInterface si, String edizione) {
        // Asks the server for a pwdt for this device and encodes it together with the device id,
        // and parseLong throws if the pwdt is not numeric.
        long pwdt = Long.parseLong(si.authRequest(app, udid, edizione).getPwdt());
        return new Crypto(app).codifica(udid, pwdt);
    }

    private int elencoDalServer(ServerInterface si, String lastUpdate) {
        // A new code is made on every call, and the last-update value is passed through unchanged.
        return si.getElenco(udid, codice(si, null), app, lastUpdate);
    }
}
