// Stand-in: replacement of the publisher's server, which can't be had here (see the class comment).
package editore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the publisher's server, which can't be had here. It serves, on localhost at the
 * port that the app's settimanale.properties names, the requests of utility/ServerInterface and
 * asynctask/PdfTask: device ids, the email check, tokens, the edition list, thumbnails, PDFs and
 * the closing of a download. Subscribers and catalogue come from stubs/server/dati.txt; thumbnails
 * and PDFs are made here. Confirming a subscriber is the purchase step, done outside the app: only
 * a caller's own confermaAbbonato does it.
 */
public class ServerEditore {

    private static final String PROPERTIES = "src/main/assets/settimanale.properties";
    private static final String CRYPTO = "src/main/assets/crypto.properties";
    private static final String DATI = "stubs/server/dati.txt";
    private static final DateTimeFormatter GIORNO = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter ORA = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** A subscriber and the subscription: dates yyyyMMdd, or a year and numbers; -1 if unused. */
    static class Abbonato {
        String email, nome, cognome, id, inizio, fine, fineDownload;
        int anno, numeroInizio, numeroScadenza;
        boolean confermato;

        boolean comprende(Edizione e) {
            if (anno != -1) return e.anno == anno && e.numero >= numeroInizio && e.numero <= numeroScadenza;
            return e.data.compareTo(inizio) >= 0 && e.data.compareTo(fine) <= 0;
        }
    }

    static class Edizione {
        int anno, numero;
        String data, datapdf;
    }

    /** A token issued to a device, for one edition or for none. */
    static class Token {
        String device;
        Edizione edizione;
    }

    private final HttpServer http;
    private final String base;
    private final Random random = new Random();
    private final Map<String, String> dispositivi = new HashMap<String, String>();
    private final Map<String, Abbonato> abbonati = new LinkedHashMap<String, Abbonato>();
    private final Map<String, Edizione> catalogo = new LinkedHashMap<String, Edizione>();
    private final Map<String, Token> codici = new HashMap<String, Token>();
    private final Set<String> downloadChiusi = new HashSet<String>();
    private final String[] patterns = {"", "", "", "", ""};
    private final String[] replacements = {"", "", "", "", ""};
    private LocalDate oggi;

