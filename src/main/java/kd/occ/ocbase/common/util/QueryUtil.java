/*
 * Loads every record of an entity that matches the filters and returns them as an array.
 */
package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

	private QueryUtil() {
	}

	/** 加载满足条件的数据 */
	public static DynamicObject[] load(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName, "", filters);
		// The order follows the map's iteration order, and an empty match yields an empty array.
		return map.values().toArray(new DynamicObject[0]);
	}
}
