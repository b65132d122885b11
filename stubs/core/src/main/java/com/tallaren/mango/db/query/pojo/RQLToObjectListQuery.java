package com.tallaren.mango.db.query.pojo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;

import com.tallaren.mango.db.query.RQLToSQL;

import net.jazdw.rql.parser.ASTNode;
import net.jazdw.rql.parser.ASTVisitor;

/**
 * Stand-in core: runs an RQL query over a list of beans (their properties by getter): eq, ne, gt, ge, lt, le,
 * like, match, in, and, or, not, sort and limit.
 */
public class RQLToObjectListQuery<T> implements ASTVisitor<List<T>, List<T>> {
    @Override
    public List<T> visit(ASTNode node, List<T> data) {
        List<T> result = new ArrayList<>();
        for (T item : data)
            if (matches(node, item))
                result.add(item);
        sort(node, result);
        return RQLToSQL.page(result, node);
    }

    private boolean matches(ASTNode node, T item) {
        String name = node.getName().toLowerCase();
        switch (name) {
        case "":
        case "and":
            for (Object arg : node)
                if (arg instanceof ASTNode && !matches((ASTNode) arg, item))
                    return false;
            return true;
        case "or":
            for (Object arg : node)
                if (arg instanceof ASTNode && matches((ASTNode) arg, item))
                    return true;
            return false;
        case "not":
            return !matches((ASTNode) node.getArgument(0), item);
        case "sort":
        case "limit":
            return true;
        }
        Object value = property(item, (String) node.getArgument(0));
        Object arg = node.getArgumentsSize() > 1 ? node.getArgument(1) : null;
        switch (name) {
        case "eq":
            return compare(value, arg) == 0;
        case "ne":
            return compare(value, arg) != 0;
        case "gt":
            return compare(value, arg) > 0;
        case "ge":
            return compare(value, arg) >= 0;
        case "lt":
            return compare(value, arg) < 0;
        case "le":
            return compare(value, arg) <= 0;
        case "like":
        case "match":
            String pattern = String.valueOf(arg).toLowerCase().replace(".", "\\.").replace("*", ".*").replace("?", ".");
            return value != null && value.toString().toLowerCase().matches(pattern);
        case "in":
            for (int i = 1; i < node.getArgumentsSize(); i++) {
                Object v = node.getArgument(i);
                for (Object o : v instanceof List ? (List<?>) v : List.of(v))
                    if (compare(value, o) == 0)
                        return true;
            }
            return false;
        default:
            throw new IllegalArgumentException("Unsupported RQL operator: " + node.getName());
        }
    }

    private void sort(ASTNode node, List<T> items) {
        List<ASTNode> sorts = new ArrayList<>();
        if ("sort".equalsIgnoreCase(node.getName()))
            sorts.add(node);
        else if ("and".equalsIgnoreCase(node.getName()) || node.getName().isEmpty())
            for (Object arg : node)
                if (arg instanceof ASTNode && "sort".equalsIgnoreCase(((ASTNode) arg).getName()))
                    sorts.add((ASTNode) arg);
        Comparator<T> comparator = null;
        for (ASTNode sort : sorts)
            for (Object arg : sort) {
                String p = arg.toString();
                boolean desc = p.startsWith("-");
                String property = p.startsWith("-") || p.startsWith("+") ? p.substring(1) : p;
                Comparator<T> c = (a, b) -> compare(property(a, property), property(b, property));
                c = desc ? c.reversed() : c;
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
        if (comparator != null)
            items.sort(comparator);
    }

    private Object property(T item, String property) {
        try {
            return PropertyUtils.getProperty(item, property);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown RQL property: " + property);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass().isInstance(b))
            return ((Comparable) a).compareTo(b);
        return Objects.toString(a).compareTo(Objects.toString(b));
    }
}
