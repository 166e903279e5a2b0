/*
 * Checks ReturnOrderHelper and the B2B return price algorithm against the in-memory store. Most
 * tests load return orders 9001 and 9002 and let autoLoadReturnOrderData fill header references,
 * entry rows and receipt-offset rows, then read the filled fields. Other tests call each lookup on
 * its own, both plain and with a caller's cache map, to pin down what it returns and what a miss
 * leaves in the cache. assertAmount compares by value, so scale never matters.
 */
package kd.occ.ocbase.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryDataStore;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForBotp;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;

class ReturnOrderHelperTest {

	@BeforeEach
	void loadStore() throws Exception {
		// The store is static and RebateServiceHelperTest loads other data into it, so each test
		// reloads the standard file first.
		MemoryDataStore.load("src/test/resources/store.json");
	}

	private static DynamicObject order(long id) {
		// Each call gives a fresh copy of the stored row with its references loaded, so two calls
		// for one id give independent orders.
		return BusinessDataServiceHelper.loadSingle(id, "ocbsoc_returnorder", "");
	}

	private static long pk(DynamicObject obj, String field) {
		// The id kept beside a reference. When it is absent, the null Long fails on unboxing with
		// NullPointerException.
		return (Long) obj.get(field + "_id");
	}

	private static void assertAmount(String expected, Object actual) {
		// Both sides go through their text form, so Long, Double or BigDecimal values compare by
		// value. A null actual becomes "null" and throws NumberFormatException instead of failing
		// the assertion.
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
	}

	@Test
	void autoLoadFillsHeaderRowsAndReceipts() {
		DynamicObject[] orders = { order(9001), order(9002) };
		// The two-argument form fills the orders in place and hands back the same array. The
		// one-argument form, tested next, leaves row prices unfetched.
		assertSame(orders, ReturnOrderHelper.autoLoadReturnOrderData(orders, true));
		DynamicObject first = orders[0];
		assertEquals("A", first.getString("billstatus"));
		assertEquals(ChannelSupplyRelation.SUPPLY_ORG.getValue(), first.getString("supplyrelation"));
		assertEquals("A", first.getString("tradetype"));
		assertEquals(5202L, pk(first, "biztype"));
		assertEquals(6401L, pk(first, "supplierid"));
		assertEquals(6101L, pk(first, "customerid"));
		assertEquals(6001L, pk(first, "outchannel"));
		assertEquals(1001L, pk(first, "settlecurrencyid"));
		assertEquals(7401L, pk(first, "vehicleid"));
		assertEquals("Li Lei", first.getString("consigneename"));
		assertEquals(6301L, pk(first, "saler"));
		assertEquals(6202L, pk(first, "department"));
		assertEquals("A", first.getString("paytype"));
		assertEquals(4002L, pk(first, "settleorgid"));
		assertEquals(1002L, pk(first, "basecurrencyid"));
		assertAmount("0.14", first.get("exchangerate"));
		assertEquals(1L, pk(first, "creator"));

		DynamicObjectCollection rows = first.getDynamicObjectCollection("itementry");
		DynamicObject byBase = rows.get(0);
		// Worked case for this row: 2 × 120 = 240, less the 24 discount, gives taxamount 216. At
		// 13%, amount is 216 ÷ 1.13 = 191.15 and tax is 216 − 191.15 = 24.85.
		assertAmount("2", byBase.get("qty"));
		assertAmount("13", byBase.get("taxrate"));
		assertAmount("120", byBase.get("taxprice"));
		assertAmount("24", byBase.get("discountamount"));
		assertAmount("216", byBase.get("taxamount"));
		assertAmount("191.15", byBase.get("amount"));
		assertAmount("24.85", byBase.get("tax"));
		assertEquals(4003L, pk(byBase, "stockorgid"));
		assertEquals(7002L, pk(byBase, "stockid"));
		assertEquals(7001L, pk(byBase, "outwarehouse"));
		DynamicObject byQty = rows.get(1);
		// 60 base units at 12 per box is 5 boxes. 5 × (120 − 12) = 540, and 540 ÷ 1.13 rounds to
		// 477.88.
		assertAmount("60", byQty.get("baseqty"));
		// 取价回退到订货单位：10 元/件 × 12 件/箱，单位折扣 1 × 12
		assertAmount("120", byQty.get("taxprice"));
		assertAmount("12", byQty.get("discount"));
		assertAmount("540", byQty.get("taxamount"));
		assertAmount("477.88", byQty.get("amount"));
		// 无调拨规则时清空交货组织、仓库
		assertEquals(0L, pk(byQty, "stockorgid"));
		assertNull(byQty.getDynamicObject("stockid"));
		// The header total is the two rows' tax amounts: 216 + 540 = 756.
		assertAmount("756", first.get("sumreceivableamount"));
		// Only these two receipt-offset rows are attached, in this order.
		assertEquals(Arrays.asList(8001L, 8003L), first.getDynamicObjectCollection("recentryentity").stream()
				.map(r -> r.getDynamicObject("receiptoffsetid").getPkValue()).toList());

		DynamicObject second = orders[1];
		assertEquals("B", second.getString("paytype"));
		// The second order comes out with a bill date set.
		assertTrue(second.getDate("billdate") != null);
		assertEquals(6102L, pk(second, "customerid"));
	}

