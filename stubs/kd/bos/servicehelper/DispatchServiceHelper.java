/*
 * Platform stand-in: calls to other applications' services. Only the rebate service's
 * queryRebateAccount is served, from the store's "occba_rebateaccount" rows.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	/**
	 * queryRebateAccount takes settle org, customer, balance channel, sale channel, money account
	 * and currency ids, and gives the matching account row (with availablebalance) or null.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		if (!"occba".equals(appId) || !"Occba_rebateService".equals(serviceName) || !"queryRebateAccount".equals(methodName)) {
			throw new UnsupportedOperationException("service not served by the stand-in: " + serviceName + "." + methodName);
		}
		QFilter filter = new QFilter("settleorg", "=", params[0]).and("customer", "=", params[1])
				.and("balancechannel", "=", params[2]).and("salechannel", "=", params[3])
				.and("moneyaccount", "=", params[4]).and("currency", "=", params[5]);
		List<DynamicObject> rows = MemoryDataStore.query("occba_rebateaccount", filter.toArray());
		return rows.isEmpty() ? null : rows.get(0);
	}
}
