package org.projecthaystack.io;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.projecthaystack.HBool;
import org.projecthaystack.HDateTime;
import org.projecthaystack.HDict;
import org.projecthaystack.HDictBuilder;
import org.projecthaystack.HGrid;
import org.projecthaystack.HMarker;
import org.projecthaystack.HNA;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HStr;
import org.projecthaystack.HUri;
import org.projecthaystack.HVal;

/**
 * Stand-in for the Haystack toolkit's HZincReader (internal use): reads Zinc grids, tag lists and
 * scalars (Str, Number with unit, Bool, Marker, NA, null, Ref, Uri, DateTime), and the tokens of filters.
 */
public class HZincReader {
    private final String s;
    private int pos;

    public HZincReader(String s) {
        this.s = s;
    }

    public HGrid readGrid() {
        HDictBuilder meta = new HDictBuilder();
        for (Map.Entry<String, HVal> e : readTags().entries())
            if (!e.getKey().equals("ver"))
                meta.add(e.getKey(), e.getValue());
        newline();
        List<String> cols = new ArrayList<>();
        do {
            skipSpace();
            cols.add(readIdent());
            // Column meta is read and dropped, so every column has only a name, while the toolkit
            // keeps each column's meta.
            readTags();
        } while (symbol(","));
        newline();
        if (cols.equals(List.of("empty")))
            cols.clear();
        List<HDict> rows = new ArrayList<>();
        while (pos < s.length()) {
            if (cur() == '\n' || cur() == '\r') {
                pos++;
                continue;
            }
            HDictBuilder row = new HDictBuilder();
            for (int i = 0; i < cols.size(); i++) {
                skipSpace();
                if (i > 0 && !symbol(","))
                    throw error("expected ,");
                skipSpace();
                if (pos < s.length() && cur() != ',' && cur() != '\n' && cur() != '\r')
                    row.add(cols.get(i), readVal());
            }
            newline();
            rows.add(row.toDict());
        }
        return new HGrid(meta.toDict(), cols, rows);
    }

    /** Tags separated by spaces: name (marker) or name:value. */
    public HDict readTags() {
        HDictBuilder b = new HDictBuilder();
        while (true) {
            skipSpace();
            if (pos >= s.length() || !Character.isLetter(cur()))
                return b.toDict();
            String name = readIdent();
            b.add(name, symbol(":") ? readVal() : HMarker.VAL);
        }
    }

    /** A scalar; null for Zinc's N. */
    public HVal readVal() {
        skipSpace();
        if (pos >= s.length())
            throw error("expected value");
        // Only the scalars handled below are read, while the toolkit also reads Date, Time, Coord
        // and Bin values.
        char c = cur();
        if (c == '"')
            return HStr.make(readStr('"'));
        if (c == '`')
            return HUri.make(readStr('`'));
        if (c == '@') {
            int st = ++pos;
            while (pos < s.length() && (Character.isLetterOrDigit(cur()) || "_:-.~".indexOf(cur()) >= 0))
                pos++;
            HRef ref = HRef.make(s.substring(st, pos));
            // The display string after a Ref is consumed and dropped, so the Ref keeps only its
            // id, while the toolkit stores it as the Ref's dis.
            if (s.startsWith(" \"", pos)) {
                pos++;
                readStr('"');
            }
            return ref;
        }
        if (s.startsWith("-INF", pos)) {
            pos += 4;
            return HNum.make(Double.NEGATIVE_INFINITY);
        }
        if (Character.isDigit(c) || c == '-')
            return pos + 4 < s.length() && s.charAt(pos + 4) == '-' && c != '-' ? readDateTime() : readNum();
        String id = readIdent();
        switch (id) {
        case "T": case "true": return HBool.TRUE;
        case "F": case "false": return HBool.FALSE;
        case "M": return HMarker.VAL;
        case "NA": return HNA.VAL;
        case "N": return null;
        case "INF": return HNum.make(Double.POSITIVE_INFINITY);
        case "NaN": return HNum.make(Double.NaN);
        default: throw error("unknown value " + id);
        }
    }

    private HVal readNum() {
        int st = pos;
        if (cur() == '-')
            pos++;
        while (pos < s.length() && (Character.isDigit(cur()) || cur() == '_' || cur() == '.'))
            pos++;
        if (pos + 1 < s.length() && (cur() == 'e' || cur() == 'E') && (Character.isDigit(s.charAt(pos + 1))
                || (pos + 2 < s.length() && "+-".indexOf(s.charAt(pos + 1)) >= 0 && Character.isDigit(s.charAt(pos + 2))))) {
            pos += 2;
            while (pos < s.length() && Character.isDigit(cur()))
                pos++;
        }
        double val = Double.parseDouble(s.substring(st, pos).replace("_", ""));
        int u = pos;
        while (pos < s.length() && (Character.isLetter(cur()) || "%_/$".indexOf(cur()) >= 0 || cur() > 127))
            pos++;
        return u == pos ? HNum.make(val) : HNum.make(val, s.substring(u, pos));
    }

    private HVal readDateTime() {
        int st = pos;
        while (pos < s.length() && " ,\n\r)".indexOf(cur()) < 0)
            pos++;
        String text = s.substring(st, pos);
        // A date with no time part is rejected, while the toolkit reads it as a Date value.
        if (text.indexOf('T') < 0)
            throw error("dates without time are not supported: " + text);
        OffsetDateTime odt = OffsetDateTime.parse(text);
        if (pos + 1 < s.length() && cur() == ' ' && Character.isUpperCase(s.charAt(pos + 1))) {
            int t = ++pos;
            while (pos < s.length() && (Character.isLetterOrDigit(cur()) || "_+-".indexOf(cur()) >= 0))
                pos++;
            return HDateTime.make(odt.toInstant().toEpochMilli(), HDateTime.zone(s.substring(t, pos), odt.getOffset()));
        }
        return HDateTime.make(odt.toInstant().toEpochMilli(), odt.getOffset());
    }

    private String readStr(char q) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= s.length())
                throw error("unterminated string");
            char c = s.charAt(pos++);
            if (c == q)
                return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = s.charAt(pos++);
            switch (c) {
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
            default: sb.append(c);
            }
        }
    }

    public String readIdent() {
        skipSpace();
        int st = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(cur()) || cur() == '_'))
            pos++;
        if (st == pos)
            throw error("expected name");
        return s.substring(st, pos);
    }

    /** Consumes the symbol after optional spaces when it comes next. */
    public boolean symbol(String sym) {
        skipSpace();
        if (!s.startsWith(sym, pos))
            return false;
        pos += sym.length();
        return true;
    }

    /** Consumes the keyword after optional spaces when it comes next as a whole word. */
    public boolean word(String w) {
        skipSpace();
        int end = pos + w.length();
        if (!s.startsWith(w, pos) || (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')))
            return false;
        pos = end;
        return true;
    }

    public boolean atEnd() {
        skipSpace();
        return pos >= s.length();
    }

    private void skipSpace() {
        while (pos < s.length() && (cur() == ' ' || cur() == '\t'))
            pos++;
    }

    private void newline() {
        skipSpace();
        if (pos < s.length() && cur() == '\r')
            pos++;
        if (pos < s.length() && cur() != '\n')
            throw error("expected end of line");
        pos++;
    }

    private char cur() {
        return s.charAt(pos);
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("Zinc: " + msg + " at " + pos);
    }
}