	@Test
	void autoLoadWithoutPriceAndSingleOrder() {
		DynamicObject[] orders = ReturnOrderHelper.autoLoadReturnOrderData(new DynamicObject[] { order(9001) });
		// Without price fetching, the row's tax amount stays 0.
		assertAmount("0", orders[0].getDynamicObjectCollection("itementry").get(0).get("taxamount"));
		DynamicObject single = order(9001);
		// The single-object overload returns the object it was given, still filled.
		assertSame(single, ReturnOrderHelper.autoLoadReturnOrderData(single));
		assertEquals(4002L, pk(single, "settleorgid"));
	}

	@Test
	void calRecDiscountSpreadsUsedAmountWithRemainderOnLastRow() {
		// Two independent copies of 9001, so each can carry its own used amounts and currency.
		DynamicObject[] orders = { order(9001), order(9001) };
		ReturnOrderHelper.autoLoadReturnOrderData(orders, true);
		for (DynamicObject order : orders) {
			order.getDynamicObjectCollection("recentryentity").get(0).set("usedamount", new BigDecimal("100"));
			order.getDynamicObjectCollection("recentryentity").get(1).set("usedamount", new BigDecimal("50"));
		}
		// 前一单币别精度 0，后一单无结算币别时回到默认精度 2
		orders[0].getDynamicObject("settlecurrencyid").set("amtprecision", 0);
		// Setting the reference to null also sets settlecurrencyid_id to 0.
		orders[1].set("settlecurrencyid", null);
		ReturnOrderHelper.calRecDiscount(orders);
		// The rows share 100 by tax amount. 216 ÷ 756 × 100 = 28.57, which rounds to 29 at
		// precision 0.
		assertAmount("29", orders[0].getDynamicObjectCollection("itementry").get(0).get("recdiscount"));
		DynamicObjectCollection rows = orders[1].getDynamicObjectCollection("itementry");
		assertAmount("28.57", rows.get(0).get("recdiscount"));
		// The last row takes the remainder, 100 − 28.57 = 71.43, so the rows add up exactly.
		assertAmount("71.43", rows.get(1).get("recdiscount"));
		// 216 − 28.57 = 187.43.
		assertAmount("187.43", rows.get(0).get("receivableamount"));
	}

	@Test
	void otherDiscountTypeAndMissingPriceGiveNoDiscount() {
		DynamicObject bill = new DynamicObject(new DynamicObjectType("ocbsoc_returnorder"));
		DynamicObject noDiscount = bill.getDynamicObjectCollection("itementry").addNew();
		noDiscount.set("qty", new BigDecimal("2"));
		noDiscount.set("taxprice", new BigDecimal("10"));
		noDiscount.set("discounttype", "NULL");
		noDiscount.set("discount", new BigDecimal("5"));
		bill.getDynamicObjectCollection("itementry").addNew().set("qty", new BigDecimal("3"));
		new B2BReturnAlgorithmForBotp(bill).calByPriceAndTax();
		// Discount type "NULL" applies no discount, so the discount of 5 is ignored: 2 × 10 = 20.
		assertAmount("20", noDiscount.get("taxamount"));
		// A row with no price gets amount 0, not an error, and adds nothing to the header total.
		assertAmount("0", bill.getDynamicObjectCollection("itementry").get(1).get("amount"));
		assertAmount("20", bill.get("sumreceivableamount"));
	}

	@Test
	void channelAndWarehouseLookups() {
		assertEquals(6401L, ReturnOrderHelper.getChannelAuthorize("A", 6001, 6003, 4001));
		assertEquals(7002L, ReturnOrderHelper.getStockByStockOrg(4003));
		assertEquals(7001L, ReturnOrderHelper.getOutWarehouseByOutChannel(6001));
		assertEquals(7401L, ReturnOrderHelper.getVehicleIdByReturnChannel(6001));
		assertEquals(7201L, ReturnOrderHelper.getAddressByReturnChannel(6001).getPkValue());
		// The result is saler id first, then department id.
		assertArrayEquals(new long[] { 6301, 6202 }, ReturnOrderHelper.getSalerAndDepartmentIdByReturnChannelAndSaleOrg(
				BusinessDataServiceHelper.loadSingleFromCache(6001L, "ocdbd_channel"), 4001));
		assertEquals(2, ReturnOrderHelper.queryReceiptOffSetForReuturnOrder().length);
	}

