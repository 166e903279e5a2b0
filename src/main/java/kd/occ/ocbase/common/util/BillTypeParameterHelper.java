/*
 * Finds the parameter row of a bill type, limited to types that belong to the given bill entity,
 * and reads one property from it. getBillTypeParameterValue builds on getBillTypeParameter and
 * yields null when no row exists.
 */
package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数设置：参数行以单据类型（billtype）关联，单据类型属于单据（billformid）
 */
public class BillTypeParameterHelper {

	private BillTypeParameterHelper() {
	}

	/** 单据类型的参数行，不存在时返回null */
	public static DynamicObject getBillTypeParameter(String billEntity, String paramEntity, long billTypeId) {
		QFilter filter = new QFilter("billtype", "=", billTypeId).and("billtype.billformid", "=", billEntity);
		Map<Object, DynamicObject> paramMap = BusinessDataServiceHelper.loadFromCache(paramEntity, "id,billtype", filter.toArray());
		// With several matching rows, the one returned is whichever row the map iterates first.
		return paramMap.isEmpty() ? null : paramMap.values().iterator().next();
	}

	/** 单据类型参数行的某个属性值，参数行不存在时返回null */
	public static Object getBillTypeParameterValue(String billEntity, String paramEntity, long billTypeId, String propertyName) {
		DynamicObject parameter = getBillTypeParameter(billEntity, paramEntity, billTypeId);
		return parameter == null ? null : parameter.get(propertyName);
	}
}
