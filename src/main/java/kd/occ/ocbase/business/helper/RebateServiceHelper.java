/*
 * Decides, for sale orders, change orders and return orders, whether a rebate account balance
 * check applies and, for sale orders, how much of each order's unreceived amount the rebate
 * balance can cover. Enabled money-use settings are loaded from cache and turned into two maps
 * keyed by bill type id: a control string, and the setting's channel area rows. Orders are turned
 * into SaleOrderRebateAccount values and grouped by settlement organization, customer, balance
 * channel, currency, sale channel and pay type. Each group then draws down one queried rebate
 * account balance in bill number order, and orders out of scope get NOPROCESS results.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.entity.SaleOrderRebateAccount;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;

/**
 * 返利服务的辅助工具类
 */
public class RebateServiceHelper {

	/**
	 * Only static members are used, so the class is not instantiated.
	 */
	private RebateServiceHelper() {
	}

	/**
	 * Returns one result per input bill, but not in input order: change-bill results come first,
	 * then the rest, each in the grouping order of getCheckResultList. A null or empty list gives
	 * an empty list.
	 */
	public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(
			List<DynamicObject> billDynObjList) {
		if (CommonUtils.isNull(billDynObjList)) {
			return new ArrayList<>(0);
		}
		// Built before the setting check so that even the early return yields one NOPROCESS result
		// per bill.
		List<SaleOrderRebateAccount> accountList = getSaleOrderRebateAccountList(billDynObjList);
		DynamicObject[] moneyUseDynObjs = RebateServiceHelper
				.getMoneyUseSettingDynObjs("ocbsoc_saleorder");
		// Only the first bill's entity name is inspected below, so a mixed list is judged by its
		// first element.
		boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
		// 未配置金额占用或未启用返利金额，且不是变更单时，不处理
		if ((CommonUtils.isNull(moneyUseDynObjs) || !isuserebateamount)
				&& !"ocbsoc_xsaleorder"
						.equals(billDynObjList
								.get(0)
								.getDynamicObjectType()
								.getName())) {
			return RebateServiceHelper
					.createNoProcessCheckResult(accountList);
		}
		List<OrderRecCheckResult> checkResultList = new ArrayList<>(
				accountList.size());
		// Only accounts flagged as change bills go here; a change-entity bill whose old used
		// amount is not positive keeps the flag false and is handled with the normal ones.
		List<SaleOrderRebateAccount> changeBillAccountList=accountList.stream().filter(o->o.isChangeBill()).collect(Collectors.toList());
		// 先计算变更单数据
		checkResultList.addAll(getCheckResultList(moneyUseDynObjs, changeBillAccountList));
		List<SaleOrderRebateAccount> normalAccountList=accountList.stream().filter(o->!o.isChangeBill()).collect(Collectors.toList());
		// Change bills are checked even when the rebate-amount parameter is off; normal bills then
		// get NOPROCESS instead.
		if (!isuserebateamount) {
			checkResultList.addAll(RebateServiceHelper.createNoProcessCheckResult(normalAccountList));
		}
		else
		{
			checkResultList.addAll(getCheckResultList(moneyUseDynObjs, normalAccountList));
		}
		return checkResultList;
	}

	/**
	 * Delegates unchanged to verifySaleOrderRebateAccountAmount.
	 */
	public static List<OrderRecCheckResult> verifyRebateAccountAmountByBizValid(
			List<DynamicObject> billDynObjList) {
		return RebateServiceHelper
				.verifySaleOrderRebateAccountAmount(billDynObjList);
	}

	/**
	 * Maps each configured bill type id to its control string for the given bill entity; the
	 * private overload describes the format.
	 */
	public static Map<Long, String> getMoneyUseSettingDataMap(
			String billEntityid) {
		DynamicObject[] moneyUseDynObjs = RebateServiceHelper
				.getMoneyUseSettingDynObjs(billEntityid);
		return RebateServiceHelper.getMoneyUseSettingDataMap(moneyUseDynObjs);
	}

	/**
	 * 退货订单是否匹配返利额度占用配置
	 */
	public static final Map<Long, Boolean> isMatchMoneyUseSetting(DynamicObject[] returnOrderArray) {
		// AUDIT is the update-money time that a setting's third part must equal.
		return isEnablePaymentRebateAccount(returnOrderArray,ControlTimeEnum.AUDIT);
	}