	@Test
	void payTypePrefersCashOnlyThenChannel() {
		DynamicObject cashOnly = BusinessDataServiceHelper.loadSingleFromCache(6402L, "ocdbd_channel_authorize");
		DynamicObject authorize = BusinessDataServiceHelper.loadSingleFromCache(6401L, "ocdbd_channel_authorize");
		DynamicObject channel = BusinessDataServiceHelper.loadSingleFromCache(6002L, "ocdbd_channel");
		assertEquals("B", ReturnOrderHelper.getPayType(cashOnly, null));
		// The same channel gives A alone but B with authorization 6401, so the authorization's pay
		// type is taken ahead of the channel's.
		assertEquals("B", ReturnOrderHelper.getPayType(authorize, channel));
		assertEquals("A", ReturnOrderHelper.getPayType(null, channel));
	}

	@Test
	void billTypeParameterLookups() {
		assertEquals(5101L, ReturnOrderHelper.getReturnOrderBillTypeParamete(5001, null).getPkValue());
		assertEquals("A", ReturnOrderHelper.getReturnOrderBillTypeParameter(5001, "tradetype"));
		assertEquals(TradeType.RETURN_REFUND, ReturnOrderHelper.getTradeType(5001));
		assertEquals(TradeType.RETURN_REFUND, ReturnOrderHelper.getTradeType(5001, new HashMap<>()));
		assertEquals(CustomerOwner.ENTERPRISE, ReturnOrderHelper.getCustomerOwner(5001));
		assertEquals(CustomerOwner.ENTERPRISE, ReturnOrderHelper.getCustomerOwner(5001, null));
		// 勾选默认但未启用的行被跳过
		assertEquals(5202L, ReturnOrderHelper.getDefaultBizTypeId(5001));
		assertEquals(5202L, ReturnOrderHelper.getDefaultBizTypeId(5001, null));
		// 单据类型参数属于其他单据时不取
		assertNull(ReturnOrderHelper.getReturnOrderBillTypeParamete(5002, null));
		// Bill type id 0 finds no parameter and gives null.
		assertNull(ReturnOrderHelper.getTradeType(0));
	}

	@Test
	void orgCurrencyAndTaxLookups() {
		assertEquals(4002L, ReturnOrderHelper.getSettleOrgIdBySaleOrg(4001));
		assertEquals(4003L, ReturnOrderHelper.getStockOrgIdBySaleOrg(4001));
		assertTrue(ReturnOrderHelper.getIsInventoryMatchBySaleOrg(4001));
		assertFalse(ReturnOrderHelper.getIsInventoryMatchBySaleOrg(4003));
		assertEquals(7601L, ReturnOrderHelper.getAccountingsysBySettleOrg(4002).getLong("exratetable"));
		assertEquals(7601L, ReturnOrderHelper.getExchangeRateTableIdBySettleOrg(4002));
		assertEquals(1002L, ReturnOrderHelper.getBaseCurrencyIdBySettleOrg(4002));
		assertAmount("13", ReturnOrderHelper.getTaxRateByMaterial(3001).get("taxrate"));
		// The result is stock org id, then warehouse id; material 3102 matches no rule and gives
		// null.
		assertArrayEquals(new long[] { 4003, 7002 }, ReturnOrderHelper.getStockOrgAndStockByMatchDistributionRule(6001, 4001, 7301, 3101));
		assertNull(ReturnOrderHelper.getStockOrgAndStockByMatchDistributionRule(6001, 4001, 7301, 3102));
	}

	@Test
	void exchangeRateTakesNewestEffectiveRateAndOneOtherwise() throws Exception {
		Date july = new SimpleDateFormat("yyyy-MM-dd").parse("2026-07-01");
		// The newest rate in effect on that date is taken.
		assertAmount("0.15", ReturnOrderHelper.calcExChangeRate(1001, 1002, 7601, july));
		// The same currency on both sides gives 1.
		assertAmount("1", ReturnOrderHelper.calcExChangeRate(1002, 1002, 7601, july));
		// With no rate in this direction, the plain overload gives 1.
		assertAmount("1", ReturnOrderHelper.calcExChangeRate(1002, 1001, 7601, july));
		// Table id 0 gives 0 with the cache overload.
		assertAmount("0", ReturnOrderHelper.calcExChangeRate(1001, 1002, 0, july, new HashMap<>()));
	}

