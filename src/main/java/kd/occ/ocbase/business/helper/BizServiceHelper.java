/*
 * Looks up distribution rules for each request among enabled rules, matching on sales org, admin
 * division and item, then keeps the first rule whose channel fits. Each request is handled on its
 * own, so the result list follows input order and may be shorter than the input.
 */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;

/**
 * 业务服务：调拨（库存匹配）规则（ocdbd_distributionrule），
 * 规则按销售组织、行政区划、商品匹配，销售渠道为0的规则适用所有渠道
 */
public class BizServiceHelper {

	private BizServiceHelper() {
	}

	/**
	 * 为每个请求（saleChannelId、saleOrgId、adminDivisionId、itemId）返回第一条匹配规则：
	 * 原样带回请求的键，并加上 stockOrgId、warehouseId；无匹配规则的请求不返回
	 */
	public static List<JSONObject> matchDistributionRules(List<JSONObject> ruleParamsList) {
		List<JSONObject> matchResultList = new ArrayList<>(ruleParamsList.size());
		for (JSONObject ruleParam : ruleParamsList) {
			QFilter filter = F7Utils.getEnableFilter().and("saleorg", "=", ruleParam.getLong("saleOrgId"))
					.and("admindivision", "=", ruleParam.getLong("adminDivisionId"))
					.and("item", "=", ruleParam.getLong("itemId"));
			for (DynamicObject rule : QueryUtil.load("ocdbd_distributionrule", filter.toArray())) {
				long ruleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(rule, "salechannel");
				// A rule with channel 0 fits any request, and a request without saleChannelId
				// reads as 0, so it fits only such rules.
				if (ruleChannelId == 0 || ruleChannelId == ruleParam.getLongValue("saleChannelId")) {
					JSONObject matchResult = new JSONObject();
					matchResult.putAll(ruleParam);
					matchResult.put("stockOrgId", DynamicObjectUtils.getDynamicObjectLPkValue(rule, "stockorg"));
					matchResult.put("warehouseId", DynamicObjectUtils.getDynamicObjectLPkValue(rule, "warehouse"));
					matchResultList.add(matchResult);
					// Stopping at the first fitting rule gives each request at most one result.
					break;
				}
			}
		}
		return matchResultList;
	}
}
