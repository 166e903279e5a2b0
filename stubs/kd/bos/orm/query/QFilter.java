/*
 * Platform stand-in: a filter of property / compare / value conditions, all of which must hold.
 * Only the compares "=" and "in" are served. A dotted property walks through a reference (loaded
 * from the store by its "_id") or through entry rows, any of which may match; a reference
 * compares by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryDataStore;

public class QFilter {

	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		and(property, cp, value);
	}

	/** Adds a condition to this filter and returns it. */
	public QFilter and(String property, String cp, Object value) {
		// This stub throws for any compare other than "=" and "in". The platform's QFilter also
		// accepts others, such as ">", "<" and "like".
		if (!"=".equals(cp) && !"in".equals(cp)) {
			throw new UnsupportedOperationException("compare not served by the stand-in: " + cp);
		}
		conditions.add(new Object[] { property, cp, value });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public boolean matches(DynamicObject row) {
		for (Object[] condition : conditions) {
			Collection<?> wanted = "in".equals(condition[1]) ? asCollection(condition[2])
					: Arrays.asList(condition[2]);
			List<Object> found = new ArrayList<>();
			collect(row, ((String) condition[0]).split("\\."), 0, found);
			if (found.stream().noneMatch(v -> wanted.stream().anyMatch(w -> same(v, w)))) {
				return false;
			}
		}
		return true;
	}

	public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
		return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row));
	}

	private static Collection<?> asCollection(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof long[]) {
			return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
		}
		return Arrays.asList(value);
	}

	private static void collect(DynamicObject row, String[] path, int index, List<Object> found) {
		if (row == null) {
			return;
		}
		String name = path[index];
		Object value = row.get(name);
		if (index == path.length - 1) {
			found.add(row.containsProperty(name + "_id") ? row.get(name + "_id") : value);
			return;
		}
		if (value instanceof DynamicObjectCollection) {
			for (DynamicObject entry : (DynamicObjectCollection) value) {
				collect(entry, path, index + 1, found);
			}
		} else {
			DynamicObject ref = row.getDynamicObject(name);
			if (ref == null && row.containsProperty(name + "_id")) {
				ref = MemoryDataStore.findById(row.get(name + "_id"));
			}
			collect(ref, path, index + 1, found);
		}
	}

	private static boolean same(Object a, Object b) {
		return normalize(a).equals(normalize(b));
	}

	private static String normalize(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		return String.valueOf(value);
	}
}
