/*
 * Platform stand-in: loads business data from the in-memory store. Every property of a row is
 * loaded, whatever the selected fields name; references come loaded.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	/** The matching rows by id, in store order. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject row : MemoryDataStore.query(entityName, filters)) {
			result.put(row.getPkValue(), row);
		}
		return result;
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return MemoryDataStore.find(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return MemoryDataStore.find(pk, entityName);
	}

	/** Loads every reference "f" of the objects and their entry rows from its "f_id". */
	public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
		for (Object dataEntity : dataEntities) {
			MemoryDataStore.loadReferences((DynamicObject) dataEntity);
		}
	}
}
