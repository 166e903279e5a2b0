/*
 * Works out how many target units one source unit equals for a material, trying the stored
 * direction first and then the inverse.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.QueryUtil;

/**
 * 计量单位换算：换算行（bd_measureunitconv）记录物料的 1 个 fromunit 等于 rate 个 tounit
 */
public class UnitConvertHelper {

	private UnitConvertHelper() {
	}

	/** 1 个源单位等于多少个目标单位；没有换算关系时返回0 */
	public static BigDecimal getUnitRateConv(long materialId, long srcUnitId, long targetUnitId) {
		if (srcUnitId == targetUnitId) {
			return BigDecimal.ONE;
		}
		BigDecimal rate = findRate(materialId, srcUnitId, targetUnitId);
		if (rate.signum() != 0) {
			return rate;
		}
		// 反向换算关系取倒数
		rate = findRate(materialId, targetUnitId, srcUnitId);
		// Example: only 1 box = 12 pcs is stored, so asking pcs to box finds the reverse row and
		// returns 1/12 = 0.0833333333.
		return rate.signum() == 0 ? BigDecimal.ZERO : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
	}

	private static BigDecimal findRate(long materialId, long fromUnitId, long toUnitId) {
		QFilter filter = new QFilter("material", "=", materialId).and("fromunit", "=", fromUnitId).and("tounit", "=", toUnitId);
		DynamicObject[] rows = QueryUtil.load("bd_measureunitconv", filter.toArray());
		// A stored rate of 0 counts the same as no row, because the caller tests the signum.
		return rows.length == 0 ? BigDecimal.ZERO : rows[0].getBigDecimal("rate");
	}
}