	@Test
	void cacheOverloadsStoreZeroAndNullAsDocumented() {
		Map<Long, Long> stockCache = new HashMap<>();
		assertEquals(0L, ReturnOrderHelper.getStockByStockOrg(4001, stockCache));
		// A miss is cached as 0, so the same lookup is not repeated.
		assertEquals(0L, stockCache.get(4001L));
		Map<String, Long> authorizeCache = new HashMap<>();
		ReturnOrderHelper.getChannelAuthorize("B", 6001, 0, 4001, authorizeCache);
		// The key joins the four arguments with "#", in call order.
		assertEquals(0L, authorizeCache.get("B#6001#0#4001"));
		Map<String, long[]> ruleCache = new HashMap<>();
		ReturnOrderHelper.getStockOrgAndStockByMatchDistributionRule(6001, 4001, 7301, 3102, ruleCache);
		// Here the key puts the sale org, the second argument, first. A miss is still cached,
		// under that key.
		assertTrue(ruleCache.containsKey("4001#6001#7301#3102"));
		Map<Long, DynamicObject> taxCache = new HashMap<>();
		assertNull(ReturnOrderHelper.getTaxRateByMaterial(3101, taxCache));
		// Misses are not cached for tax rate, bill type parameter or saler lookups, so they are
		// queried again on each call.
		assertTrue(taxCache.isEmpty());
		Map<Long, DynamicObject> paramCache = new HashMap<>();
		ReturnOrderHelper.getReturnOrderBillTypeParamete(5002, paramCache);
		assertTrue(paramCache.isEmpty());
		Map<String, long[]> salerCache = new HashMap<>();
		ReturnOrderHelper.getSalerAndDepartmentIdByReturnChannelAndSaleOrg(
				BusinessDataServiceHelper.loadSingleFromCache(6002L, "ocdbd_channel"), 4001, salerCache);
		assertTrue(salerCache.isEmpty());
		Map<Long, DynamicObject> accountSysCache = new HashMap<>();
		ReturnOrderHelper.getBaseCurrencyIdBySettleOrg(4002, accountSysCache);
		// One cache serves both settle-org lookups, so the accounting system loaded for the base
		// currency is reused for the rate table.
		assertEquals(7601L, ReturnOrderHelper.getExchangeRateTableIdBySettleOrg(4002, accountSysCache));
	}

	@Test
	void itemPriceFallsBackToOrderUnitWithUnitRate() {
		DynamicObject order = order(9001);
		DynamicObject row = order.getDynamicObjectCollection("itementry").get(1);
		// Changing only the id drops the loaded material object, leaving the row with id 3002
		// alone.
		row.set("materialid_id", 3002L);
		PriceFetchParam params = ReturnOrderHelper.builderPriceFetchParam(order, row);
		assertEquals(6003L, params.getOwnerId());
		assertEquals(2002L, params.getUnitId());
		params.setCurrencyId(1001);
		// The result holds the unit conversion rate, then the fetched price result. 10 per item ×
		// 12 gives the box price of 120 seen earlier.
		Object[] priceAndRate = ReturnOrderHelper.getItemPrice(params, 2002, 2001, 3002);
		assertAmount("12", priceAndRate[0]);
		assertAmount("10", ReturnOrderHelper.getPriceOfPriceFetchResult((PriceFetchResult) priceAndRate[1]));
		assertAmount("12", ReturnOrderHelper.getUnitRateConversion(3002, 2002, 2001));
		// Units with no conversion give a rate of 1.
		assertAmount("1", ReturnOrderHelper.getUnitRateConversion(3002, 2002, 2003));
		PriceFetchResult itemPriceOnly = new PriceFetchResult();
		itemPriceOnly.setPolicyPrice(BigDecimal.ZERO);
		itemPriceOnly.setItemPrice(new BigDecimal("11"));
		// A zero policy price falls back to the item price.
		assertAmount("11", ReturnOrderHelper.getPriceOfPriceFetchResult(itemPriceOnly));
	}

	@Test
	void initEntryBySchemeKeepsFilledFields() {
		DynamicObject status = new DynamicObject(new DynamicObjectType("bd_invstatus"));
		DynamicObject scheme = new DynamicObject(new DynamicObjectType("im_invscheme"));
		scheme.set("isinupdate", true);
		scheme.set("ownertype", "bos_org");
		scheme.set("keepertype", "bos_org");
		scheme.getDynamicObjectCollection("invstatusentry").addNew().set("invstatus", status);
		DynamicObject entry = new DynamicObject(new DynamicObjectType("itementry"));
		entry.set("keepertype", "ocdbd_channel");
		ReturnOrderHelper.initEntryByScheme(entry, scheme);
		assertEquals("bos_org", entry.getString("ownertype"));
		// A keeper type already set on the entry is kept; the owner type is filled from the
		// scheme.
		assertEquals("ocdbd_channel", entry.getString("keepertype"));
		assertSame(status, entry.getDynamicObject("invstatus"));
		// The out owner type is left unset.
		assertNull(entry.get("outownertype"));
	}
}
