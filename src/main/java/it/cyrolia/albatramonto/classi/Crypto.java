/*
 * Turns a numeric code and a device id into an output string, using five regex substitutions whose
 * patterns and replacements the constructor loads from a properties asset. If the asset cannot be
 * read, the IOException is only printed and the arrays keep their initial values.
 */
package it.cyrolia.albatramonto.classi;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Crypto {

    String TAG = "Crypto";

    /**
     * Entry i of patterns pairs with entry i of replacements; codifica applies pairs 0-1 to the
     * first half and pairs 2-4 to the second.
     */
    String[] patterns = {"", "", "", "", ""};
    String[] replacements = {"", "", "", "", ""};

    public Crypto(Context context) {
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();

        try {
            InputStream inputStream = assetManager.open("crypto.properties");
            Properties properties = new Properties();
            properties.load(inputStream);

            Set<Map.Entry<Object, Object>> keyValues = properties.entrySet();

            for (Map.Entry<Object, Object> keyValue : keyValues) {
                String k = keyValue.getKey().toString();
                String v = keyValue.getValue().toString();
                // The key's prefix picks the array and its remaining digits give the index, so
                // keys must run n0..n4 and l0..l4; other indices or non-numeric suffixes throw
                // exceptions that this catch does not handle.
                if (k.startsWith("n")) {
                    int i = Integer.parseInt(k.replace("n", ""));
                    patterns[i] = v;
                } if (k.startsWith("l")) {
                    int i = Integer.parseInt(k.replace("l", ""));
                    replacements[i] = v;
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to open microlog property file");
            e.printStackTrace();
        }

    }

    // Splits the derived number in two halves, applies the substitutions to each
    // and inserts the last and first characters of the device id after them
    public String codifica(String iddevice, long codeIn) {
        String pwdtc, codeOut, half1, half2;

        // Example: codeIn 5 gives (640 + 90) / 2 = 365, so pwdtc is "365"; with an odd length the
        // integer division gives the extra digit to half2, so "3" and "65".
        pwdtc = new StringBuilder(String.valueOf(Math.abs((128L * codeIn + 90L) / 2L))).toString();
        int l = pwdtc.length() / 2;
        half1 = pwdtc.substring(0, l);
        half2 = pwdtc.substring(l);

        // replaceFirst reads each pattern as a regular expression and changes only its first
        // match.
        half1 = half1.replaceFirst(patterns[0], replacements[0]);
        half1 = half1.replaceFirst(patterns[1], replacements[1]);
        half2 = half2.replaceFirst(patterns[2], replacements[2]);
        half2 = half2.replaceFirst(patterns[3], replacements[3]);
        half2 = half2.replaceFirst(patterns[4], replacements[4]);

        // iddevice must have at least one character, or charAt throws.
        codeOut = new StringBuilder(String.valueOf(half1)).append(iddevice.charAt(iddevice.length()-1)).append(half2).append(iddevice.charAt(0)).toString();
        return codeOut;
    }

}
