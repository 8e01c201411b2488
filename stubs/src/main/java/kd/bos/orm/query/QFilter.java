package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's query filter: "property operator value", with and/or nests.
 * It is evaluated in Java over loaded objects ({@link #test(Function)}), not turned into SQL.
 * A property written as a number ("1") is that number, so ("1","=",1) is always true.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChild) {
        return new ArrayList<>(nests);
    }

    /**
     * Evaluates the filter; the resolver gives the values of a property path (several when the
     * path runs through entry rows: any one matching is enough). Nests combine with SQL
     * precedence: and binds tighter than or.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = false;
        boolean group = testSelf(resolver);
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.getOp())) {
                result = result || group;
                group = nest.getFilter().test(resolver);
            } else {
                group = group && nest.getFilter().test(resolver);
            }
        }
        return result || group;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        List<Object> actual = property.trim().matches("-?\\d+")
                ? List.of(Long.parseLong(property.trim())) : resolver.apply(property.trim());
        String op = cp.trim().toLowerCase();
        // Any value that fails the positive test passes here, null included: a null field
        // satisfies "!=", "<>", "not in" and "not like". In the platform's filter, which becomes a
        // SQL condition, comparing a null column is not true, so that row is left out.
        if (op.startsWith("not ") || op.equals("!=") || op.equals("<>")) {
            String positive = op.startsWith("not ") ? op.substring(4).trim() : "=";
            for (Object a : actual) {
                if (!matches(a, positive, value)) {
                    return true;
                }
            }
            return false;
        }
        for (Object a : actual) {
            if (matches(a, op, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object a, String op, Object v) {
        switch (op) {
            case "=":
            case "==":
                return equalValues(a, v);
            case "in":
                for (Object item : asCollection(v)) {
                    if (equalValues(a, item)) {
                        return true;
                    }
                }
                return false;
            case "is null":
                return a == null || "".equals(a.toString().trim());
            case "is not null":
                return !(a == null || "".equals(a.toString().trim()));
            case "like":
            case "ftlike":
                if (a == null || v == null) {
                    return false;
                }
                String regex = Pattern.quote(v.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(a.toString()).matches();
            case ">":
                return a != null && compare(a, v) > 0;
            case ">=":
                return a != null && compare(a, v) >= 0;
            case "<":
                return a != null && compare(a, v) < 0;
            case "<=":
                return a != null && compare(a, v) <= 0;
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + op);
        }
    }

    static Collection<?> asCollection(Object v) {
        if (v == null) {
            return List.of();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return List.of(v);
    }

    /** Equality across the platform's value kinds: numbers by value, flags as '1'/'0'. */
    public static boolean equalValues(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a) == flag(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(String.valueOf(b));
    }

    private static boolean flag(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One and/or part of a filter. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
