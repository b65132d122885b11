/*
 * Parses a Haystack filter string by recursive descent, giving or the lowest precedence, then and,
 * then a term. Each term is a parenthesised filter or a tag path joined by ->, and the parse
 * builds a composed Predicate over records. The Ref tags along a path are followed through the
 * resolve function, and trailing text raises IllegalArgumentException.
 */
package org.projecthaystack.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.projecthaystack.HBool;
import org.projecthaystack.HDateTime;
import org.projecthaystack.HDict;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HStr;
import org.projecthaystack.HVal;
import org.projecthaystack.io.HZincReader;

/**
 * Stand-in for the Haystack toolkit's filters (internal use): "point", "not point", "a->b",
 * "tag == val" (also !=, <, <=, >, >=), "and", "or", parentheses.
 */
final class HFilter {
    private static final String[] OPS = { "==", "!=", "<=", ">=", "<", ">" };

    private final HZincReader r;
    private final Function<HRef, HDict> resolve;

    private HFilter(String s, Function<HRef, HDict> resolve) {
        this.r = new HZincReader(s);
        this.resolve = resolve;
    }

    /** The filter as a test of records; refs in paths are resolved with the given function. */
    static Predicate<HDict> parse(String s, Function<HRef, HDict> resolve) {
        HFilter f = new HFilter(s, resolve);
        Predicate<HDict> p = f.or();
        if (!f.r.atEnd())
            throw new IllegalArgumentException("Invalid filter: " + s);
        return p;
    }

    private Predicate<HDict> or() {
        Predicate<HDict> p = and();
        while (r.word("or"))
            p = p.or(and());
        return p;
    }

    private Predicate<HDict> and() {
        Predicate<HDict> p = term();
        while (r.word("and"))
            p = p.and(term());
        return p;
    }

    private Predicate<HDict> term() {
        if (r.symbol("(")) {
            Predicate<HDict> p = or();
            if (!r.symbol(")"))
                throw new IllegalArgumentException("Filter: expected )");
            return p;
        }
        boolean not = r.word("not");
        List<String> p = new ArrayList<>(List.of(r.readIdent()));
        while (r.symbol("->"))
            p.add(r.readIdent());
        if (not)
            return d -> get(d, p) == null;
        for (String op : OPS)
            if (r.symbol(op)) {
                HVal val = r.readVal();
                return d -> test(op, get(d, p), val);
            }
        return d -> get(d, p) != null;
    }

    private HVal get(HDict d, List<String> path) {
        HVal v = d.get(path.get(0));
        for (int i = 1; i < path.size() && v != null; i++) {
            HDict rec = v instanceof HRef ? resolve.apply((HRef) v) : null;
            v = rec == null ? null : rec.get(path.get(i));
        }
        return v;
    }

    private static boolean test(String op, HVal a, HVal b) {
        if (a == null || b == null)
            return false;
        if (op.equals("=="))
            return a.equals(b);
        if (op.equals("!="))
            return !a.equals(b);
        // Ordering is defined here only for pairs of two Numbers, two Strs, two DateTimes or two
        // Bools, and Numbers are compared by value alone whatever their units; any other pair,
        // such as two Dates, fails every <, <=, > and >= test.
        Integer c = null;
        if (a instanceof HNum && b instanceof HNum)
            c = Double.compare(((HNum) a).val, ((HNum) b).val);
        else if (a instanceof HStr && b instanceof HStr)
            c = ((HStr) a).val.compareTo(((HStr) b).val);
        else if (a instanceof HDateTime && b instanceof HDateTime)
            c = Long.compare(((HDateTime) a).millis(), ((HDateTime) b).millis());
        else if (a instanceof HBool && b instanceof HBool)
            c = Boolean.compare(((HBool) a).val, ((HBool) b).val);
        if (c == null)
            return false;
        switch (op) {
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        default: return c >= 0;
        }
    }
}
