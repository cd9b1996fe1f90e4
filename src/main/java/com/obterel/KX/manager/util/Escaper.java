/*
 * Joins and splits delimited key/value text in which delimiter and escape characters inside values
 * are protected by an escape character. escape puts the escape character before each listed
 * character. unescape walks the text once, drops the escape characters and cuts the text into
 * sections at unescaped delimiters. parse passes those sections to Utils.splitKeyValues to fill a
 * MultiMap.
 */
package com.obterel.KX.manager.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.MultiMap;

public class Escaper {
    /**
     * By default '&' separates sections, backslash escapes, and both backslash and '&' are escaped
     * on output.
     */
    private char _delimiter = '&';
    private char _escaperChar = '\\';
    private String _escapedChars = "\\&";

    public Escaper() {

    }

    public Escaper(char delimiter, char escaperChar, String escapedChars) {
        _delimiter = delimiter;
        _escaperChar = escaperChar;
        _escapedChars = escapedChars;
    }

    /**
     * Copies lazily: nothing is copied until the first character that needs escaping, and text
     * with none comes back as the same object. Example: a&b becomes a\&b.
     */
    public String escape(String src) {
        int len = src.length();
        StringBuilder res = null;

        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);

            if (_escapedChars.indexOf(c) != -1) {
                if (res == null) {
                    res = new StringBuilder();
                    res.append(src.substring(0, i));
                }

                res.append(_escaperChar);
                res.append(c);
            } else if (res != null) {
                res.append(c);
            }
        }

        if (res == null) {
            return src;
        }

        return res.toString();
    }

    /**
     * Example with defaults: a\&b&c yields [a&b, c]. A trailing delimiter or an empty source adds
     * no empty final section, but a leading delimiter yields an empty first section. An escape
     * character in the last position is kept literally.
     */
    public List<String> unescape(String src) {
        List<String> sections = new ArrayList<String>();
        StringBuilder res = new StringBuilder();
        int len = src.length();
        int lastCopy = 0;
        boolean escapeFlag = false;
        boolean addflag = false;

        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);

            if (escapeFlag) {
                escapeFlag = false;
                res.append(src.substring(lastCopy, i - 1));
                res.append(c);
                lastCopy = i + 1;

                // An escaped final character ends the text, so the pending section is flushed
                // here.
                if (i == len - 1) {
                    addflag = true;
                }
            } else {
                if (c == _escaperChar && i < len - 1) {
                    escapeFlag = true;

                    continue;
                }

                // The last character closes the final section even without a delimiter, which is
                // why it is included in the copy.
                if ((c == _delimiter) || (i == len - 1)) {
                    if (c == _delimiter) {
                        res.append(src.substring(lastCopy, i));
                    } else {
                        res.append(src.substring(lastCopy, i + 1));
                    }

                    addflag = true;
                }
            }

            if (addflag) {
                sections.add(res.toString());
                lastCopy = i + 1;
                res.setLength(0);
                addflag = false;
            }
        }

        return sections;
    }

    public MultiMap<String> parse(String src) {
        return parse(src, null);
    }

    /**
     * A null map gets a fresh one. The map is locked while it is filled, so callers that
     * synchronize on the same map never see a half-parsed result.
     */
    public MultiMap<String> parse(String src, MultiMap<String> map) {
        if (map == null) {
            map = new MultiMap<String>();
        }

        synchronized (map) {
            List<String> sections = unescape(src);

            Utils.splitKeyValues(sections.toArray(new String[0]), map);
        }

        return map;
    }
}
