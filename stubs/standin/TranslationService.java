// Stand-in for the translation service (Google Translate's web endpoint; real translation would
// outgrow its callers), on loopback: it answers the text marked with the target language, and the
// source language it detects from the text's script, in the service's JSON array form.
package standin;

import java.net.URI;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationService extends StandInHandler {
    private static String address = null;

    /** Starts the service once; returns its translate address. */
    public static synchronized String start() throws Exception {
        if (address == null) {
            address = serve("/translate_a/single", new TranslationService()) + "/translate_a/single";
        }
        return address;
    }

    /** The language of the first letter's script; Latin and anything unknown count as English. */
    static String detect(String text) {
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int c = text.codePointAt(i);
            if (!Character.isLetter(c)) {
                continue;
            }
            switch (Character.UnicodeScript.of(c)) {
                case HAN: return "zh-CN";
                case HIRAGANA: case KATAKANA: return "ja";
                case HANGUL: return "ko";
                case ARABIC: return "ar";
                case CYRILLIC: return "ru";
                case THAI: return "th";
                default: return "en";
            }
        }
        return "en";
    }

    @Override
    protected String answer(URI uri, String body) {
        Map<String, String> params = query(uri);
        String text = params.get("q");
        JSONArray piece = new JSONArray().put("[" + params.get("tl") + "] " + text).put(text);
        return new JSONArray().put(new JSONArray().put(piece)).put(JSONObject.NULL).put(detect(text)).toString();
    }
}
