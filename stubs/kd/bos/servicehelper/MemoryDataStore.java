/*
 * Platform stand-in: the in-memory store that the service helpers read. It holds rows per entity,
 * filled from a JSON file: {"entity": [ {row}, ... ], ...}. A row's references are written as
 * "f_id" and its entry collections as arrays of rows. Ids are unique across the store, so a
 * reference resolves by id alone. Readers get copies, with their references loaded.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class MemoryDataStore {

	private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
	private static final Map<Long, DynamicObject> BY_ID = new HashMap<>();

	private MemoryDataStore() {
	}

	/** Replaces the store's contents with the rows of the JSON file at the given path. */
	public static synchronized void load(String path) throws IOException {
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		ROWS.clear();
		BY_ID.clear();
		for (String entity : data.keySet()) {
			List<DynamicObject> rows = new ArrayList<>();
			for (Object row : data.getJSONArray(entity)) {
				DynamicObject obj = toDynamicObject(entity, (JSONObject) row);
				rows.add(obj);
				if (obj.getPkValue() != null) {
					BY_ID.put((Long) obj.getPkValue(), obj);
				}
			}
			ROWS.put(entity, rows);
		}
	}

	private static DynamicObject toDynamicObject(String typeName, JSONObject json) {
		DynamicObject obj = new DynamicObject(new DynamicObjectType(typeName));
		for (Map.Entry<String, Object> property : json.entrySet()) {
			Object value = property.getValue();
			if (value instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getKey());
				for (Object row : (JSONArray) value) {
					rows.add(toDynamicObject(property.getKey(), (JSONObject) row));
				}
				continue;
			}
			if (value instanceof Number && !(value instanceof BigDecimal)) {
				value = ((Number) value).longValue();
			}
			obj.set(property.getKey(), value);
		}
		return obj;
	}

	/** Copies of the entity's rows that pass every filter, in file order. */
	public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject row : ROWS.getOrDefault(entity, new ArrayList<>())) {
			if (QFilter.matchesAll(row, filters)) {
				result.add(loaded(row));
			}
		}
		return result;
	}

	/** The stored row of that id in any entity, as it is held (not a copy), or null. */
	public static synchronized DynamicObject findById(Object id) {
		return id instanceof Number ? BY_ID.get(((Number) id).longValue()) : null;
	}

	/** A copy of the row of that id in that entity, with its references loaded, or null. */
	public static synchronized DynamicObject find(Object id, String entity) {
		DynamicObject row = findById(id);
		return row == null || !row.getDynamicObjectType().getName().equals(entity) ? null : loaded(row);
	}

	private static DynamicObject loaded(DynamicObject row) {
		DynamicObject copy = copy(row);
		loadReferences(copy);
		return copy;
	}

	/** Sets every reference "f" of the object and of its entry rows from its "f_id". */
	static void loadReferences(DynamicObject obj) {
		for (String name : toList(obj.getPropertyNames())) {
			Object value = obj.get(name);
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(MemoryDataStore::loadReferences);
			} else if (name.endsWith("_id") && value instanceof Number) {
				DynamicObject ref = findById(value);
				if (ref != null) {
					obj.set(name.substring(0, name.length() - 3), copy(ref));
				}
			}
		}
	}

	private static List<String> toList(Iterable<String> names) {
		List<String> list = new ArrayList<>();
		names.forEach(list::add);
		return list;
	}

	private static DynamicObject copy(DynamicObject row) {
		DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
		for (String name : toList(row.getPropertyNames())) {
			Object value = row.get(name);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
				((DynamicObjectCollection) value).forEach(r -> rows.add(copy(r)));
			} else {
				copy.set(name, value instanceof DynamicObject ? copy((DynamicObject) value) : value);
			}
		}
		return copy;
	}
}
