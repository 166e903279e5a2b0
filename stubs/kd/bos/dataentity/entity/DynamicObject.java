/*
 * Platform stand-in: an in-memory property bag with an entity type. A reference field "f" holds
 * the referenced object and "f_id" its id; setting either keeps the other in step. Entry fields
 * hold a DynamicObjectCollection, created empty on first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** The names of the properties that hold a value, in the order they were first set. */
	public Iterable<String> getPropertyNames() {
		return values.keySet();
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
		String idName = name + "_id";
		if (value instanceof DynamicObject) {
			values.put(idName, ((DynamicObject) value).getPkValue());
		} else if (value == null && values.containsKey(idName)) {
			values.put(idName, 0L);
		}
		if (name.endsWith("_id")) {
			// an id that no longer matches the loaded object drops the object
			String refName = name.substring(0, name.length() - 3);
			Object ref = values.get(refName);
			if (ref instanceof DynamicObject && !String.valueOf(((DynamicObject) ref).getPkValue()).equals(String.valueOf(value))) {
				values.remove(refName);
			}
		}
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id instanceof Number ? (Object) ((Number) id).longValue() : id;
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = values.get(name);
		if (value instanceof DynamicObject) {
			return getLongOf(((DynamicObject) value).getPkValue());
		}
		return getLongOf(value);
	}

	private static long getLongOf(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = values.get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
	}

	/** A decimal property that was never set reads as zero, as a typed decimal field does. */
	public BigDecimal getBigDecimal(String name) {
		Object value = values.get(name);
		if (value == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
	}

	/** Dates may be held as Date or, as read from a data file, as yyyy-MM-dd text. */
	public Date getDate(String name) {
		Object value = values.get(name);
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(value));
		} catch (ParseException e) {
			throw new IllegalArgumentException(name + " is not a date: " + value, e);
		}
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = values.get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = values.get(name);
		if (!(value instanceof DynamicObjectCollection)) {
			value = new DynamicObjectCollection(new DynamicObjectType(name));
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