	/**
	 * 退货单是否匹配返利额度占用配置，结果以单据ID为键
	 */
	public static final Map<Long, Boolean> isEnablePaymentRebateAccount(DynamicObject[] returnOrderArray,ControlTimeEnum controlTimeEnum) {
		// For a non-empty array, each bill ends with an entry keyed by its primary key, false
		// unless it matched a setting below. A null or empty array returns an empty map.
		Map<Long, Boolean> result = new HashMap<>(0);
		if (returnOrderArray != null && returnOrderArray.length > 0) {
			result = new HashMap<>(returnOrderArray.length);
			DynamicObject[] moneyUseDynObjs = RebateServiceHelper
					.getMoneyUseSettingDynObjs("ocbsoc_returnorder");
			Map<Long, String> moneyUseSetDataMap = RebateServiceHelper
					.getMoneyUseSettingDataMap(moneyUseDynObjs);
			Map<Long, DynamicObjectCollection> channelAreaMap = RebateServiceHelper
					.getMoneyUseSettingChannelAreaMap(moneyUseDynObjs);
			// The bill type field is chosen from the first element only: return order entities use
			// billtype, others billtypedata.
			String billTypeKey = "ocbsoc_returnorder"
					.equals(returnOrderArray[0].getDynamicObjectType()
							.getName()) ? "billtype" : "billtypedata";
			Map<Long, List<DynamicObject>> billType2ReturnOrderListMap = Arrays
					.stream(returnOrderArray).collect(
							Collectors.groupingBy(
									r -> DynamicObjectUtils
											.getDynamicObjectLPkValue(r,
													billTypeKey),
									Collectors.toList()));
			for (Entry<Long, List<DynamicObject>> billType2ReturnOrderListEntry : billType2ReturnOrderListMap
					.entrySet()) {
				long billTypeId = billType2ReturnOrderListEntry.getKey();
				// The value holds controltype, controltime, updatemoneytime and paytype joined by
				// underscores; a three-part split is treated as having no pay type restriction.
				String valueStr = moneyUseSetDataMap.get(billTypeId);
				if (StringUtils.isNotEmpty(valueStr)) {
					String[] controlStrs = valueStr.split("_");
					for (DynamicObject returnOrder : billType2ReturnOrderListEntry.getValue()) {
						long returnOrderId = DynamicObjectUtils.getPkValue(returnOrder);
						// && binds tighter than ||, so this matches four parts with the third
						// equal to the given time and the bill's pay type found as a substring of
						// the fourth, or three parts with the third equal to the given time.
						if (controlStrs.length == 4
								&& controlTimeEnum != null
								&& controlTimeEnum.getValue()
										.equals(controlStrs[2])
								&& controlStrs[3].contains(returnOrder.getString("paytype")) ||
								controlStrs.length == 3
								&& controlTimeEnum != null
										&& controlTimeEnum.getValue()
												.equals(controlStrs[2])
								) {
							long saleOrgId = DynamicObjectUtils
									.getDynamicObjectLPkValue(returnOrder,
											"saleorg");
							long saleChannelId = DynamicObjectUtils
									.getDynamicObjectLPkValue(returnOrder,
											"salechannel");
							// The return channel is compared with the setting rows'
							// orderchannelid.
							long returnChannelId = DynamicObjectUtils
									.getDynamicObjectLPkValue(returnOrder,
											"returnchannel");
							result.put(returnOrderId, RebateServiceHelper.isVerifyRebateAccountAmount(billTypeId,
									saleOrgId, saleChannelId, returnChannelId,
									channelAreaMap));
						}
					}

				}
				// Fills false for bills skipped above, including whole groups whose bill type has
				// no setting.
				for (DynamicObject returnOrder : billType2ReturnOrderListEntry.getValue()) {
					long returnOrderId = DynamicObjectUtils.getPkValue(returnOrder);
					if (!result.containsKey(returnOrderId)) {
						result.put(returnOrderId, false);
					}
				}
			}

		}
		return result;
	}

