package com.tallaren.mango.util;

import net.jazdw.rql.parser.ASTNode;
import net.jazdw.rql.parser.RQLParser;

/** Stand-in core: RQL helpers. */
public class RQLUtils {
    /** The RQL query of a request's query string, or null where there is none. */
    public static ASTNode parseRQLtoAST(String queryString) {
        if (queryString == null || queryString.trim().isEmpty())
            return null;
        return new RQLParser().parse(queryString);
    }
}
