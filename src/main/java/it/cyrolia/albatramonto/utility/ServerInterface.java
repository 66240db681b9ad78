package it.cyrolia.albatramonto.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import it.cyrolia.albatramonto.SeedApplication;
import it.cyrolia.albatramonto.asynctask.ImageDownloader;
import it.cyrolia.albatramonto.classi.Abbonamento;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.classi.Persona;
import it.cyrolia.albatramonto.classi.XMLParser;
import it.cyrolia.albatramonto.database.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Classe in grado di interfacciare l'applicazione con il server
 * 
 * @see Database
 * 
 * 
 */
public class ServerInterface {
	
	private boolean debug = true;
	private String TAG = "ServerInterface";

	/**
	 * funzione che richiede il codice device, chiamando via internet all'url
	 * del server il file php predisposto a gestire questa richiesta. La
	 * funzione controlla che, leggendo il responso, tutto sia andato a buon
	 * fine.
	 * 
	 * @param context
	 * @return respons (HashMap)
	 * 
	 * @see Database
	 */
	public HashMap<String, String> getUdid(Context context) {
		// imposto errore a false
		boolean udidError = false;
		String udid = "";
		// hashmap per mantenere il risultato della richiesta
		HashMap<String, String> udidResponse = new HashMap<String, String>();

		// inizializzo l'applicazione
		SeedApplication application = (SeedApplication) context
				.getApplicationContext();

		// recupero l'url della richiesta udid
		String urlRequestCode = application.getUrlGetUdid().trim();
		try {
			String udid_server = "";
			String error = "";

			XMLParser parser = new XMLParser();
			// ottengo il codice XML usando l'url creato
			String xml = parser.getXmlFromUrl(urlRequestCode);
			if (xml != null) {
				// ottengo l'oggetto dom elment dall'xml
				Document doc = parser.getDomElement(xml);
				if (doc != null) {
					NodeList n = doc.getElementsByTagName("res");
					// Values are read only when exactly one res element is present. Otherwise
					// udid_server and error stay empty, neither branch below matches, and the
					// result is an empty UDID with udidError "false".
					if (n.getLength() == 1) {
						Element e = (Element) n.item(0);
						udid_server = parser.getValue(e, "udid");
						error = parser.getValue(e, "error");
					}
					// recupero il codice e il success dei vari tag
					// se non ho a disposizione un codice, non ho potuto
					// richiederlo al server
					if (!udid_server.equals("") && error.equals("no")) {
						Database db = new Database(context);
						db.open();
						// The returned UDID is whatever updateUDID gives back, not the raw server
						// value.
						udid = db.updateUDID(udid_server);
						db.close();
					} else if (error.equals("yes")) {
						udidError = true;
					}

				} else {
					if(debug) Log.d(TAG,"getUdid() -> doc getUdid = null");
					udidError = true;
				}
			} else {
				if(debug) Log.d(TAG,"getUdid() -> xml getUdid = null");
				udidError = true;
			}

		} catch (Exception ex) {
			// Any exception, network or parsing, is reported only as udidError "true".
			udidError = true;
		}
		// controllo l'esito di tutta l'operazione
		String s;
		// The outcome is stored as the string "true" or "false" because the map holds only
		// strings.
		if (udidError)
			s = "true";
		else
			s = "false";
		// inserisco nell'hashmap l'esito
		udidResponse.put("UDID", udid);
		udidResponse.put("udidError", s);
		if(debug) Log.d(TAG, "getUdid() -> udidResponse -> udid: "+udid+"| error: "+s);
		return udidResponse;
	}

