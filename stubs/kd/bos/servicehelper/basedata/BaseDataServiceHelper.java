/*
 * Platform stand-in: exchange rates from the store's "bd_exrate" rows (exratetable, fromcurrency,
 * tocurrency, effectdate, rate).
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryDataStore;

public class BaseDataServiceHelper {

	private BaseDataServiceHelper() {
	}

	/** The newest rate of that table and currency pair effective on or before the date, or null. */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurId, Long targetCurId, Date date) {
		QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("fromcurrency", "=", srcCurId)
				.and("tocurrency", "=", targetCurId);
		DynamicObject newest = null;
		for (DynamicObject row : MemoryDataStore.query("bd_exrate", filter.toArray())) {
			Date effectDate = row.getDate("effectdate");
			if (!effectDate.after(date) && (newest == null || effectDate.after(newest.getDate("effectdate")))) {
				newest = row;
			}
		}
		return newest == null ? null : newest.getBigDecimal("rate");
	}
}
