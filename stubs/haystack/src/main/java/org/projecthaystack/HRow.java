package org.projecthaystack;

import java.util.Map;

/** Stand-in for the Haystack toolkit's HRow (called members only): a grid row, read as a dict of its non-null cells. */
public class HRow extends HDict {
    HRow(Map<String, HVal> map) {
        super(map);
    }
}