	public boolean verifyEmail(Context context, String iddevice, String email){
		// lo staus del responso
		boolean verified = false;
		// salvo il contesto dell'applicazione
		SeedApplication application = (SeedApplication) context
				.getApplicationContext();
		// ricavo l'url per richiedere il responso per iddevice/email
		String urlRequestCode = application.getUrlVerifyEmail().trim() + "?i="
				+ iddevice + "&e=" + Uri.encode(email);
		// oggetto che mi permettera di interagire con il database
		Database db = new Database(context);
		try {
			XMLParser parser = new XMLParser();
			// ottengo il codice XML usando l'url creato
			String xml = parser.getXmlFromUrl(urlRequestCode);
			// se l'xml e' diverso da null
			if (xml != null) {
				// ne ricavo il dom
				Document doc = parser.getDomElement(xml);
				// se il doc e' diverso da null
				if (doc != null) {
					NodeList n = doc.getElementsByTagName("res");
					if (n.getLength() == 1) {
						// ricavo l'elemento con tag res
						org.w3c.dom.Element e = (Element) n.item(0);
						// e ne estraggo i dati per il login
						String esito = parser.getValue(e, "esito");
						// Only esito "1" counts as verified. The person is stored first, then the
						// subscription state is set to STATO_DA_CONFERMARE.
						if (esito.equals("1")) {
							String nn = parser.getValue(e, "nome");
							String cc = parser.getValue(e, "cognome");
							String ee = parser.getValue(e, "email");
							Persona p = new Persona(nn, cc, ee);
							db.open();
							db.setPersona(p);
							db.close();

							// imposto lo stato del mio login a
							// STATO_DA_CONFERMARE
							db.open();
							Log.d(TAG,
									"onCreate() -> OnClickListener() -> Chiamo il database e imposto: STATO_DA_CONFERMARE");
							db.updateStatoAbbonamento(Database.STATO_DA_CONFERMARE);
							db.close();
							// lo stato della verifica e' positivo a true
							verified = true;
						}
					} else {
						Log.d(TAG,"onCreate() -> n.getLength()!=1");
					}
				} else
					Log.d(TAG,"onCreate() -> doc getUdid = null");
			} else
				Log.d(TAG,"onCreate() -> xml getUdid = null");
		} catch (Exception ex) {
			Log.d(TAG,"onCreate() -> Exception ex: " + ex.getMessage());
		}
		return verified;
	
	}
	
	/**
	 * Funzione che invia una richiesta al server per ottenere il tempporaneo
	 * per l'autenticazione. E' questo il metodo che interrogo per sapere se
	 * l'utente e' valido e se ha un abbonamento
	 * 
	 * @param context
	 * @param iddevice
	 * @return pwdtString
	 */
	public AuthResponse authRequest(Context context, String iddevice, String email) {
		AuthResponse a = null;
		
		if(debug) Log.d(TAG, "authRequest("+iddevice+","+email+")");
		try {
			// init applicazione
			SeedApplication application = (SeedApplication) context
					.getApplicationContext();
			// url della richiesta auth
			String urlRequestCode = application.getUrlGetAuth().trim();
			// The e parameter is omitted when no email is given.
			if(email == null)
				urlRequestCode = urlRequestCode + "?i=" + iddevice;
			else
				urlRequestCode = urlRequestCode + "?i=" + iddevice + "&e=" + email;
			// dove verra allocata la password temporanea
			String pwdtString = "";
			// se vi e' un errore
			String error = "";
			int statodevice = -1;
			// parser per la lettura dell'xml
			XMLParser parser = new XMLParser();
			// ottengo la response come stringa
			String xml = parser.getXmlFromUrl(urlRequestCode);
			// dalla stringa xml, ricavo il dom
			if (xml != null) {
				// When xml or doc is null, no response is built in this branch.
				Document doc = parser.getDomElement(xml);
				// da doc, recupero il tag res
				if (doc != null) {
					NodeList nodeList = doc.getElementsByTagName("res");

					if (nodeList.getLength() == 1) {
						Element e = (Element) nodeList.item(0);
						// se il tag res riporta due valori, ne recupero i valori
						// per pwdt, error e statodevice
						pwdtString = parser.getValue(e, "pwdt");
						error = parser.getValue(e, "error");
						// A missing or non-numeric statodevice throws here, and the catch below
						// turns it into the default response.
						statodevice = Integer.parseInt(parser.getValue(e, "statodevice"));
						
					} // else: ne recupero solo il valore dell'error
					// Built even when res is not unique, then with an empty pwdt, error false and
					// statodevice -1.
					a = new AuthResponse(pwdtString, false, statodevice);
					if (error.equals("yes")){
						a.setError(true);
					}
				} else
					if(debug) Log.d(TAG, "authRequest() -> doc = null");
			} else
				if(debug) Log.d(TAG, "authRequest() -> xml = null");
			if(debug) Log.d(TAG, "authRequest() -> AuthResponse: "+a.isError()+"/"+a.getStatodevice());
		} catch (Exception e) {
			// Any exception yields an empty pwdt with error false and statodevice -1, not an error
			// flag.
			a = new AuthResponse("", false, -1);
		}
		// ritorno il risultato della mia richiesta
		return a;
	}

