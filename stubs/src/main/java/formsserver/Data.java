/*
 * STAND-IN for the obvefen forms server, which can't be had here: reads the _data notation of
 * the client's Helper.generateData, e.g. (a:'x',c:!('p',1!),n:5).
 */
package formsserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {

    private final String s;
    private int at;

    private Data(String s) {
        this.s = s.trim();
    }

    public static Map<String, Object> parse(String data) {
        return new Data(data).map();
    }

    private Map<String, Object> map() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        expect('(');
        while (at < s.length() && s.charAt(at) != ')') {
            int colon = s.indexOf(':', at);
            if (colon < 0) {
                throw new FormsServer.Answer(400, "Cannot read _data at: " + s.substring(at));
            }
            String key = s.substring(at, colon).trim();
            at = colon + 1;
            if (s.startsWith("!(", at)) {
                at += 2;
                List<Object> list = new ArrayList<Object>();
                while (!s.startsWith("!)", at)) {
                    list.add(value("!,"));
                    if (at < s.length() && s.charAt(at) == ',') {
                        at++;
                    }
                }
                at += 2;
                out.put(key, list);
            } else {
                out.put(key, value(",)"));
            }
            if (at < s.length() && s.charAt(at) == ',') {
                at++;
            }
        }
        expect(')');
        return out;
    }

    /** A quoted string, or a bare value up to one of the stop characters. */
    private String value(String stops) {
        if (at < s.length() && s.charAt(at) == '\'') {
            int end = s.indexOf('\'', at + 1);
            if (end < 0) {
                throw new FormsServer.Answer(400, "Unclosed quote in _data");
            }
            String v = s.substring(at + 1, end);
            at = end + 1;
            return v;
        }
        int start = at;
        while (at < s.length() && stops.indexOf(s.charAt(at)) < 0) {
            at++;
        }
        if (at >= s.length()) {
            throw new FormsServer.Answer(400, "Cannot read _data: " + s);
        }
        return s.substring(start, at).trim();
    }

    private void expect(char c) {
        if (at >= s.length() || s.charAt(at) != c) {
            throw new FormsServer.Answer(400, "Cannot read _data: " + s);
        }
        at++;
    }
}
