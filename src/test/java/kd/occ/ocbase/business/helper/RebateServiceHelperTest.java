/*
 * Checks RebateServiceHelper's balance checks for sale, change and return orders against the
 * in-memory store. describe flattens the results to id:status:used text, so one string comparison
 * pins the order, status and used amount of every result.
 */
package kd.occ.ocbase.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryDataStore;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;

class RebateServiceHelperTest {

	@BeforeEach
	void loadStore() throws Exception {
		// The store is static and another test here loads different data into it, so each test
		// first reloads the standard file, which clears what was there.
		MemoryDataStore.load("src/test/resources/store.json");
	}

	private static List<DynamicObject> load(String entity, long... ids) {
		List<DynamicObject> orders = new ArrayList<>();
		for (long id : ids) {
			// An id missing from that entity loads as null and is added to the list as null, not
			// reported here.
			orders.add(BusinessDataServiceHelper.loadSingle(id, entity, ""));
		}
		return orders;
	}

	private static String describe(List<OrderRecCheckResult> results) {
		// stripTrailingZeros with toPlainString prints 70.00 and 70 alike, so expected strings
		// need no scale.
		return results.stream().map(r -> r.getOrderId() + ":" + r.getRecCheckStatus() + ":" + r.getUsedAmount().stripTrailingZeros().toPlainString())
				.collect(Collectors.joining(","));
	}

	@Test
	void saleOrdersDrawDownBalanceInBillNumberOrder() {
		// SO-001 90-20=70, SO-002 50, SO-003 草稿 60-(20+10)=30；余额 100
		List<OrderRecCheckResult> results = RebateServiceHelper
				.verifySaleOrderRebateAccountAmount(load("ocbsoc_saleorder", 8801, 8802, 8803, 8805));
		// Results follow bill number, not input order. 8802 draws 70 of the balance of 100,
		// leaving 30. That is too little for 8801's 50, which gets UNPAYMENT and uses 0. 8803's 30
		// then fits exactly.
		assertEquals("8802:PAYMENT:70,8801:UNPAYMENT:0,8803:PAYMENT:30,8805:NOPROCESS:0", describe(results));
		// The second result records the balance it met, 100 − 70 = 30.
		assertEquals(0, new BigDecimal("30").compareTo(results.get(1).getAvailableBalanceAmount()));
		assertEquals(ControlTimeEnum.AUDIT, results.get(0).getUpdateMoneyTime());
		// Both entry points must give the same results for the same bills.
		assertEquals(describe(results), describe(RebateServiceHelper
				.verifyRebateAccountAmountByBizValid(load("ocbsoc_saleorder", 8801, 8802, 8803, 8805))));
	}

	@Test
	void payTypeOutsideSettingIsNotProcessed() {
		// 8804's pay type is outside the setting, so it is skipped with 0 used and is not enabled,
		// while 8801 is.
		assertEquals("8804:NOPROCESS:0", describe(RebateServiceHelper.verifySaleOrderRebateAccountAmount(load("ocbsoc_saleorder", 8804))));
		assertFalse(RebateServiceHelper.isEnablePaymentRebateAccount(load("ocbsoc_saleorder", 8804).get(0)));
		assertTrue(RebateServiceHelper.isEnablePaymentRebateAccount(load("ocbsoc_saleorder", 8801).get(0)));
	}

	@Test
	void changeBillsAreCheckedWhileRebateSwitchIsOff() throws Exception {
		// This replaces the whole store, not just adding to it, for this test only.
		MemoryDataStore.load("src/test/resources/rebate-switch-off.json");
		// 变更单 100 - 原占用 40 = 60，不受支付方式限制；无原占用的变更单按普通单据不处理
		List<DynamicObject> bills = load("ocbsoc_xsaleorder", 8901, 8902);
		bills.addAll(load("ocbsoc_saleorder", 8801));
		// Here results keep the input order.
		assertEquals("8901:PAYMENT:60,8902:NOPROCESS:0,8801:NOPROCESS:0",
				describe(RebateServiceHelper.verifySaleOrderRebateAccountAmount(bills)));
		// A plain sale order is skipped with the switch off, whether or not change bills come with
		// it.
		assertEquals("8801:NOPROCESS:0", describe(RebateServiceHelper.verifySaleOrderRebateAccountAmount(load("ocbsoc_saleorder", 8801))));
	}

	@Test
	void moneyUseControlStringPerBillType() {
		// The map is keyed by bill type id; a bill type with no money-use setting gives an empty
		// map.
		assertEquals(Map.of(5002L, "A_A_B_A,B"), RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_saleorder"));
		assertTrue(RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_demandorder").isEmpty());
	}

	@Test
	void returnOrdersFollowChannelAreaLogicalRelation() {
		DynamicObject[] orders = load("ocbsoc_returnorder", 9001, 9002, 9003).toArray(new DynamicObject[0]);
		// 匹配逻辑关系0的行校验，匹配1的行不校验，均不匹配且存在0时不校验
		assertEquals(Map.of(9001L, true, 9002L, false, 9003L, false), RebateServiceHelper.isMatchMoneyUseSetting(orders));
		// With SUBMIT as the control time, none of the three orders is enabled.
		assertEquals(Map.of(9001L, false, 9002L, false, 9003L, false),
				RebateServiceHelper.isEnablePaymentRebateAccount(orders, ControlTimeEnum.SUBMIT));
		assertTrue(RebateServiceHelper.isEnablePaymentRebateAccount(new DynamicObject[0], ControlTimeEnum.AUDIT).isEmpty());
		// A null bill list gives an empty result, not an exception.
		assertEquals(Arrays.asList(), RebateServiceHelper.verifySaleOrderRebateAccountAmount(null));
	}
}