	/**
	 * Funzione per riempire il database con l'ultima versione dell'elenco
	 * edizioni conosciuto al server
	 * 
	 * @param iddevice
	 * @param p
	 * @param context
	 * @param lastUpdate
	 * @return out (0 tutto ok, 1 errore nell'aggiornamento o
	 *         nell'abbonamento)
	 * 
	 * @see Database
	 */
	public int getElenco(String iddevice, String p,
			Context context, String lastUpdate) {
		if(debug) Log.d(TAG, "getElenco()");

		// dichiaro le mie variabili di risposta
		int out = 0;
		boolean updateValid = false;
		boolean abbonamentoIsValid = false;
		// init applicazione
		SeedApplication application = (SeedApplication) context
				.getApplicationContext();

		// url della richiesta elenco
		String urlRequestCode = application.getUrlGetElenco().trim();

		// costruisco l'url della chiamata
		String urlMini = urlRequestCode + "?i=" + iddevice + "&p=" + p;
		// The lu parameter is added only when a previous update stamp is known.
		if (!lastUpdate.equals("")) {
			urlMini = urlMini + "&lu=" + lastUpdate;
		}

		// creo un nuovo parser xml e lo utilizzo per la lettura del mio XML
		XMLParser parser = new XMLParser();
		// ottengo l'xml dalla richiesta all'url Miniature
		String xmlMini = parser.getXmlFromUrl(urlMini);
		// ottengo il DOM
		Document docMini = parser.getDomElement(xmlMini);
		// A failed request or an answer without a root element is an error.
		if (docMini == null)
			return 1;

		// ottengo la data di aggiornamento
		NodeList roots = docMini.getElementsByTagName("root");
		Element root = (Element) roots.item(0);
		if (root == null)
			return 1;
		String dataora = root.getAttribute("dataora");
		String idabb = root.getAttribute("idabbonamento");
		String datainizioabb = root.getAttribute("datainizioabbonamento");
		String datafineabb = root.getAttribute("datafineabbonamento");
		String datafinedownload = root.getAttribute("datafinedownload");
		int annoAbbonamento = Integer.parseInt(root.getAttribute("anno"));
		int numeroInizio = Integer.parseInt(root.getAttribute("numeroInizio"));
		int numeroScadenza = Integer.parseInt(root
				.getAttribute("numeroScadenza"));
		String newLastUpdate = dataora;
		
		if(debug) Log.d(TAG, "getElenco() -> Response: " + dataora + " | idabb: "
				+ idabb + " | inizio: " + datainizioabb + " | fine: "
				+ datafineabb + " | finedownload: " + datafinedownload
				+ " | anno: " + annoAbbonamento + " | numeroInizio: "
				+ numeroInizio + " | numeroScadenza: " + numeroScadenza);

		// genero e istanzio l'oggetto abbonamento
		Abbonamento abb = new Abbonamento(idabb, datainizioabb, datafineabb,
				datafinedownload, annoAbbonamento, numeroInizio, numeroScadenza);

		// An idabbonamento of "-1" means no subscription. Nothing is stored, the last-update stamp
		// is not moved, and the method returns 1.
		if (!idabb.equals("-1")) {
			// istanzio il database
			Database db = new Database(context);
			db.open();
			int abbOk = 0;
			// controllo se l'abbonamento diversa da -1 e se l'abbonamento e' gia
			// stato inserito o no
			if (db.getIdAbbonamento(abb) < 0) {
				abbOk = (int) db.insertAbbonamento(abb);
				if(debug) Log.d(TAG, "getElenco() -> Nuovo abbonamento -> inserito? " + abbOk);
			} else {
				if(debug) Log.d(TAG, "getElenco() -> Abbonamento gi\ufffd esistente");
				abbOk = (int) db.updateAbbonamento(abb);
			}
			// Both the insert result and the update result count as success only when above zero.
			// The editions below are processed only then.
			if (abbOk > 0) {
				abbonamentoIsValid = true;
				// The first eight characters of dataora are compared as integers with the
				// subscription dates. This ordering holds only if both use the same zero-padded
				// year-month-day digit layout.
				String tempo = dataora.substring(0, 8);
				// inizio controllo abbonamento
				if (abb.getAnno() == -1 && abb.getNumeroInizio() == -1
						&& abb.getNumeroScadenza() == -1
						&& !abb.getDatainizio().equals("")
						&& !abb.getDatafine().equals("")
						&& !abb.getDatafinedownload().equals("")) {
					if (Integer.parseInt(tempo) < Integer.parseInt(abb
							.getDatafine())) {

						int res = db.updateStatoAbbonamento(Database.STATO_ABBONATO);
						if(debug) Log.d(TAG, "getElenco() -> Abbonamento abbonato. out = "+res);
					}
					if ((Integer.parseInt(tempo) > Integer.parseInt(abb
							.getDatafine()))
							&& (Integer.parseInt(tempo) < Integer
							.parseInt(abb.getDatafinedownload()))) {
						int res = db.updateStatoAbbonamento(Database.STATO_IN_SCADENZA);
						if(debug) Log.d(TAG, "getElenco() -> Abbonamento in scadenza. out = "+res);
					}
					if (Integer.parseInt(tempo) > Integer.parseInt(abb
							.getDatafinedownload())) {
						int res = db.updateStatoAbbonamento(Database.STATO_SCADUTO);
						if(debug) Log.d(TAG, "getElenco() -> Abbonamento scaduto. out = "+res);
					}
				} else if (abb.getAnno() != -1 && abb.getNumeroInizio() != -1
						&& abb.getNumeroScadenza() != -1) {
					int res = db.updateStatoAbbonamento(Database.STATO_ABBONATO);
					if(debug) Log.d(TAG, "getElenco() -> Abbonamento abbonato. out = "+res);
				}
			}
			db.close();

			// Set whenever a subscription id came back, even if storing it failed, so the
			// last-update stamp is still advanced in that case.
			updateValid = true;

			if(debug) Log.d(TAG, "getElenco() -> Nuovo abbonamento - updateValid =  "
					+ updateValid);
		}

		else {
			if(debug) Log.d(TAG, "getElenco() -> Abbonamento scaduto");
		}

		if (abbonamentoIsValid) {
			if(debug) Log.d(TAG, "getElenco() -> Scorro le miniature...");
			NodeList nMini = docMini.getElementsByTagName("item");

			// istanzio il database
			Database db = new Database(context);
			db.open();
			if(debug) Log.d(TAG, "getElenco() -> Nuove edizioni: " + nMini.getLength());

			// scorro tutte le miniature
			for (int i = 0; i < nMini.getLength(); i++) {
				Element elem = (Element) nMini.item(i);

				// recupero anno, numero, data, datapdf, miniatura nel formato
				// url
				String anno = parser.getValue(elem, "anno");
				String num = parser.getValue(elem, "numero");
				String data = parser.getValue(elem, "data");
				String d = "";
				String m = "";
				String y = "";
				// data is laid out as four year digits, two month digits, then two day digits. The
				// month is lowered by one because GregorianCalendar months start at zero.
				if (!data.equals("")) {
					d = data.substring(6, 8);
					m = data.substring(4, 6);
					y = data.substring(0, 4);
				}
				String datapdf = parser.getValue(elem, "datapdf");
				String img = parser.getValue(elem, "mini");

				// ottengo il nome dal path
				String nome = img.substring(img.lastIndexOf("/") + 1,
						img.length());

				// la cartella base delle edizioni
				File dirEdizioni = new File("data/data/" + context.getPackageName()
						+ "/edizioni");
				File dirMini = new File("data/data/" + context.getPackageName()
						+ "/edizioni/" + anno + "/" + num);
				// ricavo l'oggetto file che sara' istanziato con il pathImage
				File f = new File("data/data/" + context.getPackageName()
						+ "/edizioni/" + anno + "/" + num + "/" + nome);
				if (!isInsideFolder(dirEdizioni, dirMini)
						|| !isInsideFolder(dirEdizioni, f)) {
					if(debug) Log.d(TAG, "getElenco() -> percorso non valido: " + f);
					continue;
				}

				// creo la cartella per ospitare la miniatura (se non esiste gia')
				if (!dirMini.exists()) {
					dirMini.mkdirs();
					if(debug) Log.d(TAG, "getElenco() -> cartella creata: " + dirMini);
				}

				// ricavo il pathImage
				String mini = "data/data/" + context.getPackageName()
						+ "/edizioni/" + anno + "/" + num + "/" + nome;
				// recupero la cartella sul server dove risiede l'immagine
				String folder = "edizioni/" + anno + "/" + num;
				// effettuo il download della mia miniatura
				ImageDownloader imageDowloader = new ImageDownloader(context,
						folder);
				imageDowloader.DownloadFromUrl(img, nome);

				if(debug){
				if (!f.exists()) {
					Log.d(TAG, "getElenco() -> Miniatura: " + nome
							+ " -> NUOVA e SCARICATA");
				} else {
					Log.d(TAG, "getElenco() -> Miniatura: " + nome
							+ " -> VECCHIA e AGGIORNATA");
				}
				}

				// creo il mio oggetto edizione e lo imposto
				Edizione e = new Edizione();
				// The edition id is the numeric date itself. An empty data leaves d, m and y
				// empty, so the parseInt calls here throw out of getElenco.
				e.setId(Integer.parseInt(data));
				e.setNome("");
				e.setAnno(Integer.parseInt(anno));
				e.setNumero(Integer.parseInt(num));
				e.setData(new GregorianCalendar(Integer.parseInt(y), Integer
						.parseInt(m) - 1, Integer.parseInt(d)));
				e.setPathPdf("");
				e.setDataPdf(datapdf);
				e.setPathImage(mini);
				// al suo status iniziale gli attribuisco il valore 0 e la
				// inserisco nel database
				e.setStatus(0);
				e.setIdAbbonamento(Integer.parseInt(abb.getId()));

				if (db.entryExists(e.getId()) == 0) {

					long r = db.insertEntry(e);
					if(debug) Log.d(TAG, "getElenco() -> Nuova miniatura: " + mini
							+ " - righa inserita: " + r);
				} else {
					if(debug) Log.d(TAG, "Update entry: " + mini);
					Cursor cursor = db.getEntry(e.getId());
					if (cursor.getCount() > 0) {
						if(debug) Log.d(TAG, "getElenco() -> update entry - COUNT: "
								+ cursor.getCount());
						cursor.moveToFirst();
						String pdf = cursor.getString(cursor
								.getColumnIndex(Database.getPdf()));
						int stato = cursor.getInt(cursor
								.getColumnIndex(Database.getStato()));
						String datapdfOld = cursor.getString(cursor
								.getColumnIndex(Database.getDatapdf()));
						if(debug){
						Log.d(TAG, "getElenco() -> Update entry - pdf: " + pdf
								+ " - datapdf: " + datapdfOld
								+ " - status prima: " + stato);
						Log.d(TAG, "getElenco() -> datapdfOld: " + datapdfOld
								+ " | datapdf: " + datapdf);
						}
						// Status rules: 0 when no PDF is stored, 1 when one is, and 2 when it was
						// 1 and datapdf changed. Once an entry is 2 it stays 2 while a PDF is
						// stored.
						if (!pdf.equals("")) {
							e.setPathPdf(pdf);

							e.setStatus(1);
							if ((stato == 1 && !datapdfOld
									.equals(datapdf))
									|| (stato == 2)) {
								e.setStatus(2);
								if(debug) Log.d(TAG, "getElenco() -> update entry - modifica status: "
										+ stato);
							}

						}
					}
					cursor.close();
					// An existing entry is always rewritten with the fresh server values, keeping
					// only the stored PDF path.
					long r = db.updateEntry(e);
					if(debug) Log.d(TAG, "getElenco() -> Update miniatura: " + r
							+ " con stato = " + e.getStatus());
				}

			}
			db.close();
		} else {
			out = 2;
			if(debug) Log.d(TAG, "getElenco() -> Inserimento abbonamento fallito");
		}

		if (updateValid) {
			Database db = new Database(context);
			db.open();
			db.updateLastUpdate(newLastUpdate);
			db.close();
			if(debug) Log.d(TAG, "getElenco() -> Aggiornato al: " + newLastUpdate);
		}
		// Returns 0 only when the subscription was stored and the edition list was processed.
		if (updateValid == false || abbonamentoIsValid == false) {
			out = 1;
		}
		return out;
	}

