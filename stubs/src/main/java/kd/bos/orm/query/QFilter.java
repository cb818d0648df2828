// Stand-in for the host platform (not the real kd.bos API): a filter condition on a (dotted) property with "=", "in"
// or "like", joined left to right with and/or; isMatch evaluates it on a data object for the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Joined filters fold strictly left to right with no precedence, so a.or(b).and(c) gives (a or b)
 * and c; and/or change this filter and return it. Numbers compare by value, so 1 matches "1.0",
 * and a non-numeric text never matches a number. In "like", % stands for any run and _ for one
 * character, matched against the whole text.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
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

    public Object getOriginValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public boolean isMatch(DynamicObject row) {
        boolean result = matchSelf(row);
        for (Object[] next : joined) {
            boolean other = ((QFilter) next[1]).isMatch(row);
            result = (Boolean) next[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject row) {
        Object actual = row.get(property);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(actual, value);
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                return options.stream().anyMatch(option -> same(actual, option));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && text(actual).matches(regex);
            default:
                throw new UnsupportedOperationException("QFilter stand-in has no compare '" + cp + "'");
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(text(a)).compareTo(new BigDecimal(text(b))) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return Objects.equals(text(a), text(b));
    }

    private static String text(Object value) {
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
    }
}
