/* Stand-in for the host platform (kd.bos API): a query condition, evaluated on the stand-in store's rows. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    /** The conditions joined to this one, in order; true marks "and", false "or". */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The host's part: whether a stored row meets this condition and those joined to it, left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(row);
            result = (Boolean) join[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        String column = columnValue(resolve(row));
        switch (compare) {
            case "=":
                return column.equals(columnValue(value));
            case "!=":
                return !column.equals(columnValue(value));
            case "not in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().noneMatch(v -> column.equals(columnValue(v)));
            default:
                throw new UnsupportedOperationException("compare " + compare);
        }
    }

    /** The property's value; a path such as "bidproject.id" goes through the references. */
    private Object resolve(DynamicObject row) {
        Object current = row;
        for (String part : property.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(part);
        }
        return current;
    }

    /** A value as a database column holds it: a reference as its id, a Boolean as 1 or 0, null as empty. */
    private static String columnValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }
}
