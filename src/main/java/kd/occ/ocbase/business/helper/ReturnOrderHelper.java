/*
 * Fills in missing header and line defaults on return-order records and looks up the master data
 * those defaults come from: channel authorizations, warehouses, bill-type parameters,
 * organizations, exchange rates, tax rates, prices and receipt offsets. Most lookups come in
 * pairs: a plain query method, and an overload that takes a caller-owned map and stores the query
 * result in it, so a batch fills each distinct key once. autoLoadReturnOrderData builds one set of
 * these maps per call, walks each order header and then its item rows, and fills a field only when
 * it is empty. calRecDiscount spreads receipt amounts over item rows, and initEntryByScheme copies
 * inventory-scheme defaults onto a row.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForBotp;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.ReturnStatus;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;

public class ReturnOrderHelper {

    /**
     * All members are static, and the private constructor means the class is never instantiated.
     */
    private ReturnOrderHelper(){}

    /**
     * 根据供货关系获取渠道授权
     * */
    public static final long getChannelAuthorize(String supplyRelation,long returnChannelId,long saleChannelId,long saleOrgId,
        Map<String,Long> cache){

        // Zero is the "no authorization" result, returned when supplyRelation is empty or either
        // channel ID or org ID is not positive; saleChannelId is not checked, so 0 passes through
        // to the query.
        long channelAuthorizeId = 0;
        if(StringUtils.isNotEmpty(supplyRelation) && returnChannelId > 0 && saleOrgId > 0){
            if(cache == null){
                channelAuthorizeId = getChannelAuthorize(supplyRelation,returnChannelId,saleChannelId,saleOrgId);
            }else{
                // The key joins relation, return channel, sale channel and org with '#'; for
                // example IDs 101, 0 and 5 give "<relation>#101#0#5". A result of 0 is stored as
                // well, so a key with no authorization is not queried again in the same batch.
                String key = String.join("#",supplyRelation,String.valueOf(returnChannelId),
                    String.valueOf(saleChannelId),String.valueOf(saleOrgId));
                if(cache.containsKey(key)){
                    channelAuthorizeId = cache.get(key);
                }else{
                    channelAuthorizeId = getChannelAuthorize(supplyRelation,returnChannelId,saleChannelId,saleOrgId);
                    cache.put(key,channelAuthorizeId);
                }
            }

        }
        return channelAuthorizeId;
    }

    /**
     * 根据供货关系获取渠道授权
     * */
    public static final long getChannelAuthorize(String supplyRelation,long returnChannelId,long saleChannelId,long saleOrgId){

        long channelAuthorizeId = 0;
        if(StringUtils.isNotEmpty(supplyRelation) && returnChannelId > 0 && saleOrgId > 0){
            // Matches on all four columns at once and asks only for primary keys; when several
            // authorizations match, the first key in the returned list is used.
            List<Object> channelAuthorizeIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel_authorize", 
            new QFilter[] {
                new QFilter("supplyrelation", "=", supplyRelation),
                new QFilter("salechannel","=",saleChannelId),
                new QFilter("orderchannel","=",returnChannelId),
                new QFilter("saleorg","=",saleOrgId)
            },
            "",-1);
            if(!CollectionUtils.isEmpty(channelAuthorizeIdList)) {
                channelAuthorizeId = (Long)channelAuthorizeIdList.get(0);
            }
        }
        return channelAuthorizeId;
    }

    /**
     * 根据库存组织获取仓库
     * */
    public static final long getStockByStockOrg(long stockOrgId,Map<Long,Long> cache){
        // A stockOrgId of 0 or less skips both the cache and the query and yields 0.
        long stockId = 0;
        if(stockOrgId > 0){
            if(cache == null){
                stockId = getStockByStockOrg(stockOrgId);
            }else{
                // containsKey is used rather than a null check because the cached value may
                // legitimately be 0 when the org has no warehouse.
                if(cache.containsKey(stockOrgId)) {
                    stockId = cache.get(stockOrgId);
                }else{
                    stockId = getStockByStockOrg(stockOrgId);
                    cache.put(stockOrgId,stockId);
                }
            }

        }
        return stockId;
    }

    /**
     * 根据库存组织获取仓库
     * */
    public static final long getStockByStockOrg(long stockOrgId){
        long stockId = 0;
        if(stockOrgId > 0) {
            // Which warehouse wins when several belong to the org depends on the iteration order
            // of the set that SaleOrderUtil returns.
            Set<Long> stockIdSet = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgId);
            if(!CollectionUtils.isEmpty(stockIdSet)){
                stockId = stockIdSet.stream().findFirst().get();
            }
        }
        return stockId;
    }

    /**
     * 获取首选付款方式
     * 账户类型仅为只能用现金 则结算方式=只能用现金
     * 否则取渠道付款方式 为空时默认为后台收款
     * */
    public static final String getPayType(DynamicObject channelAuthorize,DynamicObject returnChannel) {
        // Starts from the charge-sales flag, so a null authorization keeps that default even when
        // the channel has its own pay type.
        String payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
        if(channelAuthorize != null){
            // The cash-only flag on the authorization takes precedence over the channel's pay
            // type.
            if(channelAuthorize.getBoolean("onlycash")){ //仅限用现金
                payType = PayTypeEnum.ONLY_CASH.getFlagStr();
            }else{
                // An empty or missing channel pay type leaves the charge-sales default in place.
                if(returnChannel != null){
                    if (StringUtils.isNotEmpty(returnChannel.getString("paytype"))){
                        payType = returnChannel.getString("paytype");
                    }
                }  //取默认值
            }
        }
        return payType;
    }

    /**
     *  获取单据类型参数设置 - 根据单据类型ID获取
     * */
    public static final DynamicObject getReturnOrderBillTypeParamete(long billTypeId,Map<Long,DynamicObject> cache){
        // Without a cache, every call goes straight to BillTypeParameterHelper for the
        // return-order bill-type parameter.
        DynamicObject billTypeParameter = null;
        if(cache == null) {
            billTypeParameter = BillTypeParameterHelper
                .getBillTypeParameter("ocbsoc_returnorder", "ocbsoc_returnorde_btparam", billTypeId);
        }else{
            // A null result is not stored, so a bill type with no parameter row is queried again
            // on each call with the same cache.
            billTypeParameter = cache.get(billTypeId);
            if(billTypeParameter == null) {
                billTypeParameter = BillTypeParameterHelper
                    .getBillTypeParameter("ocbsoc_returnorder", "ocbsoc_returnorde_btparam", billTypeId);
                if(billTypeParameter != null) {
                    cache.put(billTypeId,billTypeParameter);
                }
            }
        }
        return billTypeParameter;
    }

    /**
     *  获取单据类型参数设置 - 根据单据类型ID、参数设置单据体字段名
     * */
    public static final Object getReturnOrderBillTypeParameter(long billTypeId,String propertyName){
        // Reads one named property of the bill-type parameter; the return type is Object, so
        // callers cast it to the type they expect.
        return BillTypeParameterHelper.getBillTypeParameterValue("ocbsoc_returnorder", "ocbsoc_returnorde_btparam", billTypeId,
            propertyName) ;
    }

    /**
     * 获取退货单交易类型
     * */
    public static final TradeType getTradeType(long billTypeId,Map<Long,DynamicObject> cache){
        //单据类型参数设置中维护
        DynamicObject billTypeParameter = getReturnOrderBillTypeParamete(billTypeId, cache);
        // Returns null when the bill type has no parameter row; whatever TradeType.parse yields
        // for the stored string is returned as is.
        if(billTypeParameter != null){
            return TradeType.parse(billTypeParameter.getString("tradetype"));
        }

        return null;
    }

    /**
     * 获取退货单交易类型
     * */
    public static final TradeType getTradeType(long billTypeId){
        // A non-positive billTypeId returns null without touching the parameter service.
        if(billTypeId > 0) {
            String tradeType = (String) getReturnOrderBillTypeParameter(billTypeId, "tradetype");
            return TradeType.parse(tradeType);
        }
        return null;
    }

    /**
     * 获取客户的拥有者
     * */
    public static final CustomerOwner getCustomerOwner(long billTypeId,Map<Long,DynamicObject> cache){
        //单据类型参数设置中维护
        DynamicObject billTypeParameter = getReturnOrderBillTypeParamete(billTypeId, cache);
        // The stored customer owner drives which supply relation autoLoadReturnOrderData sets on
        // the order.
        if(billTypeParameter != null){
            return CustomerOwner.parse(billTypeParameter.getString("customerowner"));
        }

        return null;
    }

    /**
     * 获取客户的拥有者
     * */
    public static final CustomerOwner getCustomerOwner(long billTypeId){
        // Same guard as the other uncached overload: IDs of 0 or less give null.
        if(billTypeId > 0) {
            String customerOwner = (String) getReturnOrderBillTypeParameter(billTypeId, "customerowner");
            return CustomerOwner.parse(customerOwner);
        }
        return null;
    }

    /**
     * 获取默认业务类型
     * */
    public static final long getDefaultBizTypeId(long billTypeId,Map<Long,DynamicObject> cache){
        //单据类型参数设置中维护
        DynamicObject billTypeParameter = getReturnOrderBillTypeParamete(billTypeId, cache);
        // Stays 0 when the parameter row is missing or no row in its entry collection qualifies.
        long defaultBizTypeId = 0;
        if(billTypeParameter != null){
            DynamicObjectCollection bizTypeCol = billTypeParameter.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(bizTypeCol )){
                for(DynamicObject bizTypeRow : bizTypeCol ){
                    // A row must be both marked default and enabled; a default row that is
                    // disabled is skipped and the loop keeps looking, so a later enabled default
                    // can still win.
                    if(bizTypeRow.getBoolean("isdefault")){
                        if(bizTypeRow.getBoolean("isenable")){
                            defaultBizTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(bizTypeRow, "biztypenumber");
                            break;
                        }
                    }
                }
            }

        }

        return defaultBizTypeId;
    }


    /**
     * 获取默认业务类型
     * */
    public static final long getDefaultBizTypeId(long billTypeId){
        long defaultBizTypeId = 0;
        // Unlike the cached overload, billTypeId is not range-checked here; the raw entry
        // collection is cast directly from the parameter value.
        DynamicObjectCollection bizTypeCol = (DynamicObjectCollection) getReturnOrderBillTypeParameter(billTypeId,"entryentity");
        if(!CollectionUtils.isEmpty(bizTypeCol )){
            for(DynamicObject bizTypeRow : bizTypeCol ){
                // Same selection as the cached overload: the first row that is both default and
                // enabled, otherwise 0.
                if(bizTypeRow.getBoolean("isdefault")){
                    if(bizTypeRow.getBoolean("isenable")){
                        defaultBizTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(bizTypeRow, "biztypenumber");
                        break;
                    }
                }
            }
        }
        return defaultBizTypeId;
    }

    /**
     * 根据出货渠道，获取其默认退货仓库
     * */
    public static final long getOutWarehouseByOutChannel(long outChannelId,Map<Long,Long> cache){
        // Results of 0 are cached too, so a channel with no return warehouse is looked up only
        // once per cache.
        long outWarehouseId = 0;
        if(outChannelId > 0){
            if(cache == null){
                outWarehouseId = getOutWarehouseByOutChannel(outChannelId);
            }else{
                if(cache.containsKey(outChannelId)){
                    outWarehouseId = cache.get(outChannelId);
                }else{
                    outWarehouseId = getOutWarehouseByOutChannel(outChannelId);
                    cache.put(outChannelId,outWarehouseId);
                }
            }

        }
        return outWarehouseId;
    }

    /**
     * 根据出货渠道，获取其默认退货仓库
     * */
    public static final long getOutWarehouseByOutChannel(long outChannelId){

        long outWarehouseId = 0;
        if(outChannelId > 0){
            // Starts from the common status filter and narrows it to warehouses owned by the
            // channel and flagged for returns.
            QFilter qFilter = F7Utils.getCommonStatusFilter();
            qFilter.and("ownerchannelid","=",outChannelId);
            qFilter.and("isreturn","=",true);
            List<Object> warehouseIdList = QueryServiceHelper.queryPrimaryKeys("ococic_warehouse",
                qFilter.toArray(), "", -1);
            if (!CollectionUtils.isEmpty(warehouseIdList)) {
                // When the channel owns several return warehouses, the first key returned is
                // taken.
                outWarehouseId = (Long) warehouseIdList.get(0);
            }
        }

        return outWarehouseId;
    }

    /**
     * 根据调拨规则返回交货库存组织
     * */
    public static final long[] getStockOrgAndStockByMatchDistributionRule(long returnChannelId,long saleOrgId,long admindivisionId,long itemId,Map<String,long[]> cache){
        // Null means no rule matched or some input was not positive; callers must check for null
        // before indexing the array.
        long[] stockOrgAndStockIdArray = null;
        if(returnChannelId > 0 && saleOrgId > 0 && admindivisionId > 0 && itemId > 0){
            if(cache == null){
                stockOrgAndStockIdArray = getStockOrgAndStockByMatchDistributionRule(returnChannelId,saleOrgId,admindivisionId,itemId);
            }else{
                // The key order is org, channel, division, item; that differs from the parameter
                // order, and both must stay consistent for lookups to hit. Null results are cached
                // as well, because containsKey is the test.
                String key = String.join("#",String.valueOf(saleOrgId),String.valueOf(returnChannelId),String.valueOf(admindivisionId),String.valueOf(itemId));
                if(cache.containsKey(key)){
                    stockOrgAndStockIdArray = cache.get(key);
                }else{
                    stockOrgAndStockIdArray = getStockOrgAndStockByMatchDistributionRule(returnChannelId,saleOrgId,admindivisionId,itemId);
                    cache.put(key,stockOrgAndStockIdArray);
                }
            }

        }
        return stockOrgAndStockIdArray;
    }


    /**
     * 根据调拨规则返回交货库存组织
     * */
    public static final long[] getStockOrgAndStockByMatchDistributionRule(long returnChannelId,long saleOrgId,long admindivisionId,long itemId){
        long[] stockOrgAndStockIdArray = null;
        if(returnChannelId > 0 && saleOrgId > 0 && admindivisionId > 0 && itemId > 0){

            // A single-entry request list, with the return channel sent in the sale-channel slot
            // of the rule request.
            List<JSONObject> ruleParamsList = new ArrayList<>(1);
            JSONObject ruleParamJsonObj = new JSONObject();
            ruleParamJsonObj.put("saleChannelId",returnChannelId);
            ruleParamJsonObj.put("saleOrgId",saleOrgId);
            ruleParamJsonObj.put("adminDivisionId",admindivisionId);
            ruleParamJsonObj.put("itemId",itemId);
            ruleParamsList.add(ruleParamJsonObj);

            // BizServiceHelper may return results for several rules; each result is checked
            // against the request before it is trusted.
            List<JSONObject> matchResultList = BizServiceHelper.matchDistributionRules(ruleParamsList);
            if(!CollectionUtils.isEmpty(matchResultList)){
                for(JSONObject matchResult : matchResultList){
                    long stockOrgId = matchResult.getLong("stockOrgId");
                    long warehouseId = matchResult.getLong("warehouseId");
                    //匹配规则信息与单据行信息一致、返回了有效的库存组织、仓库ID
                    if(matchResult.getLong("saleOrgId") == saleOrgId
                        && (matchResult.getLong("saleChannelId") == 0 || matchResult.getLong("saleChannelId") == returnChannelId)
                        && matchResult.getLong("adminDivisionId") == admindivisionId
                        && matchResult.getLong("itemId") == itemId
                        && stockOrgId > 0
                        && warehouseId > 0
                        ){

                        stockOrgAndStockIdArray = new long[]{stockOrgId,warehouseId};
                        break;
                    }

                }
            }

        }
        return stockOrgAndStockIdArray;
    }

    // ----------------------------------------------- 参数设置 begin -------------------------------------------------------------------------
    /**
     * 根据销售组织获取其启用“基于库存匹配规则更新交货组织。”
     * */
    public static final boolean getIsInventoryMatchBySaleOrg(long saleOrgId,Map<Long,Boolean> cache){
        // A non-positive org always gives false, without a lookup.
        boolean isInventoryMatch = false;
        if(saleOrgId > 0){
            if(cache == null){
                isInventoryMatch = getIsInventoryMatchBySaleOrg(saleOrgId);
            }else{
                if(cache.containsKey(saleOrgId)){
                    // Returns straight from the cache; the boxed Boolean stored there is unboxed
                    // on return.
                    return cache.get(saleOrgId);
                }else{
                    isInventoryMatch = getIsInventoryMatchBySaleOrg(saleOrgId);
                    cache.put(saleOrgId,isInventoryMatch);
                }
            }
        }
        return isInventoryMatch;
    }

    /**
     * 根据销售组织获取其启用“基于库存匹配规则更新交货组织。”
     * */
    public static final boolean getIsInventoryMatchBySaleOrg(long saleOrgId){

        // Delegates entirely to the customer parameter utility and adds no caching of its own.
        return CustomerParamsUtil.isInventoryMatch(saleOrgId);
    }

    // ----------------------------------------------- 参数设置 end -------------------------------------------------------------------------

    // ----------------------------------------------- 基础资料 begin -------------------------------------------------------------------------

    /**
     * 查询收款流水
     * */
    public static final DynamicObject[] queryReceiptOffSetForReuturnOrder(){
        // Loads active receipt offsets of type "1" or "2" whose money account is not flagged
        // issupportitem; autoLoadReturnOrderData copies each one onto an order as a receipt row.
        QFilter filters = F7Utils.getCommonStatusFilter();
        filters.and("type", "in", new String[] { "1", "2" });
        filters.and(String.join(".", "moneyaccountid", "issupportitem"), "=", Boolean.FALSE);
        return QueryUtil.load("ocdbd_receiptoffset", filters.toArray());
    }

    /**
     * 根据渠道获取其默认地址
     * */
    public static final DynamicObject getAddressByReturnChannel(long returnChannelId,Map<Long,DynamicObject> cache){
        // Null addresses are cached too, because the hit test is containsKey, so a channel without
        // a default address is queried only once.
        DynamicObject address = null;
        if(returnChannelId > 0){
            if(cache == null){
                address = getAddressByReturnChannel(returnChannelId);
            }else{
                if(cache.containsKey(returnChannelId)){
                    address = cache.get(returnChannelId);
                }else{
                    address = getAddressByReturnChannel(returnChannelId);
                    cache.put(returnChannelId,address);
                }
            }

        }
        return address;
    }

    /**
     * 根据渠道获取其默认地址
     * */
    public static final DynamicObject getAddressByReturnChannel(long returnChannelId){
        DynamicObject address = null;
        if(returnChannelId > 0){
                //渠道地址信息
                QFilter filters = F7Utils.getEnableFilter();
                filters.and("orderchannel","=",returnChannelId);
                filters.and("isdefault","=",true);
                DynamicObject[] channelAddressArray = QueryUtil.load( "ocdbd_channel_address", filters.toArray());
                if(channelAddressArray != null && channelAddressArray.length >0){
                    // If several addresses are flagged default, the first one loaded is used.
                    address = channelAddressArray[0];
                }
        }
        return address;
    }

    /**
     * 根据渠道获取其承运商
     * */
    public static final long getVehicleIdByReturnChannel(long returnChannelId,Map<Long,Long> cache){
        // A result of 0 (no carrier) is cached so that it is not re-queried.
        long vehicleId = 0;
        if(returnChannelId > 0){
            if(cache == null){
                vehicleId = getVehicleIdByReturnChannel(returnChannelId);
            }else{
                if(cache.containsKey(returnChannelId)) {
                    vehicleId = cache.get(returnChannelId);
                }else{
                    vehicleId = getVehicleIdByReturnChannel(returnChannelId);
                    cache.put(returnChannelId,vehicleId);
                }
            }


        }
        return vehicleId;
    }

    /**
     * 根据渠道获取其承运商
     * */
    public static final long getVehicleIdByReturnChannel(long returnChannelId){
        long vehicleId = 0;
        if(returnChannelId > 0){
            //从承运商的渠道信息分录中查询
            List<Object> vehicleIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_vehicle",
                new QFilter[] { F7Utils.getCommonStatusFilter(), new QFilter(String.join(".", "channelentryentity", "channelid"), "=", returnChannelId) }, "", -1);

            //如果检测到多个，则取其第一个承运商
            if (!CollectionUtils.isEmpty(vehicleIdList)) {
                vehicleId = (Long) vehicleIdList.get(0);
            }

        }
        return vehicleId;
    }

    /**
     * 根据渠道销售组织信息，获取默认业务员、部门
     * */
    public static final long[] getSalerAndDepartmentIdByReturnChannelAndSaleOrg(DynamicObject returnChannel,long saleOrgId,Map<String,long[]> cache){

        // Unlike the ID-keyed overloads, returnChannel is not range-checked before the key is
        // built; the key is "<channel pk>#<saleOrgId>".
        long[] salerAndDepartmentIdArray = null;
        if(cache == null){
            salerAndDepartmentIdArray = getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel,saleOrgId);
        }else{
            String key = String.join("#",String.valueOf(DynamicObjectUtils.getPkValue(returnChannel)),String.valueOf(saleOrgId));
            if(cache.containsKey(key)){
                salerAndDepartmentIdArray = cache.get(key);
            }else{
                salerAndDepartmentIdArray = getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel,saleOrgId);
                // Null results are not cached, so a channel and org pair with no saler is queried
                // again on each call.
                if(salerAndDepartmentIdArray != null){
                    cache.put(key,salerAndDepartmentIdArray);
                }
            }

        }

        return salerAndDepartmentIdArray;
    }

    /**
     * 根据渠道销售组织信息，获取默认业务员、部门
     * */
    public static final long[] getSalerAndDepartmentIdByReturnChannelAndSaleOrg(DynamicObject returnChannel,long saleOrgId){

        long[] salerAndDepartmentIdArray = null;
        if(returnChannel != null && saleOrgId > 0){
            // Walks the channel's sales-org info rows for this org in the order
            // SaleOrderBusinessHelper returns them.
            List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(returnChannel,saleOrgId);
            for(DynamicObject channelSaleOrgInfo : channelSaleOrgInfoList){
                //根据渠道、销售组织信息获取
                long salerId = DynamicObjectUtils.getDynamicObjectLPkValue(channelSaleOrgInfo,"saler");
                long departmentId = DynamicObjectUtils.getDynamicObjectLPkValue(channelSaleOrgInfo,"department");
                //取第一个有业务员的
                if(salerId > 0){
                    // The first row with a saler wins, and its department is taken with it even if
                    // that department is 0; rows without a saler are skipped entirely.
                    salerAndDepartmentIdArray = new long[]{salerId,departmentId};
                    break;
                }
            }

        }

        return salerAndDepartmentIdArray;
    }
    // ----------------------------------------------- 基础资料 end -------------------------------------------------------------


    // ----------------------------------------- org start------------------------------------------------------------
    /**
     * 根据结算组织获取本位币，结算组织设置
     * */
    public static final long getBaseCurrencyIdBySettleOrg(long settleOrgId,Map<Long,DynamicObject> cache){
        // The cache holds the whole accounting-system row, and autoLoadReturnOrderData passes the
        // same map here and to getExchangeRateTableIdBySettleOrg, so one query serves both base
        // currency and rate table.
        long baseCurrencyId = 0;
        if(settleOrgId > 0 ){
            if(cache == null){
                baseCurrencyId = getBaseCurrencyIdBySettleOrg(settleOrgId);
            }else{
                if(cache.containsKey(settleOrgId)){
                    // A cached row is read for the base-currency column; only non-null rows are
                    // ever stored, so get() cannot return null here.
                    baseCurrencyId = cache.get(settleOrgId).getLong("basecurrrency");
                }else{
                    // On a miss the accounting system is queried directly, and a null result
                    // leaves 0 and stores nothing, so that org is queried again next time.
                    DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
                    if(accountingSys != null){
                        baseCurrencyId = accountingSys.getLong("basecurrrency");
                        cache.put(settleOrgId,accountingSys);
                    }

                }
            }

        }
        return baseCurrencyId;
    }

    /**
     * 根据结算组织获取本位币，结算组织设置
     * */
    public static final long getBaseCurrencyIdBySettleOrg(long settleOrgId){
        long baseCurrencyId = 0;
        if(settleOrgId > 0 ){
            // Same column read as the cached overload, minus the map.
            DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
            if(accountingSys != null){
                baseCurrencyId = accountingSys.getLong("basecurrrency");
            }
        }
        return baseCurrencyId;
    }

    /**
     * 根据物料获取其默认税率
     * */
    public static final DynamicObject getTaxRateByMaterial(long materialId,Map<Long,DynamicObject> cache){
        // Null tax rates are not stored, so materials without one are re-queried on each call.
        DynamicObject taxRate = null;
        if(materialId > 0 ){
            if(cache == null){
                taxRate = getTaxRateByMaterial(materialId);
            }else{
                if(cache.containsKey(materialId)){
                    taxRate =cache.get(materialId);
                }else{
                    taxRate  = getTaxRateByMaterial(materialId);
                    if(taxRate != null){
                        cache.put(materialId,taxRate);
                    }

                }
            }

        }
        return taxRate;
    }

    /**
     * 根据物料获取其默认税率
     * */
    public static final DynamicObject getTaxRateByMaterial(long materialId){
        // Loads only the taxrate property of the material; a missing material or an empty tax rate
        // both give null.
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId,"bd_material","taxrate");
        return material != null ? material.getDynamicObject("taxrate") : null;
    }

    /**
     * 根据结算组织获取汇率表,结算组织设置
     * */
    public static final long getExchangeRateTableIdBySettleOrg(long settleOrgId,Map<Long,DynamicObject> cache){
        // Shares the accounting-system cache with getBaseCurrencyIdBySettleOrg, so whichever of
        // the two runs first fills the entry for the other.
        long exchangeRateTableId = 0;
        if(settleOrgId > 0 ){
            if(cache == null){
                exchangeRateTableId = getExchangeRateTableIdBySettleOrg(settleOrgId);
            }else{
                if(cache.containsKey(settleOrgId)){
                    exchangeRateTableId = cache.get(settleOrgId).getLong("exratetable");
                }else{
                    DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
                    if(accountingSys != null){
                        exchangeRateTableId = accountingSys.getLong("exratetable");
                        cache.put(settleOrgId,accountingSys);
                    }
                }
            }

        }
        return exchangeRateTableId;
    }

    /**
     * 根据结算组织获取汇率表,结算组织设置
     * */
    public static final long getExchangeRateTableIdBySettleOrg(long settleOrgId){
        long exchangeRateTableId = 0;
        if(settleOrgId > 0 ){
            // Zero when the org has no accounting-system row.
            DynamicObject accountingSys = getAccountingsysBySettleOrg(settleOrgId);
            if(accountingSys != null){
                exchangeRateTableId = accountingSys.getLong("exratetable");
            }
        }
        return exchangeRateTableId;
    }

    /**
     * 根据结算组织获取会计核算体系
     * */
    public static final DynamicObject getAccountingsysBySettleOrg(long settleOrgId){
        // Returns the first row whose base accounting org is the settle org, with only id,
        // exratetable and basecurrrency selected; the column names are used as spelled.
        return QueryServiceHelper.queryOne("bd_accountingsys_base", "id,exratetable,basecurrrency", new QFilter[] { new QFilter("baseacctorg", "=", settleOrgId) });

    }

    /**
     * 计算汇率
     *
     * @param srcCurId             原始币别
     * @param targetCurId          目标币别
     * @param exRateTableId        汇率表ID
     * @param date                 时间
     */
    public static final BigDecimal calcExChangeRate(long srcCurId,long targetCurId,long exRateTableId,Date date,Map<String,BigDecimal> cache){

        // Zero signals "not computable": any non-positive ID or a null date skips both the cache
        // and the lookup.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if(srcCurId > 0 && targetCurId > 0 && exRateTableId > 0 && date != null){
            if(cache == null){
                exchangeRate = calcExChangeRate(srcCurId,targetCurId,exRateTableId,date);
            }else{
                // The key uses the formatted date rather than the Date instance, so dates that
                // format the same share one cached rate.
                String key = String.join("#", String.valueOf(srcCurId),String.valueOf(targetCurId),String.valueOf(exRateTableId),DateUtil.getDateFormat(date));
                if(cache.containsKey(key)){
                    exchangeRate = cache.get(key);
                }else{
                    exchangeRate = calcExChangeRate(srcCurId,targetCurId,exRateTableId,date);
                    cache.put(key,exchangeRate);
                }
            }

        }
        return exchangeRate;

    }

    /**
     * 计算汇率
     *
     * @param srcCurId             原始币别
     * @param targetCurId          目标币别
     * @param exRateTableId        汇率表ID
     * @param date                 时间
     */
    public static final BigDecimal calcExChangeRate(long srcCurId,long targetCurId,long exRateTableId,Date date){

        BigDecimal exchangeRate = BigDecimal.ZERO;
        if(srcCurId > 0 && targetCurId > 0 && exRateTableId > 0 && date != null){
            // For the same currency the rate is exactly 1 and no lookup is made; for example,
            // settle currency 7 and base currency 7 give 1.
            if (srcCurId == targetCurId)
            {
                exchangeRate = BigDecimal.ONE;
            }
            else {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
                // A null, zero or negative rate from the table is replaced by 1, so once the
                // inputs pass the guard the result is always positive.
                if(null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0){
                    exchangeRate = BigDecimal.ONE;
                }
            }
        }

        return exchangeRate;
    }

    /**
     * 根据销售组织获取结算组织
     * */
    public static final long getSettleOrgIdBySaleOrg(long saleOrgId,Map<Long,Long> cache){
        // A result of 0 is cached like any other value.
        long accountOrgId = 0;
        if(saleOrgId > 0){
            if(cache == null){
                accountOrgId = getSettleOrgIdBySaleOrg(saleOrgId);
            }else{
                if(cache.containsKey(saleOrgId)){
                    accountOrgId = cache.get(saleOrgId);
                }else{
                    accountOrgId = getSettleOrgIdBySaleOrg(saleOrgId);
                    cache.put(saleOrgId,accountOrgId);
                }
            }

        }
        return accountOrgId;
    }

    /**
     * 根据销售组织获取结算组织
     * */
    public static final long getSettleOrgIdBySaleOrg(long saleOrgId){
        // No range check here; the org lookup decides what a non-positive ID returns.
        return OrgUtil.getAccountOrg2Org(saleOrgId);
    }

    /**
     * 根据销售组织获取库存组织
     * */
    public static final long getStockOrgIdBySaleOrg(long saleOrgId,Map<Long,Long> cache){
        // Caches 0 results too, via containsKey.
        long stockOrgId = 0;
        if(saleOrgId > 0){
            if(cache == null){
                stockOrgId = getStockOrgIdBySaleOrg(saleOrgId);
            }else{
                if(cache.containsKey(saleOrgId)){
                    stockOrgId = cache.get(saleOrgId);
                }else{
                    stockOrgId = getStockOrgIdBySaleOrg(saleOrgId);
                    cache.put(saleOrgId,stockOrgId);
                }
            }

        }
        return stockOrgId;
    }

    /**
     * 根据销售组织获取库存组织
     * */
    public static final long getStockOrgIdBySaleOrg(long saleOrgId){
        long stockOrgId = 0;
        if(saleOrgId > 0){
            //取销售组织默认的库存组织
            stockOrgId = OrgUtil.getDafaultInventoryIdBySaleOrgId(saleOrgId);
        }
        return stockOrgId;
    }
    // ----------------------------------------- org end------------------------------------------------------------

    /**
     * 自动加载退货单数据
     *
     * @param returnOrderArray 退货单数据
     */
    public static final DynamicObject[] autoLoadReturnOrderData(DynamicObject[] returnOrderArray)
    {
        // Defaults to not fetching prices.
        return autoLoadReturnOrderData(returnOrderArray, false);
    }

    /**
     * 自动加载退货单数据
     *
     * @param returnOrderArray 退货单数据
     * @param isFetchPrice  是否拉取价格
     */
    public static final DynamicObject[] autoLoadReturnOrderData(DynamicObject[] returnOrderArray, boolean isFetchPrice)
    {
        // Null or empty input is returned unchanged, with no queries made.
        if (returnOrderArray != null && returnOrderArray.length > 0)
        {
            // Resolves reference fields so that getDynamicObject calls below return loaded
            // objects; element 0's entity type is used for the whole array, so all elements are
            // expected to share one type.
            BusinessDataServiceHelper.loadRefence(returnOrderArray, returnOrderArray[0].getDataEntityType());

            //准备缓存基础资料等信息，减少sql次数
            Map<Long,Long> settleOrgCache = new HashMap<>(returnOrderArray.length);
            Map<Long,Boolean> isInventoryMatchCache = new HashMap<>(returnOrderArray.length);
            Map<String,BigDecimal> exchangeRateCache = new HashMap<>(returnOrderArray.length);
            Map<Long,DynamicObject> accountSysCache = new HashMap<>(returnOrderArray.length);
            Map<String,long[]> salerCache = new HashMap<>(returnOrderArray.length);
            Map<Long,Long> vehicleCache = new HashMap<>(returnOrderArray.length);
            Map<Long,DynamicObject> addressCache = new HashMap<>(returnOrderArray.length);
            Map<Long,Long> outWarehouseCache = new HashMap<>(returnOrderArray.length);
            // The bill-type cache feeds customer owner, trade type and default biz type, so one
            // parameter load per bill type serves all three.
            Map<Long,DynamicObject> billTypeParamCache = new HashMap<>(8);
            Map<Long,Long> stockOrgCache = new HashMap<>(returnOrderArray.length);
            Map<String,Long> supplierCache = new HashMap<>(returnOrderArray.length);
            //仅在拉取价格时创建价格缓存
            Map<String, PriceFetchResult> priceCache = isFetchPrice ? new HashMap<>(returnOrderArray.length * 10) : null ;
            Map<String, BigDecimal> unitRateCache = isFetchPrice ? new HashMap<>(returnOrderArray.length * 10) : null ;
            // Loaded lazily, at most once per call, and only if some order has no receipt rows.
            DynamicObject[] receiptoffsetArray = null;//流水信息
            Map<String,long[]> stockOrgAndStockCache = new HashMap<>(returnOrderArray.length * 10);
            Map<Long,DynamicObject> taxRateCache = new HashMap<>(returnOrderArray.length * 10);

            // One timestamp is taken for the whole batch, so all orders get the same default bill
            // date, rate date and create/modify times.
            Date now = KDDateUtils.now();
            long userId = UserUtil.getCurrUserId();
            // A current user ID of 0 is replaced by 1 before it is used as the default creator and
            // modifier.
            userId = userId == 0 ? 1 : userId;

            for (DynamicObject returnOrder : returnOrderArray)
            {

                //渠道信息
                DynamicObject returnChannel = returnOrder.getDynamicObject("returnchannel");

                //单据日期，默认系统当前日期。
                if(returnOrder.getDate("billdate") == null){
                    returnOrder.set("billdate",now);
                }
                //单据状态，默认为暂存
                if(StringUtils.isEmpty(returnOrder.getString("billstatus"))){
                    returnOrder.set("billstatus", Status.SAVED.toString());
                }

                //根据单据类型带出：供货关系、交易类型、业务类型-默认标记为isdefault勾选的业务类型。
                if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "billtype") > 0){
                    long billTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "billtype");

                    // Mirrors the bill type into billtype1, first by primary key and then by
                    // object.
                    DynamicObjectUtils.copyDynamicObjectLPkValue(returnOrder, "billtype", returnOrder, "billtype1");
                    returnOrder.set("billtype1",returnOrder.get("billtype"));

                    //供货关系为空时获取并设置
                    if(StringUtils.isEmpty(returnOrder.getString("supplyrelation"))){

                        // A CHANNEL owner maps to channel supply and an ENTERPRISE owner maps to
                        // org supply; any other value leaves supplyrelation empty, which later
                        // makes getChannelAuthorize return 0.
                        CustomerOwner customerOwner = getCustomerOwner(billTypeId,billTypeParamCache);
                        if (CustomerOwner.CHANNEL == customerOwner){
                            returnOrder.set("supplyrelation",ChannelSupplyRelation.SUPPLY_CHANNEL.getValue());
                        }else if(CustomerOwner.ENTERPRISE == customerOwner) {
                            returnOrder.set("supplyrelation", ChannelSupplyRelation.SUPPLY_ORG.getValue());
                        }
                    }

                    //交易类型为空时获取并设置
                    if(StringUtils.isEmpty(returnOrder.getString("tradetype"))) {
                        TradeType tradeType = getTradeType(billTypeId, billTypeParamCache);
                        if (tradeType != null) {
                            returnOrder.set("tradetype", tradeType.toString());
                        }
                    }

                    //业务类型为空时取默认的业务类型
                    if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "biztype") == 0){
                        //获取业务类型
                        DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "biztype", getDefaultBizTypeId(billTypeId, billTypeParamCache));
                    }

                }

                //供应商（渠道授权） 根据供货关系、退货渠道、销售渠道、销售组织 获取渠道授权
                if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "supplierid") == 0){
                    // Runs after the supply relation default above, so a relation derived from the
                    // bill type already feeds the authorization lookup; a 0 result leaves the
                    // supplier unset.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "supplierid", getChannelAuthorize(returnOrder.getString("supplyrelation"), DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel"), DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,"salechannel"),DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"),supplierCache));
                }

                //渠道下带出：客户、出货渠道、价格渠道、结算渠道、返利渠道、业务渠道、结算币种。
                if(returnChannel != null){
                    // 客户
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "customerid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel,"customer",returnOrder,"customerid");
                    }
                    // 出货渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "outchannel") == 0) {
                        // The out channel defaults to the return channel itself, not to a property
                        // of the channel, and later drives the line return warehouse.
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnOrder, "returnchannel",  returnOrder, "outchannel");
                    }
                    // 结算渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "balancechannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "balancechannel", returnOrder, "balancechannelid");
                    }
                    // 价格渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "pricechannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "pricechannel", returnOrder, "pricechannelid");
                    }
                    // 返利渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "rebatechannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "rebatechannel", returnOrder, "rebatechannelid");
                    }
                    // 业务渠道
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "businesschannelid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "businesschannel", returnOrder, "businesschannelid");
                    }
                    // 结算币别
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid") == 0) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(returnChannel, "currency", returnOrder, "settlecurrencyid");
                    }

                    // 承运商，通过渠道的承运商设置，获取渠道关联的第一个承运商
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "vehicleid") == 0) {
                       // Takes the first carrier linked to the return channel, or 0 if none.
                       DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "vehicleid", getVehicleIdByReturnChannel(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel"),vehicleCache));
                    }

                    //收货地址，取渠道默认地址
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "consigneeaddress") == 0) {
                        // When a default address exists, its ID is always set, but each contact
                        // and address text field is filled only if that field is still empty.
                        DynamicObject channelAddress = getAddressByReturnChannel(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel"), addressCache);
                        if(channelAddress != null){
                            DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "consigneeaddress", (Long) channelAddress.getPkValue());
                            if (StringUtils.isEmpty(returnOrder.get("consigneename"))) {
                                returnOrder.set("consigneename", channelAddress.getString("contactname"));//收货人
                            }
                            if (StringUtils.isEmpty(returnOrder.get("consigneephone"))) {
                                returnOrder.set("consigneephone", channelAddress.getString("telephone"));//收货人手机
                            }
                            if (StringUtils.isEmpty(returnOrder.get("consigneefixedtel"))) {
                                returnOrder.set("consigneefixedtel", channelAddress.getString("fixedtel"));//收货人座机
                            }
                            // The address text goes into area, which the line loop later parses as
                            // an administrative division ID for distribution rule matching.
                            if (StringUtils.isEmpty(returnOrder.get("area"))) {
                                //收货省市区域
                                returnOrder.set("area", channelAddress.getString("address"));
                            }
                            if (StringUtils.isEmpty(returnOrder.get("detailaddress"))) {
                               //收货详细地址
                                returnOrder.set("detailaddress", channelAddress.getString("address2"));
                            }
                        }
                    }

                    //业务员、部门，根据渠道和销售组织获取
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saler") == 0) {
                        // Saler and department are set together only when a saler is found; a null
                        // result leaves both untouched.
                        long[] salerAndDepartmentIdArray = getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnOrder.getDynamicObject("returnchannel"), DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"),salerCache);
                        if(salerAndDepartmentIdArray != null){
                            DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "saler", salerAndDepartmentIdArray[0]);
                            DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "department", salerAndDepartmentIdArray[1]);
                        }
                    }
                }

                //付款方式，根据渠道授权和渠道获取
                if (StringUtils.isEmpty(returnOrder.getString("paytype"))) {
                    // getPayType needs the authorization object; if only the ID was set above, the
                    // object is loaded from cache here so its cash-only flag can be read.
                    if(returnOrder.getDynamicObject("supplierid") == null){
                        if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "supplierid") > 0) {
                            returnOrder.set("supplierid", BusinessDataServiceHelper.loadSingleFromCache(
                                DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "supplierid"), "ocdbd_channel_authorize"));
                        }
                    }
                    // With no authorization at all, getPayType returns the charge-sales default.
                    returnOrder.set("paytype", getPayType(returnOrder.getDynamicObject("supplierid"),returnOrder.getDynamicObject("returnchannel")));
                }

                //结算组织，根据销售组织获取
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid") == 0) {
                    // Must run before the rate-table and base-currency steps, because both are
                    // derived from settleorgid.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "settleorgid", getSettleOrgIdBySaleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"),settleOrgCache));
                }

                //汇率表
                if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "exchangeratetable") == 0) {
                    // Fills the rate table and, in the next step, the base currency through the
                    // same accounting-system cache.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "exchangeratetable", getExchangeRateTableIdBySettleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid"),accountSysCache));
                }

                // A base currency ID of 1 is treated as unset and re-derived, exactly like 0.
                if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "basecurrencyid") == 0 || DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "basecurrencyid") == 1 ){
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "basecurrencyid", getBaseCurrencyIdBySettleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid"),accountSysCache));
                }

                //汇率为空或为零时重新计算
                BigDecimal exchangeRate = returnOrder.getBigDecimal("exchangerate");
                // Only a null or zero rate is recomputed; the calculation uses the bill date
                // defaulted above, and if any needed ID is still 0 the rate is set to 0.
                if (exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                    returnOrder.set("exchangerate", calcExChangeRate(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid"), DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "basecurrencyid"),DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "exchangeratetable"), returnOrder.getDate("billdate"),exchangeRateCache));
                }

                //为汇率设置汇率最后刷新时间
                if(returnOrder.getDate("exratedate") == null){
                    returnOrder.set("exratedate",now);
                }

                //采购退货状态，默认值：未退货
                if (StringUtils.isEmpty(returnOrder.getString("purreturnstatus"))) {
                    // Purchase and sale return statuses both default to the "not returned" value.
                    returnOrder.set("purreturnstatus",ReturnStatus.WEITUIHUO.toString());
                }

                //销售退货状态，默认为未退货
                if (StringUtils.isEmpty(returnOrder.getString("salereturnstatus"))) {
                    returnOrder.set("salereturnstatus",ReturnStatus.WEITUIHUO.toString());
                }

                //创建人、创建时间、修改人、修改时间
                if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "creator") == 0){
                    // Creator and modifier default to the same current user, or to 1 when none is
                    // logged in.
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "creator", userId);
                }
                if(returnOrder.getDate("createtime") == null){
                    returnOrder.set("createtime",now);
                }
                if(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "modifier") == 0){
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "modifier", userId);
                }
                if(returnOrder.getDate("modifytime") == null){
                    returnOrder.set("modifytime",now);
                }

                //单据体基础资料字段数据
                if(!CollectionUtils.isEmpty(returnOrder.getDynamicObjectCollection("itementry"))){

                    //退货单计算工具
                    B2BReturnAlgorithmForBotp algo = new B2BReturnAlgorithmForBotp(returnOrder);
                    DynamicObjectCollection itemEntryCol = returnOrder.getDynamicObjectCollection("itementry");
                    // 是否存在非零含税单价
                    boolean isExistNoZeroPrice = itemEntryCol.stream().filter(r->r.getBigDecimal("taxprice") != null && BigDecimal.ZERO.compareTo(r.getBigDecimal("taxprice")) != 0).findAny().isPresent();
                    int size = itemEntryCol.getRowCount();
                    for (int i = 0;i < size;i ++){
                        // 字段为空时自动带出
                        DynamicObject itemEntry = itemEntryCol.get(i);
                        // Row numbers are rewritten to 1-based positions on every call, which
                        // calRecDiscount later turns back into indexes with seq - 1.
                        itemEntry.set("seq", i + 1);

                        // Material, tax, unit, quantity and price defaults apply only to rows with
                        // an item; stock org and warehouse handling below runs for every row.
                        if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid") > 0) {
                            //商品代码、物料
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid") == 0) {
                                DynamicObject item = itemEntry.getDynamicObject("itemid");
                                if(item != null){
                                    DynamicObjectUtils.copyDynamicObjectLPkValue(item, "material", itemEntry, "materialid");
                                }
                            }

                            //税率
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "taxrateid") == 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid") > 0) {
                                DynamicObject taxRate = getTaxRateByMaterial(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid"),taxRateCache);
                                if(taxRate != null){
                                    DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "taxrateid", (Long) taxRate.getPkValue());
                                    // Stores both the tax-rate reference and its numeric rate
                                    // value on the row.
                                    itemEntry.set("taxrate",taxRate.get("taxrate"));
                                }
                            }

                            //默认基本单位、辅助单位
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit") == 0) {
                                DynamicObject item = itemEntry.getDynamicObject("itemid");
                                if(item != null){
                                    DynamicObjectUtils.copyDynamicObjectLPkValue(item, "baseunit", itemEntry, "baseunit");
                                }
                            }
                            if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "assistunitid") == 0) {
                                DynamicObject item = itemEntry.getDynamicObject("itemid");
                                if(item != null) {
                                    DynamicObjectUtils.copyDynamicObjectLPkValue(item, "assistunit", itemEntry, "assistunitid");
                                }
                            }

                            /** 计算数量 **/
                            if(itemEntry.getBigDecimal("baseqty") != null && itemEntry.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) != 0){
                                algo.calQtysByBaseQty(i);//以基本数量为基准，更新其订单单位数量
                            }else if(itemEntry.getBigDecimal("qty") != null  && itemEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) != 0){
                                algo.calQtysByQty(i);//以订单数量为基准，重置 计算基本数量
                            }

                            // 是否拉取价格、实时从价格拉取
                            if(isFetchPrice && !isExistNoZeroPrice){
                                // Runs after units and quantities are settled, since the quantity
                                // and unit feed the price key and request.
                                fetchTaxPrice(returnOrder, itemEntry, priceCache, unitRateCache);
                            }

                        }

                        String supplyRelation = returnOrder.getString("supplyrelation");
                        // Compares against the toString() form of SUPPLY_ORG; rows of any other
                        // supply relation get no stock org default from this block.
                        if(ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)){

                            // 启用库存匹配规则时，根据调拨规则获取交货库存组织、仓库
                            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg");
                            if(getIsInventoryMatchBySaleOrg(saleOrgId,isInventoryMatchCache)){
                                long returnChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "returnchannel");
                                // The area text is passed through Long.parseLong to act as the
                                // administrative division ID for rule matching.
                                String admindivisionId = returnOrder.getString("area");
                                long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid");
                                //销售组织、退货渠道、收货区域、商品均有值时
                                if(saleOrgId > 0 && returnChannelId >  0 && StringUtils.isNotEmpty(admindivisionId) && itemId > 0 ){
                                    //根据调拨库存匹配规则带出交货库存组织、交货仓库，规则不存在，则清空！
                                    long[] stockOrgAndStockIdArray = getStockOrgAndStockByMatchDistributionRule(returnChannelId,saleOrgId,Long.parseLong(admindivisionId),itemId,stockOrgAndStockCache);
                                    // When a rule matches, both stock org and warehouse are
                                    // overwritten even if already filled; when none matches, both
                                    // are cleared by ID and by object.
                                    if(stockOrgAndStockIdArray != null){
                                        DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockorgid", stockOrgAndStockIdArray[0]);
                                        DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockid", stockOrgAndStockIdArray[1]);
                                    }else{
                                        DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockorgid", 0);
                                        itemEntry.set("stockorgid",null);
                                        DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockid", 0);
                                        itemEntry.set("stockid",null);
                                    }
                                }
                            }else{
                                //交货组织，取销售组织默认的库存组织。
                                if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stockorgid") == 0) {
                                    DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockorgid", getStockOrgIdBySaleOrg(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "saleorg"),stockOrgCache));
                                }
                            }
                        }

                        // 退货仓库,出货渠道，取其默认系统维护的仓库为退货仓库
                        if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "outwarehouse") == 0) {
                            // Uses the order's out channel, which defaults to the return channel
                            // earlier in this loop.
                            DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "outwarehouse", getOutWarehouseByOutChannel(DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "outchannel"), outWarehouseCache));
                        }
                    }

                    // 按价格、税率计算金额
                    algo.calByPriceAndTax();
                }

                //自动带出流水数据
                if(CollectionUtils.isEmpty(returnOrder.getDynamicObjectCollection("recentryentity"))){
                    // The receipt offsets are queried only when the first order without receipt
                    // rows is reached, and then reused for the rest of the batch.
                    if(receiptoffsetArray == null){
                        receiptoffsetArray = queryReceiptOffSetForReuturnOrder();
                    }
                    if(receiptoffsetArray != null && receiptoffsetArray.length > 0){
                        DynamicObjectCollection recEntries = returnOrder.getDynamicObjectCollection("recentryentity");
                        for(DynamicObject receiptoffset : receiptoffsetArray){
                            // Each such order gets one new receipt row per offset, carrying the
                            // offset ID and its money account as the account type.
                            DynamicObject recEntry = recEntries.addNew();
                            DynamicObjectUtils.setDynamicObjectLPkValue(recEntry,"receiptoffsetid",(Long) receiptoffset.getPkValue());
                            //账户类型取流水的资金账户
                            DynamicObjectUtils.copyDynamicObjectLPkValue(receiptoffset,"moneyaccountid",recEntry,"accounttypeid");
                        }
                    }
                }

            }

            // Resolves references again so that IDs set during the loop become loaded objects
            // before the array is returned.
            BusinessDataServiceHelper.loadRefence(returnOrderArray, returnOrderArray[0].getDataEntityType());
        }

        // Returns the same array instance that was passed in, with its elements changed in place.
        return returnOrderArray;

    }

    /**
     * 获取含税价格
     * */
    private static final void fetchTaxPrice(DynamicObject returnOrder,DynamicObject itemEntry,
        Map<String, PriceFetchResult> priceCache,Map<String, BigDecimal> unitRateCache){

        //单位换算率
        BigDecimal conversionrate = null;
        //取价参数
        PriceFetchParam params = builderPriceFetchParam(returnOrder,itemEntry);
        PriceFetchResult result = null;
        long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "unit");
        long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid");
        DynamicObject item = itemEntry.getDynamicObject("itemid");
        // The item's order unit is the fallback unit; 0 when the row has no item object.
        long itemUnitId = item == null ? 0 : DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderunit");
        if(priceCache != null && unitRateCache != null){
            //组装key
            String key = String.join("#", String.valueOf(params.getOwnerId()), String.valueOf(params.getSaleorgId()), String.valueOf(params.getCustomerId()),
                String.valueOf(params.getPolicyPriceId()), String.valueOf(params.getCurrencyId()), String.valueOf(params.getItemId()),
                String.valueOf(params.getUnitId()), String.valueOf(params.getItemSaleAttr()), String.valueOf(params.getItemAssistattrId()),
                String.valueOf(params.getMaterialAssistattrId()), String.valueOf(params.getStoreTypeId()), String.valueOf(params.getBusinessType()),
                String.valueOf(params.getPriceTypeId()), params.getChannelSupplyRelation() == null ? "" : params.getChannelSupplyRelation().getValue(),
                params.getOrderDate() == null ? "" : DateUtil.getDateFormat(params.getOrderDate()), params.getQty() == null ? "" : params.getQty().toPlainString());
            // A hit needs the key in both maps, which are always filled together below, so the
            // price result and its unit rate stay paired.
            if(priceCache.containsKey(key) && unitRateCache.containsKey(key)){
               result = priceCache.get(key);
               conversionrate = unitRateCache.get(key);
            }else{
                Object[] itemPriceResultArray = getItemPrice(params,unitId,itemUnitId,materialId);
                conversionrate = (BigDecimal) itemPriceResultArray[0];
                result= (PriceFetchResult) itemPriceResultArray[1];
                // A null price result is stored as well, so repeated identical requests that found
                // no price do not query again.
                priceCache.put(key,result);
                unitRateCache.put(key,conversionrate);
            }
        }else{
            Object[] itemPriceResultArray = getItemPrice(params,unitId,itemUnitId,materialId);
            conversionrate = (BigDecimal) itemPriceResultArray[0];
            result= (PriceFetchResult) itemPriceResultArray[1];
        }

        // With no price result the row keeps its current tax price and discount.
        if(result != null && conversionrate != null){

            //含税价
            BigDecimal price = getPriceOfPriceFetchResult(result);
            //获取单位比例、计算其含税单价
            price = price.multiply(conversionrate);
            itemEntry.set("taxprice",price);

            // A rate discount is copied unscaled, while a per-unit discount is multiplied by the
            // same unit rate as the price; any other discount type clears the discount to zero.
            if(DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {

                itemEntry.set("discounttype",DiscountTypeEnum.DISRATE.getValue());
                itemEntry.set("discount",result.getDiscount());

            }else if(DiscountTypeEnum.UNITDIS.getValue().equals(result.getDiscountType())) {

                itemEntry.set("discounttype",DiscountTypeEnum.UNITDIS.getValue());
                if(result.getDiscount() != null){
                    itemEntry.set("discount",result.getDiscount().multiply(conversionrate));
                }else{
                    itemEntry.set("discount",BigDecimal.ZERO);
                }

            }else{
                itemEntry.set("discounttype",DiscountTypeEnum.NULL.getValue());
                itemEntry.set("discount",BigDecimal.ZERO);
            }

            //业务模式(作业类型)
            if(result.getBusinessType() > 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "operationmodeid") == 0L){
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "operationmodeid", result.getBusinessType());
            }

            //销售属性
            if(result.getItemSaleAttr() > 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "saleattrid") == 0L){
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "saleattrid", result.getItemSaleAttr());
            }

            //库存类型
            if(result.getStoreTypeId() > 0 && DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stocktype") == 0L){
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stocktype", result.getStoreTypeId());
            }


        }
    }

    /**
     * 价格拉取,该方法为通用方法
     * */
    public static final Object[] getItemPrice(PriceFetchParam params,long unitId,long itemUnitId,long materialId){

        //单位换算率
        BigDecimal conversionrate =  BigDecimal.ONE;
        // The first request uses the row's own unit, and the conversion rate stays 1 unless the
        // fallback below runs.
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        //判断返回的结果是否为空、含税单价是否为0
        if(result == null || BigDecimal.ZERO.compareTo(getPriceOfPriceFetchResult(result)) == 0){
            //单位不同时按商品订货单位再取一次价格
            if(unitId != itemUnitId && itemUnitId != 0){
                //多取一次
                params.setUnitId(itemUnitId);
                result = PriceServiceUtil.getItemPrice(params);
                //获取单位比例
                conversionrate = getUnitRateConversion(materialId,unitId,itemUnitId);
            }
        }
        // Element 0 is the BigDecimal unit rate and element 1 is the PriceFetchResult; callers
        // cast by position.
        return new Object[]{conversionrate,result};
    }

    /**
    * 计算单位比率
    * srcUnit对应的单位1
    * targetUnit对应的单位2
    * */
    public static final  BigDecimal getUnitRateConversion(long materialId,long srcUnitId,long targetUnitId){
        BigDecimal conversionrate = BigDecimal.ONE;
        // Identical units, or any non-positive ID, give 1 without a lookup.
        if(materialId > 0 && srcUnitId > 0 && targetUnitId > 0 && srcUnitId != targetUnitId){
            //获取源单位与目标单位的比率
            conversionrate = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, targetUnitId);
        }

        // A zero rate from the converter is replaced by 1, so the result is never zero.
        return BigDecimal.ZERO.compareTo(conversionrate) == 0 ? BigDecimal.ONE : conversionrate;
    }

    /**
     * 从取价结果中获取价格：政策价为零时取商品价格
     * */
    public static final BigDecimal getPriceOfPriceFetchResult(PriceFetchResult result){
        BigDecimal price = BigDecimal.ZERO;
        if(result != null){
           // A zero policy price falls back to the item price; a non-zero policy price is used as
           // is, and a null result gives zero.
           if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
               price = result.getItemPrice();
           }else{
               price = result.getPolicyPrice();
           }
        }
        return price;
    }

    /**
     * 组装价格拉取组件所需要的参数
     * */
    public static final PriceFetchParam builderPriceFetchParam(DynamicObject returnOrder,DynamicObject itemEntry){

        PriceFetchParam params = new PriceFetchParam();
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,"saleorg");
        long priceChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,"pricechannelid");
        long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,"salechannel");
        long currencyId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,"settlecurrencyid");
        long priceTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,"pricetypeid");
        String supplyRelation = returnOrder.getString("supplyrelation");
        Date date = returnOrder.getDate("billdate");
        long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,"itemid");
        long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,"unit");
        //辅助属性
        long auxptyId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,"auxptyid");
        long storeTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,"stocktype");
        long businessType = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,"operationmodeid");
        long itemSaleAttr = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,"saleattrid");
        BigDecimal qty = BigDecimalUtil.getNullToZero(itemEntry,"qty");

        // An unparsable supply relation leaves the parameter's relation unset, which fetchTaxPrice
        // then keys as an empty string.
        if(StringUtils.isNotNull(supplyRelation)){
            ChannelSupplyRelation channelSupplyRelation = ChannelSupplyRelation.parse(supplyRelation);
            if(channelSupplyRelation != null){
                params.setChannelSupplyRelation(channelSupplyRelation);
            }
        }
        // The sale channel is sent as the owner and the price channel as the customer; the policy
        // price and item assist attribute are always 0.
        params.setOwnerId(saleChannelId);
        params.setSaleorgId(saleOrgId);
        params.setCustomerId(priceChannelId);
        params.setPolicyPriceId(0);
        params.setCurrencyId(currencyId);
        params.setOrderDate(date);
        params.setQty(qty);
        //物料、商品
        params.setItemId(itemId);
        //单位
        params.setUnitId(unitId);
        //销售属性
        params.setItemSaleAttr(itemSaleAttr);
        //商品辅助属性
        params.setItemAssistattrId(0);
        //物料辅助属性
        params.setMaterialAssistattrId(auxptyId);
        //库存类型
        params.setStoreTypeId(storeTypeId);
        //业务模式
        params.setBusinessType(businessType);
        //价格类型：销售价格、零售价格
        params.setPriceTypeId(priceTypeId);

        return params;
    }

    /**
     * 自动加载退货单数据
     *
     * @param returnOrder 退货单数据
     */
    public static final DynamicObject autoLoadReturnOrderData(DynamicObject returnOrder){

        // Wraps the single order in a one-element array, runs the batch path without price
        // fetching, and returns the same object.
        return autoLoadReturnOrderData(new DynamicObject[] {returnOrder})[0];
    }

    /**
     * 根据库存方案初始化分录的货主、保管者类型及库存状态、库存类型
     */
    public static final void initEntryByScheme(DynamicObject entry, DynamicObject invScheme){
        // A null scheme leaves the row unchanged.
        if (invScheme == null){
            return;
        }
        // 是否启用入库、出库库存更新
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject invType = null;
        // Inbound owner, keeper, status and type come from the scheme only when inbound stock
        // update is enabled; otherwise they stay null.
        if (isInUpdate){
            ownerType = invScheme.getString("ownertype");
            keeperType = invScheme.getString("keepertype");
            invStatus = getDefaultInvStatus(invScheme);
            invType = getDefaultInvType(invScheme);
        }
        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvStatus = null;
        DynamicObject outInvType = null;
        // Outbound values follow the same rule, gated by the outbound update flag.
        if (isOutUpdate){
            outOwnerType = invScheme.getString("outownertype");
            outKeeperType = invScheme.getString("outkeepertype");
            outInvStatus = getDefaultOutInvStatus(invScheme);
            outInvType = getDefaultOutInvType(invScheme);
        }
        // Each of the eight fields is set only when it is currently empty; a field the row already
        // has is never overwritten, even when the scheme disables that direction.
        if (CommonUtils.isNull(entry.get("ownertype"))){
            entry.set("ownertype", ownerType);
        }
        if (CommonUtils.isNull(entry.get("keepertype"))){
            entry.set("keepertype", keeperType);
        }
        if (CommonUtils.isNull(entry.get("outownertype"))){
            entry.set("outownertype", outOwnerType);
        }
        if (CommonUtils.isNull(entry.get("outkeepertype"))){
            entry.set("outkeepertype", outKeeperType);
        }
        if (CommonUtils.isNull(entry.get("invstatus"))){
            entry.set("invstatus", invStatus);
        }
        if (CommonUtils.isNull(entry.get("invtype"))){
            entry.set("invtype", invType);
        }
        if (CommonUtils.isNull(entry.get("outinvstatus"))){
            entry.set("outinvstatus", outInvStatus);
        }
        if (CommonUtils.isNull(entry.get("outinvtype"))){
            entry.set("outinvtype", outInvType);
        }
    }

    /**
     * 获取配置的库存状态默认值
     *
     * @param invScheme 库存方案
     * @return 返回默认库存状态
     */
    private static final DynamicObject getDefaultInvStatus(DynamicObject invScheme){
        // Inbound status reads the invstatusentry rows and their default flag.
        return getDefaultInvStatus(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }

    /**
     * 获取配置的出库库存状态默认值
     *
     * @param invScheme 库存方案
     * @return 返回默认库存状态
     */
    private static final DynamicObject getDefaultOutInvStatus(DynamicObject invScheme){
        // Shares the status lookup with the inbound case, switched to the outbound entry and
        // column names.
        return getDefaultInvStatus(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }

    /**
     * 获取配置的库存状态默认值
     *
     * @param invScheme 库存方案
     * @return 返回默认库存状态
     */
    private static final DynamicObject getDefaultInvStatus(DynamicObject invScheme, String invStatusEntry,
            String invStatusIsDefault, String invStatus){
        DynamicObjectCollection invStatusEntrys = invScheme.getDynamicObjectCollection(invStatusEntry);
        DynamicObject defaultInvStatus = null;
        // An empty or null entry collection gives null.
        if (invStatusEntrys != null && invStatusEntrys.size() > 0){
            for (DynamicObject invStatusRow : invStatusEntrys){
                if (invStatusRow.getBoolean(invStatusIsDefault)){
                    defaultInvStatus = invStatusRow.getDynamicObject(invStatus);
                    break;
                }
            }
            // With no row flagged default, the first row's status is used, so any non-empty
            // collection yields a value unless that row's status is itself empty.
            if (defaultInvStatus == null){
                defaultInvStatus = invStatusEntrys.get(0).getDynamicObject(invStatus);
            }

            return defaultInvStatus;
        }
        return defaultInvStatus;
    }

    /**
     * 获取配置的库存类型默认值
     *
     * @param invScheme 库存方案
     * @return 返回默认库存类型
     */
    private static final DynamicObject getDefaultInvType(DynamicObject invScheme){
        // Inbound type reads invtypeentry with its default flag.
        return getDefaultInvType(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    /**
     * 获取配置的库存类型默认值
     *
     * @param invScheme 库存方案
     * @return 返回默认库存类型
     */
    private static final DynamicObject getDefaultInvType(DynamicObject invScheme, String invTypeEntry, String invTypeIsDefault, String invType){
        DynamicObjectCollection invtypeEntrys = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaultInvType = null;
        // Same rule as the status lookup: the first flagged row, else the first row, else null for
        // an empty collection.
        if (invtypeEntrys != null && invtypeEntrys.size() > 0){
            for (DynamicObject invtypeEntry : invtypeEntrys){
                if (invtypeEntry.getBoolean(invTypeIsDefault)){
                    defaultInvType = invtypeEntry.getDynamicObject(invType);
                    break;
                }
            }
            if (defaultInvType == null){
                defaultInvType = invtypeEntrys.get(0).getDynamicObject(invType);
            }

            return defaultInvType;
        }
        return defaultInvType;
    }

    /**
     * 获取配置的出库库存类型默认值
     *
     * @param invScheme 库存方案
     * @return 返回默认库存类型
     */
    private static final DynamicObject getDefaultOutInvType(DynamicObject invScheme){
        // Outbound type reuses the type lookup with the outbound entry names.
        return getDefaultInvType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }
    /**
     * 重新计算整单流水金额分摊到分录的优惠分摊金额
     */
    public static final void calRecDiscount(DynamicObject[] returnOrderArray){

        // A null or empty array is ignored as a whole.
        if (!CommonUtils.isNull(returnOrderArray)){
            for (DynamicObject returnOrder : returnOrderArray){
                //默认币别精度为2
                int amountPrecision = 2;

                //单行价税合计相加
                BigDecimal sumreceivableamount =returnOrder.getDynamicObjectCollection("itementry")
                        .stream().map(r-> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sumreceivableamount.compareTo(BigDecimal.ZERO) > 0){

                    DynamicObject currency = returnOrder.getDynamicObject("settlecurrencyid");
                    if (currency != null){
                        amountPrecision = currency.getInt("amtprecision");
                    }

                    //整单需分摊流水金额sumUsedAmount
                    BigDecimal sumUsedAmount =returnOrder.getDynamicObjectCollection("recentryentity").stream().filter(r->"1".equals(DynamicObjectUtils.getString(r.getDynamicObject("receiptoffsetid"),"type")))
                            .map(r-> r.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    //单据体集合
                    DynamicObjectCollection entryColl = returnOrder.getDynamicObjectCollection("itementry");
                    //整单计算工具类
                    B2BReturnAlgorithmForBotp orderAlgo = new B2BReturnAlgorithmForBotp(returnOrder);

                    //单据体循环逻辑，并赋值给单据体recdiscount
                    setEntryRecDiscount(entryColl, orderAlgo, sumUsedAmount, sumreceivableamount, amountPrecision);

                }

            }

        }
    }

    /**
     * 单据体循环逻辑，并赋值给单据体recdiscount
     * */
    private static void setEntryRecDiscount(DynamicObjectCollection entryColl, B2BReturnAlgorithmForBotp orderAlgo,
            BigDecimal sumUsedAmount,BigDecimal sumreceivableamount,int amountPrecision){

        //分摊优惠总金额
        BigDecimal sumRecdiscount = BigDecimal.ZERO;

        // Every row except the last gets taxamount × used ÷ total, rounded half-up to the currency
        // precision; the last row takes the remainder so the shares add up
        // exactly to the used amount.
        int size = entryColl.size();
        for(int i = 0;i < size;i++){
            BigDecimal recdiscount;
            //精度问题导致最后一行要单独处理
            if(i == size - 1) {
                // For example, three rows of 1.00 each with 1.00 used and precision 2 give 0.33,
                // 0.33, then 1.00 − 0.66 = 0.34 on the last row.
                recdiscount = sumUsedAmount.subtract(sumRecdiscount);
            }else{
                // The zero check cannot trigger from calRecDiscount, which only calls here with a
                // positive total.
                recdiscount = sumreceivableamount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : entryColl.get(i).getBigDecimal("taxamount").multiply(sumUsedAmount).divide(sumreceivableamount,amountPrecision,RoundingMode.HALF_UP);
            }
            // Each row is recalculated right after its share is set, with seq - 1 as its index, so
            // seq must hold 1-based positions as autoLoadReturnOrderData assigns them.
            entryColl.get(i).set("recdiscount",recdiscount);
            //按优惠分摊金额重算分录
            orderAlgo.calByEntryChange("recdiscount",entryColl.get(i).getInt("seq") - 1);
            //sumRecdiscount累加
            sumRecdiscount = sumRecdiscount.add(recdiscount);
        }

    }

}