	/**
	 * 销售订单是否启用返利账户校验
	 */
	public static boolean isEnablePaymentRebateAccount(DynamicObject orderDynObj) {
		// Unlike the return-order overload, the update-money time is not compared here; bill type,
		// pay type and channel area rows decide.
		DynamicObject[] moneyUseDynObjs = RebateServiceHelper
				.getMoneyUseSettingDynObjs("ocbsoc_saleorder");
		Map<Long, String> moneyUseSetDataMap = RebateServiceHelper
				.getMoneyUseSettingDataMap(moneyUseDynObjs);
		long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj,
				"billtypeid");
		boolean isChangeBill=	"ocbsoc_xsaleorder".equals(orderDynObj.getDataEntityType().getName());
		if(isChangeBill)
		{//变更单，取来源订单单据类型
			// Settings are keyed by sale order bill types, so a change bill is looked up by its
			// source order's bill type.
			billTypeId= orderDynObj.getLong("sourcebilltype");
		}
		String valueStr = moneyUseSetDataMap.get(billTypeId);
		if (StringUtils.isNotEmpty(valueStr)) {
			String[] controlStrs = valueStr.split("_");
			// Three or fewer parts means no pay type restriction; otherwise the order's pay type
			// must occur as a substring of the configured text.
			if (controlStrs.length<=3||controlStrs[3].contains(orderDynObj.getString("paytype"))) {
				Map<Long, DynamicObjectCollection> channelAreaMap = RebateServiceHelper
						.getMoneyUseSettingChannelAreaMap(moneyUseDynObjs);
				if (CommonUtils.isNull(channelAreaMap)) {
					return true;
				}
				List<DynamicObject> billDynObjList = new ArrayList<>(1);
				billDynObjList.add(orderDynObj);
				// For a change entity whose old used amount is positive, the built account is
				// flagged as a change bill and the overload below returns true without reading
				// channel rows.
				SaleOrderRebateAccount orderRebateAccount = RebateServiceHelper
						.getSaleOrderRebateAccountList(billDynObjList).get(0);
				// The set holds only this order's bill type id, so the overload's bill type test
				// compares against it alone.
				Set<Long> orderBillTypeIdSet = new HashSet<>(1);
				orderBillTypeIdSet.add(billTypeId);
				return RebateServiceHelper.isVerifyRebateAccountAmount(
						orderRebateAccount, orderBillTypeIdSet, channelAreaMap);
			}
		}
		return false;
	}

	/**
	 * Loads enabled money-use settings for one bill entity that are tied to the fixed money
	 * account id also passed to queryRebateAccount and that update money at submit or audit. Only
	 * the listed fields are loaded, and the cache map's iteration order decides which setting wins
	 * when two share a bill type.
	 */
	private static DynamicObject[] getMoneyUseSettingDynObjs(String billEntityid) {
		QFilter qFilter = new QFilter("billentityid", "=", billEntityid);
		qFilter = qFilter.and("moneyaccountid", "=",
				1176015964144286720L);
		qFilter = qFilter.and("enable", "=", "1");
		qFilter = qFilter.and("updatemoneytime", "in", new String[] {
				ControlTimeEnum.SUBMIT.getValue(), ControlTimeEnum.AUDIT.getValue() });
		Map<Object, DynamicObject> map = BusinessDataServiceHelper
				.loadFromCache("occba_moneyusesetting",
						String.join(",", "number", "billtypeid", "controltype",
								"controltime", "updatemoneytime", "saleorgid",
								"salechannelid", "orderchannelid","logicalrealtion","paytype"),
						qFilter.toArray());
		return map.values().toArray(new DynamicObject[map.size()]);
	}

	/**
	 * Builds bill type id to controltype_controltime_updatemoneytime_paytype. A setting listing
	 * several bill types gives each the same string; when two settings share a bill type, the
	 * first one met keeps it. Null or empty input gives an empty map.
	 */
	private static Map<Long, String> getMoneyUseSettingDataMap(
			DynamicObject[] moneyUseDynObjs) {
		Map<Long, String> moneyUseSetDataMap = new HashMap<>(10);
		if (CommonUtils.isNull(moneyUseDynObjs)) {
			return moneyUseSetDataMap;
		}
		for (DynamicObject moneyUseDynObj : moneyUseDynObjs) {
			DynamicObjectCollection dynObjColl = moneyUseDynObj
					.getDynamicObjectCollection("billtypeid");
			for (DynamicObject dynObj : dynObjColl) {
				long billTypeId = dynObj.getLong("fbasedataid_id");
				if (!moneyUseSetDataMap.containsKey(billTypeId)) {
					moneyUseSetDataMap.put(billTypeId, StringUtils.join("_",
							new Object[] { moneyUseDynObj.getString("controltype"),
									moneyUseDynObj.getString("controltime"),
									moneyUseDynObj.getString("updatemoneytime"),moneyUseDynObj.getString("paytype") }));
				}
			}
		}
		return moneyUseSetDataMap;
	}

	/**
	 * Parallel to the control-string map: each bill type maps to the whole entryentity collection
	 * of its first setting, whose rows carry saleorgid, salechannelid, orderchannelid and
	 * logicalrealtion.
	 */
	private static Map<Long, DynamicObjectCollection> getMoneyUseSettingChannelAreaMap(
			DynamicObject[] moneyUseDynObjs) {
		Map<Long, DynamicObjectCollection> moneyUseSetDataMap = new HashMap<>(
				10);
		if (CommonUtils.isNull(moneyUseDynObjs)) {
			return moneyUseSetDataMap;
		}
		for (DynamicObject moneyUseDynObj : moneyUseDynObjs) {
			DynamicObjectCollection dynObjColl = moneyUseDynObj
					.getDynamicObjectCollection("billtypeid");
			DynamicObjectCollection channelAreaColl = moneyUseDynObj
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynObj : dynObjColl) {
				long billTypeId = dynObj.getLong("fbasedataid_id");
				if (!moneyUseSetDataMap.containsKey(billTypeId)) {
					moneyUseSetDataMap.put(billTypeId, channelAreaColl);
				}
			}
		}
		return moneyUseSetDataMap;
	}

	/**
	 * The caller passes either only change bills or only normal ones, so each group built below
	 * has a uniform change flag.
	 */
	private static List<OrderRecCheckResult> getCheckResultList(
			DynamicObject[] moneyUseDynObjs,
			List<SaleOrderRebateAccount> accountList) {
		List<OrderRecCheckResult> checkResultList = new ArrayList<>(accountList.size());
		Map<Long, String> moneyUseSetDataMap = RebateServiceHelper
				.getMoneyUseSettingDataMap(moneyUseDynObjs);
		Map<Long, DynamicObjectCollection> channelAreaMap = RebateServiceHelper
				.getMoneyUseSettingChannelAreaMap(moneyUseDynObjs);
		// 结算组织_客户_结算渠道_结算币别_销售渠道_支付方式 组合
		Map<String, List<SaleOrderRebateAccount>> dataMap = accountList.stream().collect(Collectors.groupingBy(
				a -> StringUtils.join("_",new Object[]{
						a.getSettleOrgId(),
						a.getCustomerId(),
						a.getBalanceChannelId(),
						a.getSettCurrencyId(),
						a.getSaleChannelId(),
						a.getPayType()
				}
			)));
		// Grouping means one rebate account query per combination of ids and pay type rather than
		// per order.
		for (Entry<String, List<SaleOrderRebateAccount>> entry : dataMap
				.entrySet()) {
			// keyStrs order: 0 settle org, 1 customer, 2 balance channel, 3 currency, 4 sale
			// channel, 5 pay type; createPaymentCheckResult parses the ids back to long.
			String[] keyStrs = entry.getKey().split("_");
			// Sorting by bill number fixes which orders draw on the shared balance first.
			List<SaleOrderRebateAccount> list = entry.getValue().stream()
					.sorted(Comparator.comparing(
							SaleOrderRebateAccount::getOrderBillNo))
					.collect(Collectors.toList());
			checkResultList.addAll(RebateServiceHelper.createPaymentCheckResult(
					list, keyStrs, moneyUseSetDataMap, channelAreaMap));
		}
		return checkResultList;
	}

	private static List<SaleOrderRebateAccount> getSaleOrderRebateAccountList(
			List<DynamicObject> billDynObjList) {
		List<SaleOrderRebateAccount> accountList = new ArrayList<>(
				billDynObjList.size());
		for (DynamicObject billDynObj : billDynObjList) {
			SaleOrderRebateAccount rebateAccount = new SaleOrderRebateAccount();
			// Demand and valet orders read currency from settlecurrency; every other entity from
			// settlecurrencyid.
			if (billDynObj.getDynamicObjectType().getName().equals("ocepfp_demandorder")||billDynObj.getDynamicObjectType().getName().equals("ocepfp_valetorder")) {
				setRebateAccount(rebateAccount, billDynObj, 1);
			} else
				setRebateAccount(rebateAccount, billDynObj, 2);
			DynamicObjectCollection recEntryColl = billDynObj
					.getDynamicObjectCollection("recentryentity");
			// Receipt offset entries of type 3 or 2 are left out of the used sum.
			List<String> typeList = Arrays
					.asList("3", "2");
			boolean isDraft=StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(billDynObj, "billstatus"));
			// Drafts also count autouserebateamount. Example: receivable 1000, a type 1 entry with
			// used 200 and auto 50, a type 2 entry with used 300: a draft gets 1000 - 250 = 750, a
			// non-draft 800.
			BigDecimal sumUsedAmount = recEntryColl.stream()
					.filter(obj -> !typeList.contains(DynamicObjectUtils
							.getString(obj.getDynamicObject("receiptoffsetid"),
									"type")))
					.map(obj -> isDraft?obj.getBigDecimal("usedamount").add(obj.getBigDecimal("autouserebateamount")):obj.getBigDecimal("usedamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			rebateAccount.setUnRecAmount(billDynObj
					.getBigDecimal("sumreceivableamount").subtract(sumUsedAmount));
			if("ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName())) {
				// Change bills further subtract oldusedamount of type 2 entries; with an old used
				// 300 on that type 2 entry, the non-draft 800 becomes 500.
				BigDecimal oldUsedAmount = recEntryColl.stream()
						.filter(obj -> "2".equals(DynamicObjectUtils.getString( obj.getDynamicObject("receiptoffsetid"), "type"))).map(obj -> obj.getBigDecimal("oldusedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
				rebateAccount.setUnRecAmount(rebateAccount.getUnRecAmount().subtract(oldUsedAmount));
				// Change bills take the source order's bill type and changebillno, so they share
				// sale order settings and sort by change bill number.
				rebateAccount.setBillTypeId(DynamicObjectUtils.getLong(billDynObj, "sourcebilltype"));
				rebateAccount.setOrderBillNo(DynamicObjectUtils.getString(billDynObj, "changebillno"));
				// The change flag needs a positive old used amount; otherwise the bill gets the
				// same setting and pay type checks as a normal order.
				if(oldUsedAmount.compareTo(BigDecimal.ZERO)>0) {
					rebateAccount.setChangeBill(true);
				}
			}
			else {
				rebateAccount.setBillTypeId(DynamicObjectUtils.getPkValue(billDynObj, "billtypeid"));
				rebateAccount.setOrderBillNo(DynamicObjectUtils.getString(billDynObj, "billno"));
			}
			accountList.add(rebateAccount);
		}
		return accountList;
	}

	/**
	 * Checks one group sharing settlement org, customer, balance channel, currency, sale channel
	 * and pay type against one rebate account balance. Checked orders come in list order, followed
	 * by NOPROCESS results for skipped ones.
	 */
	private static List<OrderRecCheckResult> createPaymentCheckResult(
			List<SaleOrderRebateAccount> list, String[] keyStrs,
			Map<Long, String> moneyUseSetDataMap,
			Map<Long, DynamicObjectCollection> channelAreaMap) {
		List<OrderRecCheckResult> checkResultList = new ArrayList<>(list.size());
		Set<Long> orderBillTypeIdSet = list.stream().map(SaleOrderRebateAccount::getBillTypeId).collect(Collectors.toSet());
		// The group is uniform in its change flag, so the first element decides. Normal groups
		// keep only bill types that have a setting and, when none remain, return all NOPROCESS
		// without querying the account; change groups skip this filter.
		if(!list.get(0).isChangeBill()) {
			Set<Long> billTypeIdSet = moneyUseSetDataMap.keySet();
			orderBillTypeIdSet.retainAll(billTypeIdSet);
			if (CommonUtils.isNull(orderBillTypeIdSet)) {
				return RebateServiceHelper.createNoProcessCheckResult(list);
			}
		}
		// Arguments are settle org, customer, balance channel, sale channel, the fixed money
		// account id, then currency. The available balance read from the result is drawn down only
		// in the local variable below.
		DynamicObject rebateAccountDynObj = (DynamicObject) DispatchServiceHelper
				.invokeBizService("occ", "occba", "Occba_rebateService",
						"queryRebateAccount", new Object[] {
								Long.parseLong(keyStrs[0]), Long.parseLong(keyStrs[1]),
								Long.parseLong(keyStrs[2]), Long.parseLong(keyStrs[4]),
								1176015964144286720L,Long.parseLong(keyStrs[3]) });
		BigDecimal availableBalanceAmount = DynamicObjectUtils
				.getBigDecimal(rebateAccountDynObj, "availablebalance");
		List<SaleOrderRebateAccount> noProcessAccountList = new ArrayList<>(10);
		for (SaleOrderRebateAccount orderRebateAccount : list) {
			BigDecimal unRecAmount = orderRebateAccount.getUnRecAmount();
			boolean isVerify = RebateServiceHelper.isVerifyRebateAccountAmount(
					orderRebateAccount, orderBillTypeIdSet, channelAreaMap);
			if (!isVerify) {
				noProcessAccountList.add(orderRebateAccount);
				continue;
			}
			// For change bills this key is the source order's bill type.
			String controlStr = moneyUseSetDataMap.get(orderRebateAccount.getBillTypeId());
			String[] controlStrs = controlStr.split("_");
			// Change bills skip the pay type restriction.
			if (controlStrs.length > 3 && !controlStrs[3].contains(orderRebateAccount.getPayType())&&!orderRebateAccount.isChangeBill()) {
				noProcessAccountList.add(orderRebateAccount);
				continue;
			}
			OrderRecCheckResult checkResult = new OrderRecCheckResult();
			checkResult.setControlType(ControlTypeEnum.getControlTypeEnum(controlStrs[0]));
			checkResult.setControlTime(ControlTimeEnum.getControlTimeEnum(controlStrs[1]));
			checkResult.setUpdateMoneyTime(ControlTimeEnum.getControlTimeEnum(controlStrs[2]));
			checkResult.setOrderId(orderRebateAccount.getOrderId());
			checkResult.setAvailableBalanceAmount(availableBalanceAmount);
			checkResult.setUnRecAmount(orderRebateAccount.getUnRecAmount());
			// Balance is consumed in bill number order and equality passes. Example: balance 100
			// with orders of 60, 50 and 30: the first is PAYMENT using 60 and leaves 40, the
			// second UNPAYMENT using 0, the third PAYMENT leaving 10.
			if(unRecAmount.compareTo(availableBalanceAmount)<=0) {
				checkResult.setUsedAmount(orderRebateAccount.getUnRecAmount());
				checkResult.setRecCheckStatus(RecCheckStatusEnum.PAYMENT);
				availableBalanceAmount = availableBalanceAmount.subtract(unRecAmount);
			}
			else {
				checkResult.setUsedAmount(BigDecimal.ZERO);
				checkResult.setRecCheckStatus(RecCheckStatusEnum.UNPAYMENT);
			}
			checkResultList.add(checkResult);
		}
		if (!CommonUtils.isNull(noProcessAccountList)) {
			checkResultList.addAll(RebateServiceHelper
					.createNoProcessCheckResult(noProcessAccountList));
		}
		return checkResultList;
	}

	/**
	 * False when the bill type has no channel area entry, true when its rows are empty. Otherwise
	 * rows matching all three ids decide, and any logicalrealtion 1 among them means no check.
	 * With no matching row, a 0 on any row means no check. Example: rows (org1, ch1, oc1, 0) and
	 * (org2, ch2, oc2, 1): org1/ch1/oc1 matches only the 0 row and gets true; an order matching
	 * neither row finds 0 among all rows and gets false.
	 */
	private static boolean isVerifyRebateAccountAmount(long billTypeId,
			long saleOrgId, long saleChannelId, long orderChannelId,
			Map<Long, DynamicObjectCollection> channelAreaMap) {
		boolean result = true;
		if (channelAreaMap.containsKey(billTypeId)) {
			DynamicObjectCollection channelAreaColl = channelAreaMap
					.get(billTypeId);
			if (!CommonUtils.isNull(channelAreaColl)) {
				// 根据销售组织、销售渠道和下单渠道获取匹配行的逻辑关系，存在"1"则不校验
				Set<String> logicalRealtionSet = channelAreaColl.stream()
						.filter(obj -> DynamicObjectUtils.getPkValue(obj,
								"saleorgid") == saleOrgId
								&& DynamicObjectUtils.getPkValue(obj,
										"salechannelid") == saleChannelId
								&& DynamicObjectUtils.getPkValue(obj,
										"orderchannelid") == orderChannelId)
						.map(obj -> obj.getString("logicalrealtion"))
						.collect(Collectors.toSet());
				if (logicalRealtionSet.contains("1")) {
					result = false;
				} else if (CommonUtils.isNull(logicalRealtionSet)) {
					// 无匹配行时，取所有行的逻辑关系，存在"0"则不校验
					Set<String> set = channelAreaColl.stream()
							.map(obj -> obj.getString("logicalrealtion"))
							.collect(Collectors.toSet());
					if (set.contains("0")) {
						result = false;
					}
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 单据是否需要校验返利账户余额
	 */
	private static boolean isVerifyRebateAccountAmount(
			SaleOrderRebateAccount orderRebateAccount,
			Set<Long> orderBillTypeIdSet,
			Map<Long, DynamicObjectCollection> channelAreaMap) {
		if(orderRebateAccount.isChangeBill())
		{//变更单直接校验
			return true;
		}
		long billTypeId = orderRebateAccount.getBillTypeId();
		// 单据类型不在金额占用配置中，不校验
		if (!orderBillTypeIdSet.contains(billTypeId)) {
			return false;
		}
		// 根据单据类型、销售组织、销售渠道和下单渠道的逻辑关系判断
		return RebateServiceHelper.isVerifyRebateAccountAmount(billTypeId,
				orderRebateAccount.getSaleOrgId(),
				orderRebateAccount.getSaleChannelId(),
				orderRebateAccount.getChannelId(), channelAreaMap);
	}

	/**
	 * Only the order id, a zero used amount and NOPROCESS are set; control type, times and balance
	 * amounts stay at their defaults.
	 */
	private static List<OrderRecCheckResult> createNoProcessCheckResult(
			List<SaleOrderRebateAccount> accountList) {
		List<OrderRecCheckResult> checkResultList = new ArrayList<>(
				accountList.size());
		for (SaleOrderRebateAccount orderRebateAccount : accountList) {
			OrderRecCheckResult checkResult = new OrderRecCheckResult();
			checkResult.setOrderId(orderRebateAccount.getOrderId());
			checkResult.setUsedAmount(BigDecimal.ZERO);
			checkResult.setRecCheckStatus(RecCheckStatusEnum.NOPROCESS);
			checkResultList.add(checkResult);
		}
		return checkResultList;
	}

	/**
	 * Source 1 reads the currency from settlecurrency and any other value from settlecurrencyid.
	 * The customer comes from the customer field of the bill's balance channel, not from the bill
	 * itself.
	 */
	private static void setRebateAccount(SaleOrderRebateAccount rebateAccount,
			DynamicObject billDynObj, int source) {
		if (source == 1) {
			rebateAccount.setSettCurrencyId(
					DynamicObjectUtils.getPkValue(billDynObj, "settlecurrency"));
		} else {
			rebateAccount.setSettCurrencyId(
					DynamicObjectUtils.getPkValue(billDynObj, "settlecurrencyid"));
		}
		rebateAccount.setSettleOrgId(
				DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"));
		// orderchannelid becomes channelId, which the channel area check compares with the rows'
		// orderchannelid.
		rebateAccount.setChannelId(
				DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid"));
		rebateAccount.setBalanceChannelId(
				DynamicObjectUtils.getPkValue(billDynObj, "balancechannelid"));
		rebateAccount
				.setCustomerId(
						DynamicObjectUtils
								.getPkValue(
										billDynObj
												.getDynamicObject("balancechannelid"),
										"customer"));
		rebateAccount.setOrderId(DynamicObjectUtils.getPkValue(billDynObj));
		rebateAccount
				.setSaleOrgId(DynamicObjectUtils.getPkValue(billDynObj, "saleorgid"));
		rebateAccount.setSaleChannelId(
				DynamicObjectUtils.getPkValue(billDynObj, "salechannelid"));
		rebateAccount.setPayType(billDynObj.getString("paytype"));
	}

}