	private boolean isInsideFolder(File base, File file) {
		try {
			// The trailing separator stops a sibling such as "edizioni2" from passing the prefix
			// test. A path that cannot be resolved counts as outside.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Funzione che comunica al server di fermare il download
	 * 
	 * @param context
	 * @param iddevice
	 * @param errore
	 */
	public void closeDownload(Context context, String iddevice, String errore){
		if(debug) Log.d(TAG, "closeDownload()");
		HttpURLConnection conn = null;
		try{
		SeedApplication application = (SeedApplication) context.getApplicationContext();
		String urlRequestCode = application.getUrlCloseDownload().trim();
		urlRequestCode = urlRequestCode + "?i=" + iddevice + "&p=" + errore;
		URL urlCode = new URL(urlRequestCode);
		conn = ((HttpURLConnection)urlCode.openConnection());
		// Gives up after 2 seconds to connect or 8 seconds to read.
		conn.setConnectTimeout(2000); 
		conn.setReadTimeout(8000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		
		// Opening the input stream sends the request. The response body is never read.
		new BufferedInputStream(conn.getInputStream());
		if(debug) Log.d(TAG, "closeDownload() -> Download terminato");
		}catch(Exception ex){
			Log.d(TAG, "Exception in closeDownload(): "+ex.getMessage());
		}finally{
			if (conn != null)
				conn.disconnect();
		}
	}
}
