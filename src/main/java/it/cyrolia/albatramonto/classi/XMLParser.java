/*
 * Three stateless steps used in turn: fetch a URL's body as a string, parse that string into a DOM
 * document, then read a tag's text out of an element. Each step signals failure in-band, with null
 * for the first two and an empty string for a missing tag, and only logs the exception. Callers
 * must therefore check for null before passing a result on. getDomElement(null) fails inside the
 * StringReader and also returns null.
 */
package it.cyrolia.albatramonto.classi;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the server's XML answers over HTTP and reads values out of them.
 */
public class XMLParser {

    private String TAG = "XMLParser";

    /**
     * Returns the body of a GET on url, or null when the request fails or the server answers
     * with an error status.
     */
    public String getXmlFromUrl(String url) {
        // conn is declared outside the try so that finally can disconnect it whether reading
        // succeeds or throws.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            is.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception ex) {
            Log.d(TAG, "getXmlFromUrl(" + url + "): " + ex);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Parses xml into a DOM document, or returns null when it is not well-formed XML.
     */
    public Document getDomElement(String xml) {
        try {
            InputSource is = new InputSource(new StringReader(xml));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception ex) {
            Log.d(TAG, "getDomElement: " + ex);
            return null;
        }
    }

    /**
     * The text of the first element named tag under item, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0) return "";
        // getTextContent joins all the text under the element, nested tags included.
        return n.item(0).getTextContent();
    }
}
