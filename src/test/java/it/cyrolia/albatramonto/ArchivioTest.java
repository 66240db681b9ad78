/*
 * Robolectric tests for the archive tab, the info page and the Edicola menu, built on Host. Each
 * scenario writes its rows straight into the database, optionally creating a PDF file where
 * downloads are stored. It then builds the activity and checks what the list, dialogs and text
 * views show. The helpers are used in order: edizione() seeds rows, archivio() opens the home
 * screen and then the archive, and riga() builds a row view through the adapter that
 * ArchivioActivity exposes statically.
 */
package it.cyrolia.albatramonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.cyrolia.albatramonto.adapter.ArchivioAdapter;
import it.cyrolia.albatramonto.classi.Abbonamento;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.classi.Persona;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.database.ReadDB;
import it.cyrolia.albatramonto.pdf.MuPDFActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ArchivioTest extends Host {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Stores an edition, downloaded (its PDF written where PdfTask saves it) or not. */
    private void edizione(int anno, int numero, int data, boolean scaricata) throws Exception {
        Edizione e = new Edizione();
        e.setId(data);
        e.setAnno(anno);
        e.setNumero(numero);
        // id / 10000 gives the year, id / 100 % 100 the month and id % 100 the day. One is
        // subtracted from the month because GregorianCalendar counts months from 0, so a month
        // part of 01 becomes January.
        e.setData(new GregorianCalendar(data / 10000, data / 100 % 100 - 1, data % 100));
        e.setPathImage("");
        e.setDataPdf("20260101080000");
        // Every seeded edition belongs to subscription 101, the same id the info page test stores.
        e.setIdAbbonamento(101);
        Database db = db();
        db.insertEntry(e);
        // Only editions with a recorded PDF path appear in the archive, as the first two tests
        // check.
        if (scaricata) {
            File pdf = new File(ElencoTest.EDIZIONI + anno + "/" + numero + "/" + data + ".pdf");
            pdf.getParentFile().mkdirs();
            // An empty file is enough, because only the file's existence and path are checked.
            new FileOutputStream(pdf).close();
            db.updatePDF(data, pdf.getPath());
        }
        db.close();
    }

    private ArchivioActivity archivio() throws InterruptedException {
        home();
        // home() runs before the archive is built, and calma() lets the archive's loading settle
        // before the test reads its list or toast.
        ArchivioActivity a = Robolectric.buildActivity(ArchivioActivity.class).setup().get();
        calma();
        return a;
    }

    private View riga(ArchivioActivity a, int gruppo, int figlio) {
        // No view is passed for reuse, so each call builds the row from the adapter's current
        // data, and tests call it again after a change to see the new state.
        return ArchivioActivity.getAdapter().getChildView(gruppo, figlio, false, null, a.getExpandableListView());
    }

    @Test
    public void theArchiveGroupsTheDownloadedEditionsByYearAndOpensThem() throws Exception {
        // Two downloaded editions in different years plus one that is not downloaded give two year
        // groups, and only the first, the newest year, opens expanded.
        edizione(59, 1, 20260105, true);
        edizione(59, 2, 20260112, false);
        edizione(58, 50, 20251208, true);
        ArchivioActivity a = archivio();
        ExpandableListView lista = a.getExpandableListView();
        assertTrue(lista.isGroupExpanded(0));
        assertFalse(lista.isGroupExpanded(1));

        View riga = riga(a, 0, 0);
        // The label joins the issue number with the date in dd/MM/yyyy order.
        assertEquals("N. 1 del 05/01/2026", ((TextView) riga.findViewById(R.id.toptext)).getText().toString());
        assertEquals(R.drawable.btn_apri, ElencoTest.immagine(riga, R.id.status));
        // Tapping the open button starts the PDF viewer with the absolute path of the file that
        // edizione() wrote.
        riga.findViewById(R.id.status).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(ElencoTest.EDIZIONI + "59/1/20260105.pdf").getAbsolutePath(), intent.getData().getPath());
    }

    @Test
    public void anEmptyArchiveSaysSo() throws Exception {
        // The only edition is not downloaded, so the archive has no groups and shows the
        // empty-archive toast instead.
        edizione(59, 2, 20260112, false);
        archivio();
        assertEquals(app.getString(R.string.archivioVuoto), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ArchivioActivity.getAdapter().getGroupCount());
    }

    @Test
    public void yearGroupsAndLabels() throws Exception {
        // The edition that is not downloaded is left out, so three downloaded ones give two
        // groups.
        edizione(58, 50, 20251208, true);
        edizione(59, 1, 20260105, true);
        edizione(59, 3, 20260119, true);
        edizione(57, 9, 20240301, false);
        // The second argument is added to the edition's year count to make the group label, so
        // 1967 + 59 = 2026 and 1967 + 58 = 2025, with groups running newest first.
        ArchivioAdapter adapter = new ArchivioAdapter(app, 1967);
        ExpandableListView lista = new ExpandableListView(app);
        lista.setAdapter(adapter);
        assertEquals(2, adapter.getGroupCount());
        String[] etichette = {"2026", "2025"};
        int[] figli = {2, 1};
        for (int g = 0; g < 2; g++) {
            View v = adapter.getGroupView(g, false, null, lista);
            assertEquals(etichette[g], ((TextView) v.findViewById(R.id.tvGroup)).getText().toString());
            assertEquals(figli[g], adapter.getChildrenCount(g));
        }
        // Inside a group the newest edition comes first, so issue 3 precedes issue 1.
        assertEquals(20260119, ((Edizione) adapter.getChild(0, 0)).getId());
        // With a base of 0 the label is the bare year count, here 59.
        adapter = new ArchivioAdapter(app, 0);
        lista.setAdapter(adapter);
        assertEquals("59", ((TextView) adapter.getGroupView(0, false, null, lista).findViewById(R.id.tvGroup)).getText().toString());
    }

    @Test
    public void deletingAnEditionAsksThenRemovesItsPdf() throws Exception {
        edizione(59, 1, 20260105, true);
        edizione(59, 3, 20260119, true);
        ArchivioActivity a = archivio();

        // Row 0 is the newest edition, issue 3, and its delete button asks for confirmation before
        // anything is removed.
        riga(a, 0, 0).findViewById(R.id.btn_cancella).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancella", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.vuoiCancellare), shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog, and both editions stay.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        calma();
        assertFalse(dialog.isShowing());
        assertEquals(2, ArchivioActivity.getAdapter().getChildrenCount(0));

        riga(a, 0, 0).findViewById(R.id.btn_cancella).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sì", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Confirming deletes the PDF, sets the edition back to status 0 and drops it from the
        // group, leaving issue 1 as the only row.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        calma();
        assertFalse(new File(ElencoTest.EDIZIONI + "59/3/20260119.pdf").exists());
        assertEquals(0, new ReadDB(app).getEdizione(20260119).getStatus());
        assertEquals(1, ArchivioActivity.getAdapter().getChildrenCount(0));
        assertEquals(20260105, ((Edizione) ArchivioActivity.getAdapter().getChild(0, 0)).getId());
    }

    /**
     * Clears the editions, stores the given subscription if there is one and forces the
     * subscription state, all before the info screen is built, because the checks read the screen
     * right after setup.
     */
    private InfoActivity info(int stato, Abbonamento abb) throws InterruptedException {
        Database db = db();
        db.deleteAllEdizioni();
        if (abb != null) db.insertAbbonamento(abb);
        db.updateStatoAbbonamento(stato);
        db.close();
        return Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    private static String testo(InfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theInfoPageShowsThePersonAndTheSubscription() throws Exception {
        // The person is stored before info() builds the page, so the page has it when it starts.
        home();
        Database db = db();
        db.setPersona(new Persona("Mario", "Rossi", "mario.rossi@example.com"));
        db.close();
        // With dates set and the year and issue fields at -1, the page shows the start and end
        // dates in dd/MM/yyyy form and leaves the note empty.
        InfoActivity a = info(Database.STATO_ABBONATO, new Abbonamento("101", "20260101", "20261231", "20270331", -1, -1, -1));
        assertEquals("Mario Rossi mario.rossi@example.com",
                testo(a, R.id.personaNome) + " " + testo(a, R.id.personaCognome) + " " + testo(a, R.id.personaEmail));
        assertEquals("01/01/2026 31/12/2026", testo(a, R.id.abbDataInizio) + " " + testo(a, R.id.abbDataFine));
        assertEquals("", testo(a, R.id.nota));
    }

    @Test
    public void infoPageBranches() throws Exception {
        home();
        Abbonamento datato = new Abbonamento("103", "20250101", "20251231", "20260331", -1, -1, -1);
        // In the expiring state the note joins three messages on separate lines, and the middle
        // one ends with the subscription's third date.
        InfoActivity a = info(Database.STATO_IN_SCADENZA, datato);
        assertEquals(app.getString(R.string.abbScaduto) + "\n" + app.getString(R.string.haiTempo) + " 31/03/2026\n"
                + app.getString(R.string.perScaricare), testo(a, R.id.nota));

        // Once the subscription has expired, only the expired message remains.
        a = info(Database.STATO_SCADUTO, datato);
        assertEquals(app.getString(R.string.abbScaduto), testo(a, R.id.nota));

        // A subscription with empty dates but with a year and an issue range is shown as that year
        // and span, with both labels changed to match.
        a = info(Database.STATO_ABBONATO, new Abbonamento("102", "", "", "", 59, 1, 52));
        assertEquals("Anno 59", testo(a, R.id.labelInizio) + " " + testo(a, R.id.abbDataInizio));
        assertEquals("Dal N. 1 al N. 52", testo(a, R.id.labelScadenza) + " " + testo(a, R.id.abbDataFine));

        // The inactive state with no subscription hides every personal and subscription section,
        // the note included.
        a = info(Database.STATO_INATTIVO, null);
        for (int id : new int[] {R.id.iTuoiDati, R.id.ilTuoAbb, R.id.tableDatiPersona, R.id.tableDatiAbb, R.id.nota}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theEdicolaMenuOpensArchiveAndInfoAndDeletesAll() throws Exception {
        // abbonato() makes the device a subscriber, so the Edicola list holds three editions
        // before the menu is used.
        abbonato("mario.rossi@example.com");
        EdicolaActivity edicola = edicola();
        assertEquals(3, SeedListFragment.getAdapter().getCount());

        Menu menu = new RoboMenu(edicola);
        assertTrue(edicola.onCreateOptionsMenu(menu));
        assertEquals(3, menu.size());
        String[] titoli = {"Archivio", "Info abbonamento", "Cancella"};
        Class<?>[] schermi = {ArchivioActivity.class, InfoActivity.class};
        // The first two items each start a screen, read here in order from the started-activity
        // queue. The third starts none and instead clears the editions, the latest subscription
        // and the last-update mark.
        for (int i = 0; i < 3; i++) {
            assertEquals(titoli[i], menu.getItem(i).getTitle().toString());
            assertTrue(edicola.onOptionsItemSelected(menu.getItem(i)));
            if (i < 2) {
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(schermi[i].getName(), intent.getComponent().getClassName());
            }
        }
        // calma() lets the deletion finish before the list and the database are checked.
        calma();
        assertEquals(0, SeedListFragment.getAdapter().getCount());
        Database db = db();
        assertEquals(null, db.getUltimoAbbonamento());
        assertEquals("", db.getLastUpdate());
        db.close();
    }
}