    public ServerEditore() throws IOException {
        Properties settings = load(PROPERTIES);
        URI urlBase = URI.create(settings.getProperty("urlBase"));
        base = urlBase.toString();
        for (Map.Entry<Object, Object> kv : load(CRYPTO).entrySet()) {
            String k = kv.getKey().toString();
            int i = Integer.parseInt(k.substring(1));
            (k.startsWith("n") ? patterns : replacements)[i] = kv.getValue().toString();
        }
        for (String line : Files.readAllLines(Paths.get(DATI), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("abbonato")) {
                Abbonato a = new Abbonato();
                a.email = f[1]; a.nome = f[2]; a.cognome = f[3]; a.id = f[4];
                a.inizio = f[5]; a.fine = f[6]; a.fineDownload = f[7];
                a.anno = Integer.parseInt(f[8]);
                a.numeroInizio = Integer.parseInt(f[9]);
                a.numeroScadenza = Integer.parseInt(f[10]);
                abbonati.put(a.email, a);
            } else if (f[0].equals("edizione")) {
                Edizione e = new Edizione();
                e.anno = Integer.parseInt(f[1]); e.numero = Integer.parseInt(f[2]);
                e.data = f[3]; e.datapdf = f[4];
                catalogo.put(e.data, e);
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", urlBase.getPort()), 0);
        http.createContext("/", this::handle);
    }

    private static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    public ServerEditore start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The purchase step: from now on the subscriber's devices get tokens. */
    public synchronized void confermaAbbonato(String email) {
        abbonati.get(email).confermato = true;
    }

    /** The publisher reissues an edition: its datapdf changes. */
    public synchronized void ristampa(String data, String datapdf) {
        catalogo.get(data).datapdf = datapdf;
    }

    /** The day the server takes as today; the real date until it is set. */
    public synchronized void setOggi(LocalDate oggi) {
        this.oggi = oggi;
    }

    public synchronized boolean downloadChiuso(String device, String data) {
        return downloadChiusi.contains(device + "/" + data);
    }

    private LocalDateTime adesso() {
        LocalDateTime now = LocalDateTime.now();
        return oggi == null ? now : oggi.atTime(now.toLocalTime());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        String device = q.get("i");
        if (path.equals("/getUdid")) {
            String udid;
            do {
                udid = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
            } while (dispositivi.containsKey(udid));
            dispositivi.put(udid, null);
            xml(ex, "<res><udid>" + udid + "</udid><error>no</error></res>");
        } else if (path.equals("/verifyEmail")) {
            Abbonato a = abbonati.get(q.get("e"));
            if (a == null || !dispositivi.containsKey(device)) {
                xml(ex, "<res><esito>0</esito></res>");
            } else {
                dispositivi.put(device, a.email);
                xml(ex, "<res><esito>1</esito><nome>" + a.nome + "</nome><cognome>" + a.cognome
                        + "</cognome><email>" + a.email + "</email></res>");
            }
        } else if (path.equals("/getAuth")) {
            xml(ex, auth(device, q.get("e")));
        } else if (path.equals("/getElenco")) {
            Token t = usa(device, q.get("p"));
            xml(ex, elenco(t == null ? null : abbonati.get(dispositivi.get(device))));
        } else if (path.equals("/getPDF")) {
            Token t = usa(device, q.get("p"));
            if (t == null || t.edizione == null) rifiuta(ex);
            else send(ex, "application/pdf", pdf(t.edizione));
        } else if (path.equals("/closeDownload")) {
            Token t = usa(device, q.get("p"));
            if (t == null || t.edizione == null) {
                rifiuta(ex);
            } else {
                downloadChiusi.add(device + "/" + t.edizione.data);
                xml(ex, "<res><error>no</error></res>");
            }
        } else if (path.startsWith("/mini/") && catalogo.containsKey(path.substring(6).replace(".png", ""))) {
            send(ex, "image/png", miniatura(catalogo.get(path.substring(6).replace(".png", ""))));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    private String auth(String device, String edizione) {
        if (device == null || !dispositivi.containsKey(device)) {
            return "<res><pwdt></pwdt><error>yes</error><statodevice>0</statodevice></res>";
        }
        Abbonato a = abbonati.get(dispositivi.get(device));
        if (a == null) {
            return "<res><pwdt></pwdt><error>no</error><statodevice>0</statodevice></res>";
        }
        Edizione e = edizione == null ? null : catalogo.get(edizione);
        boolean scaduto = !a.fineDownload.equals("-1") && adesso().format(GIORNO).compareTo(a.fineDownload) > 0;
        if (!a.confermato || scaduto || (edizione != null && (e == null || !a.comprende(e)))) {
            return "<res><pwdt></pwdt><error>no</error><statodevice>1</statodevice></res>";
        }
        long pwdt = 100000 + random.nextInt(900000000);
        Token t = new Token();
        t.device = device;
        t.edizione = e;
        codici.put(codifica(device, pwdt), t);
        return "<res><pwdt>" + pwdt + "</pwdt><error>no</error><statodevice>1</statodevice></res>";
    }

    /** The token that the code stands for, used up; null when there is none for this device. */
    private Token usa(String device, String codice) {
        Token t = codice == null ? null : codici.get(codice);
        if (t == null || !t.device.equals(device)) return null;
        codici.remove(codice);
        return t;
    }

    /** The encoding the app computes from its crypto.properties (classi/Crypto.codifica). */
    private String codifica(String device, long code) {
        String n = String.valueOf(Math.abs(64L * code + 45L));
        String half1 = n.substring(0, n.length() / 2);
        String half2 = n.substring(n.length() / 2);
        half1 = half1.replaceFirst(patterns[0], replacements[0]).replaceFirst(patterns[1], replacements[1]);
        for (int i = 2; i < 5; i++) half2 = half2.replaceFirst(patterns[i], replacements[i]);
        return half1 + device.charAt(device.length() - 1) + half2 + device.charAt(0);
    }

    private String elenco(Abbonato a) {
        String dataora = adesso().format(ORA);
        if (a == null) {
            return "<root dataora=\"" + dataora + "\" idabbonamento=\"-1\" datainizioabbonamento=\"-1\""
                    + " datafineabbonamento=\"-1\" datafinedownload=\"-1\" anno=\"-1\" numeroInizio=\"-1\""
                    + " numeroScadenza=\"-1\"/>";
        }
        StringBuilder sb = new StringBuilder("<root dataora=\"" + dataora + "\" idabbonamento=\"" + a.id
                + "\" datainizioabbonamento=\"" + a.inizio + "\" datafineabbonamento=\"" + a.fine
                + "\" datafinedownload=\"" + a.fineDownload + "\" anno=\"" + a.anno + "\" numeroInizio=\""
                + a.numeroInizio + "\" numeroScadenza=\"" + a.numeroScadenza + "\">");
        for (Edizione e : catalogo.values()) {
            if (!a.comprende(e)) continue;
            sb.append("<item><anno>").append(e.anno).append("</anno><numero>").append(e.numero)
                    .append("</numero><data>").append(e.data).append("</data><datapdf>").append(e.datapdf)
                    .append("</datapdf><mini>").append(base).append("mini/").append(e.data)
                    .append(".png</mini></item>");
        }
        return sb.append("</root>").toString();
    }

    private static byte[] miniatura(Edizione e) throws IOException {
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((e.numero % 12) / 12f, 0.5f, 0.8f);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 80; y++) img.setRGB(x, y, c.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF that names the edition and its datapdf. */
    private static byte[] pdf(Edizione e) {
        String testo = "BT /F1 24 Tf 72 720 Td (Anno " + e.anno + " numero " + e.numero + " - " + e.datapdf + ") Tj ET";
        String[] obj = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + testo.length() + " >>\nstream\n" + testo + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < obj.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void rifiuta(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(403, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
