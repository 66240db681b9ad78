/*
 * Tests how the Edicola tab picks its screen from the device's registration and subscription
 * state, against the local server that Host runs. Tests change the starting conditions with
 * offline(), server.stop() or setStato(), open the tab, and check which child screen is shown, the
 * stored device id and state, and any dialog. The last test drives updateStatoAbbonamento and
 * getAuthResponse directly through a table of cases.
 */
package it.cyrolia.albatramonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.cyrolia.albatramonto.classi.Persona;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.utility.AuthResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EdicolaTest extends Host {

    private static String titolo(Dialog d) {
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void offlineTheTabShowsTheEditionList() throws Exception {
        // Offline, the tab shows the edition list at once and no device id is stored, so udid()
        // stays empty.
        offline();
        EdicolaActivity edicola = edicola();
        assertTrue(schermo(edicola, "Edicola") instanceof ElencoActivity);
        assertEquals("", udid());
    }

    @Test
    public void newInstallGetsADeviceIdAndShowsTheRegistrationForm() throws Exception {
        // Online, a first start stores a device id and the inactive state, and the registration
        // form's window becomes the tab's content.
        EdicolaActivity edicola = edicola();
        assertFalse(udid().isEmpty());
        assertEquals(Database.STATO_INATTIVO, stato());
        FormActivity form = (FormActivity) schermo(edicola, "Registrazione");
        assertEquals(form.getWindow().getDecorView(), contenuto(edicola));
    }

    @Test
    public void serverErrorLeavesServiceUnavailable() throws Exception {
        // With the server down, the tab's content is a text view with the unavailable message, and
        // no device id is stored.
        server.stop();
        EdicolaActivity edicola = edicola();
        assertEquals("Servizio momentaneamente non disponibile.", ((TextView) contenuto(edicola)).getText().toString());
        assertEquals("", udid());
    }

    @Test
    public void registrationWithASubscribersEmailSwitchesToTheWaitingPage() throws Exception {
        EdicolaActivity edicola = edicola();
        FormActivity form = (FormActivity) schermo(edicola, "Registrazione");
        assertEquals(form.getString(R.string.nonAbbonato), ((TextView) form.findViewById(R.id.msgAbb)).getText().toString());
        assertEquals("\n" + form.getString(R.string.non_abbonato), ((TextView) form.findViewById(R.id.msgAbb2)).getText().toString());

        ((EditText) form.findViewById(R.id.editText1)).setText("anna.verdi@example.com");
        form.findViewById(R.id.button1).performClick();
        calma();

        // Sending a subscriber's email moves the state to awaiting confirmation and stores the
        // person with the server's name fields. It also hides the form's input block and puts the
        // waiting page in the Elenco slot, with a dialog that its OK button closes.
        assertEquals(Database.STATO_DA_CONFERMARE, stato());
        Database db = db();
        Persona p = db.getPersona();
        db.close();
        assertEquals("Anna Verdi anna.verdi@example.com", p.getNome() + " " + p.getCognome() + " " + p.getEmail());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Email inviata", titolo(dialog));
        assertEquals(View.GONE, form.findViewById(R.id.linearLayout2).getVisibility());
        assertTrue(schermo(edicola, "Elenco") instanceof AttesaActivity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        calma();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineTheFormTellsHowToSubscribe() throws Exception {
        offline();
        EdicolaActivity edicola = edicola();
        // The form is started directly as a child, because offline the tab itself shows the list.
        FormActivity form = (FormActivity) avviaFiglio(edicola, new Intent(edicola, FormActivity.class)).get();
        assertEquals(form.getString(R.string.sottoscrivi) + "\n" + form.getString(R.string.perAbbonartiOff),
                ((TextView) form.findViewById(R.id.msgAbb2)).getText().toString());
        assertEquals("http://localhost:47319/index.jsp", ((TextView) form.findViewById(R.id.linkSito)).getText().toString());
    }

    @Test
    public void anUnknownOrEmptyEmailKeepsTheForm() throws Exception {
        EdicolaActivity edicola = edicola();
        FormActivity form = (FormActivity) schermo(edicola, "Registrazione");
        // An unknown address and an empty one are handled alike: an unknown-email dialog appears,
        // the state stays inactive, the form stays visible and no Elenco screen is added.
        for (String email : new String[] {"nessuno@example.com", ""}) {
            ((EditText) form.findViewById(R.id.editText1)).setText(email);
            form.findViewById(R.id.button1).performClick();
            calma();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Email sconosciuta", titolo(dialog));
            dialog.dismiss();
        }
        assertEquals(Database.STATO_INATTIVO, stato());
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayout2).getVisibility());
        assertEquals(null, schermo(edicola, "Elenco"));
    }

    @Test
    public void theWaitingPageShowsTheEmailSentTextAndTheSiteLink() throws Exception {
        // Starting in the awaiting-confirmation state opens the waiting page, which joins two
        // messages with a blank line and shows the site link.
        setStato(Database.STATO_DA_CONFERMARE, "sconosciuto");
        AttesaActivity attesa = (AttesaActivity) schermo(edicola(), "Edicola");
        String testo = ((TextView) attesa.findViewById(R.id.response)).getText().toString();
        assertEquals(attesa.getString(R.string.emailInviata) + "\n\n" + attesa.getString(R.string.vai_a_confermare), testo);
        assertEquals("Visita il sito:", ((TextView) attesa.findViewById(R.id.msgSito)).getText().toString());
        assertEquals("http://localhost:47319/index.jsp", ((TextView) attesa.findViewById(R.id.linkSito)).getText().toString());
    }

    @Test
    public void aConfirmedSubscriberGetsTheEditionList() throws Exception {
        EdicolaActivity edicola = edicola();
        FormActivity form = (FormActivity) schermo(edicola, "Registrazione");
        ((EditText) form.findViewById(R.id.editText1)).setText("mario.rossi@example.com");
        form.findViewById(R.id.button1).performClick();
        calma();
        // The server confirms the subscriber only after the form has been sent, and
        // aggiornaEdicola then rechecks and replaces the tab's screen with the edition list.
        server.confermaAbbonato("mario.rossi@example.com");

        edicola.aggiornaEdicola();
        calma();
        assertEquals(Database.STATO_ABBONATO, stato());
        assertTrue(schermo(edicola, "Edicola") instanceof ElencoActivity);
    }

    @Test
    public void updateStatoAbbonamentoRules() throws Exception {
        offline();
        EdicolaActivity edicola = edicola();
        int I = Database.STATO_INATTIVO, D = Database.STATO_DA_CONFERMARE, A = Database.STATO_ABBONATO;
        int S = Database.STATO_IN_SCADENZA, X = Database.STATO_SCADUTO;
        // old state, pwdt, statodevice, new state
        Object[][] casi = {
            {I, "123", 1, A}, {D, "123", 1, A}, {X, "123", 1, A}, {I, "123", 0, I},
            {A, "", 0, I}, {D, "", 0, D}, {S, "", 0, I},
            {I, "", 1, D}, {S, "", 1, X}, {A, "", 1, A}, {D, "", 1, D},
            {A, "", -1, A},
        };
        // Each row feeds an AuthResponse built from a pwdt string, false and a device status, then
        // checks the new state. In the rows, a non-empty pwdt with status 1 gives subscribed from
        // every listed state, and status -1 keeps the state. Status 1 without pwdt turns inactive
        // into awaiting and expiring into expired. Status 0 without pwdt drops subscribed and
        // expiring to inactive but keeps awaiting.
        for (Object[] c : casi) {
            setStato((Integer) c[0], "x");
            edicola.updateStatoAbbonamento(new AuthResponse((String) c[1], false, (Integer) c[2]));
            // The row itself is the failure message, so a broken case names its inputs.
            assertEquals(java.util.Arrays.toString(c), c[3], stato());
        }
        setStato(A, "x");
        // An AuthResponse built with true as its second argument leaves a subscribed state
        // unchanged through getAuthResponse.
        edicola.getAuthResponse(new AuthResponse("", true, 0));
        assertEquals(A, stato());
    }
}
