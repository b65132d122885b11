package com.tallaren.mango.db.query;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.serotonin.db.pair.IntStringPair;

import net.jazdw.rql.parser.ASTNode;

/**
 * Stand-in core: turns an RQL query into a SQL where clause (eq, ne, gt, ge, lt, le, like, match, in, and, or, not)
 * with its arguments, an order by clause (sort) and a limit with offset (limit).
 */
public class RQLToSQL {
    private final Function<String, IntStringPair> columns;
    private final BiFunction<String, Object, Object> converter;
    private final List<Object> args = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private String where = "";
    private Integer limit;
    private int offset;

    /**
     * @param columns the type and the column of an RQL property, null where the property is unknown
     * @param converter turns a value that RQL compares a property with into the column's value
     */
    public RQLToSQL(Function<String, IntStringPair> columns, BiFunction<String, Object, Object> converter) {
        this.columns = columns;
        this.converter = converter;
    }

    public void visit(ASTNode root) {
        if (root == null)
            return;
        String condition = condition(root);
        if (condition != null)
            where = " WHERE " + condition;
    }

    private String condition(ASTNode node) {
        switch (node.getName().toLowerCase()) {
        case "and":
        case "or":
        case "":
            List<String> parts = new ArrayList<>();
            for (Object arg : node)
                if (arg instanceof ASTNode) {
                    String c = condition((ASTNode) arg);
                    if (c != null)
                        parts.add(c);
                }
            return parts.isEmpty() ? null
                    : "(" + String.join("or".equalsIgnoreCase(node.getName()) ? " OR " : " AND ", parts) + ")";
        case "not":
            return "NOT " + condition((ASTNode) node.getArgument(0));
        case "sort":
            for (Object arg : node) {
                String p = arg.toString();
                boolean desc = p.startsWith("-");
                if (p.startsWith("-") || p.startsWith("+"))
                    p = p.substring(1);
                orderBy.add(column(p).getValue() + (desc ? " DESC" : " ASC"));
            }
            return null;
        case "limit":
            limit = ((Number) node.getArgument(0)).intValue();
            if (node.getArgumentsSize() > 1)
                offset = ((Number) node.getArgument(1)).intValue();
            return null;
        }
        String property = (String) node.getArgument(0);
        IntStringPair column = column(property);
        switch (node.getName().toLowerCase()) {
        case "eq":
            return comparison(column, property, node.getArgument(1), "=", " IS NULL");
        case "ne":
            return comparison(column, property, node.getArgument(1), "<>", " IS NOT NULL");
        case "gt":
            return comparison(column, property, node.getArgument(1), ">", null);
        case "ge":
            return comparison(column, property, node.getArgument(1), ">=", null);
        case "lt":
            return comparison(column, property, node.getArgument(1), "<", null);
        case "le":
            return comparison(column, property, node.getArgument(1), "<=", null);
        case "like":
        case "match":
            args.add(String.valueOf(node.getArgument(1)).replace('*', '%').replace('?', '_').toLowerCase());
            return "LOWER(" + column.getValue() + ") LIKE ?";
        case "in":
            List<Object> values = new ArrayList<>();
            for (int i = 1; i < node.getArgumentsSize(); i++) {
                Object v = node.getArgument(i);
                if (v instanceof List)
                    values.addAll((List<?>) v);
                else
                    values.add(v);
            }
            if (values.isEmpty())
                return "1=0";
            List<String> marks = new ArrayList<>();
            for (Object v : values) {
                args.add(value(column, property, v));
                marks.add("?");
            }
            return column.getValue() + " IN (" + String.join(",", marks) + ")";
        default:
            throw new IllegalArgumentException("Unsupported RQL operator: " + node.getName());
        }
    }

    private String comparison(IntStringPair column, String property, Object value, String op, String nullTest) {
        if (value == null && nullTest != null)
            return column.getValue() + nullTest;
        args.add(value(column, property, value));
        return column.getValue() + op + "?";
    }

    private Object value(IntStringPair column, String property, Object value) {
        value = converter.apply(property, value);
        if (column.getKey() == Types.CHAR && value instanceof Boolean)
            return (Boolean) value ? "Y" : "N";
        if (value instanceof java.util.Date)
            return ((java.util.Date) value).getTime();
        return value;
    }

    private IntStringPair column(String property) {
        IntStringPair column = columns.apply(property);
        if (column == null)
            throw new IllegalArgumentException("Unknown RQL property: " + property);
        return column;
    }

    public String getWhere() {
        return where;
    }

    public String getOrderBy() {
        return orderBy.isEmpty() ? "" : " ORDER BY " + String.join(",", orderBy);
    }

    public List<Object> getArgs() {
        return args;
    }

    /** The items in the page that the query's limit (with its offset) selects; all of them where it has none. */
    public static <T> List<T> page(List<T> items, ASTNode root) {
        RQLToSQL limits = new RQLToSQL(p -> new IntStringPair(Types.VARCHAR, p), (p, v) -> v);
        if (root != null && ("limit".equalsIgnoreCase(root.getName()) || "and".equalsIgnoreCase(root.getName())
                || root.getName().isEmpty()))
            for (Object arg : "limit".equalsIgnoreCase(root.getName()) ? List.of(root) : root.getArguments())
                if (arg instanceof ASTNode && "limit".equalsIgnoreCase(((ASTNode) arg).getName()))
                    limits.condition((ASTNode) arg);
        int from = Math.min(limits.offset, items.size());
        int to = limits.limit == null ? items.size() : Math.min(items.size(), from + limits.limit);
        return new ArrayList<>(items.subList(from, to));
    }
}
