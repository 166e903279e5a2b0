/*
 * Example: fills the stand-in store from a data file, fills two return orders, then checks sale
 * orders against the rebate balance. Run: mvn -B -q compile exec:java
 */
package example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryDataStore;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;

public class ReturnOrderExample {

	private static final String[] HEADER_FIELDS = { "billdate", "billstatus", "supplyrelation", "tradetype", "biztype_id",
			"supplierid_id", "customerid_id", "paytype", "settleorgid_id", "settlecurrencyid_id", "basecurrencyid_id",
			"exchangerate", "area", "detailaddress", "saler_id" };
	private static final String[] ROW_FIELDS = { "qty", "baseqty", "taxprice", "discount", "stockorgid_id", "stockid_id",
			"outwarehouse_id", "taxamount", "amount", "tax" };

	public static void main(String[] args) throws Exception {
		// The data file path comes from the first argument, otherwise the bundled default path,
		// and the file is loaded before any record is read below.
		MemoryDataStore.load(args.length > 0 ? args[0] : "example/data.json");

		// 9002 has no pay type and no bill date: both are filled
		DynamicObject[] returnOrders = { load(9001L, "ocbsoc_returnorder"), load(9002L, "ocbsoc_returnorder") };
		// The loop below prints from these same array elements, so its output shows the values
		// this call set on them.
		ReturnOrderHelper.autoLoadReturnOrderData(returnOrders, true);
		for (DynamicObject order : returnOrders) {
			System.out.println("return order " + order.getString("billno"));
			for (String field : HEADER_FIELDS) {
				System.out.println("  " + field + " = " + order.get(field));
			}
			// Each itementry row prints on one line, prefixed by its seq value.
			for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
				StringBuilder line = new StringBuilder("  row " + row.get("seq") + ":");
				for (String field : ROW_FIELDS) {
					line.append(' ').append(field).append('=').append(row.get(field));
				}
				System.out.println(line);
			}
		}

		List<DynamicObject> saleOrders = new ArrayList<>();
		for (long id : new long[] { 8801L, 8802L, 8803L, 8804L }) {
			saleOrders.add(load(id, "ocbsoc_saleorder"));
		}
		// The whole list is checked in one call, and each result carries its own order id instead
		// of relying on its position in the list.
		for (OrderRecCheckResult result : RebateServiceHelper.verifySaleOrderRebateAccountAmount(saleOrders)) {
			System.out.println("sale order " + result.getOrderId() + ": " + result.getRecCheckStatus() + ", used "
					+ result.getUsedAmount() + ", available balance " + result.getAvailableBalanceAmount());
		}
	}

	/**
	 * Loads one record of the given entity by its primary key.
	 */
	private static DynamicObject load(long id, String entity) {
		return BusinessDataServiceHelper.loadSingle(id, entity, "");
	}
}
