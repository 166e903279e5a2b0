/*
 * Platform stand-in: queries of the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	/** The ids of the matching rows in store order; a negative top means all. */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : MemoryDataStore.query(entityName, filters)) {
			if (top >= 0 && ids.size() >= top) {
				break;
			}
			ids.add(row.getPkValue());
		}
		return ids;
	}

	/** The first matching row as a flat row of the named fields, references as their ids. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> rows = MemoryDataStore.query(entityName, filters);
		if (rows.isEmpty()) {
			return null;
		}
		DynamicObject row = rows.get(0);
		DynamicObject flat = new DynamicObject(new DynamicObjectType(entityName));
		for (String field : selectFields.split(",")) {
			String name = field.trim();
			flat.set(name, row.containsProperty(name + "_id") ? row.get(name + "_id") : row.get(name));
		}
		return flat;
	}
}
