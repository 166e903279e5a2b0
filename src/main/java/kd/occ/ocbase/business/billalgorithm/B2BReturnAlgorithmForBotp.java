/*
 * Recomputes a return bill's row quantities and money fields in place, on the DynamicObject passed
 * to the constructor. The quantity methods work on one itementry row at a time and convert between
 * order, base and assist units through a rate looked up for the row's material. calByPriceAndTax
 * recomputes every row, and calByEntryChange recomputes only the changed row. Both then rewrite
 * the bill total, so the total stays in step with the rows. Money is rounded to the settlement
 * currency's amount precision.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 退货单计算工具：按商品行（itementry）计算数量与金额，并汇总整单价税合计（sumreceivableamount）。
 * 行金额：折扣额 discountamount（折扣率为百分比，单位折扣额按数量），价税合计 taxamount = 数量 × 含税单价 − 折扣额，
 * 金额 amount = 价税合计 ÷ (1 + 税率%)，税额 tax = 价税合计 − 金额，应收金额 receivableamount = 价税合计 − 流水分摊 recdiscount。
 * 金额按结算币别的金额精度四舍五入，无结算币别时精度为2。
 */
public class B2BReturnAlgorithmForBotp {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
	/**
	 * Decimal places kept when dividing into another unit, before trailing zeros are stripped.
	 */
	private static final int QTY_SCALE = 10;

	private final DynamicObject bill;

	public B2BReturnAlgorithmForBotp(DynamicObject bill) {
		this.bill = bill;
	}

	/** 以基本数量为基准，计算订单单位数量、辅助数量 */
	public void calQtysByBaseQty(int row) {
		DynamicObject entry = getEntry(row);
		BigDecimal baseQty = BigDecimalUtil.getNullToZero(entry, "baseqty");
		// Order quantity is base quantity divided by the unit-to-base rate, the inverse of the
		// multiplication in calQtysByQty.
		entry.set("qty", fromBaseQty(baseQty, getRate(entry, "unit", "baseunit")));
		calAssistQty(entry, baseQty);
	}

	/** 以订单数量为基准，计算基本数量、辅助数量 */
	public void calQtysByQty(int row) {
		DynamicObject entry = getEntry(row);
		BigDecimal baseQty = BigDecimalUtil.getNullToZero(entry, "qty").multiply(getRate(entry, "unit", "baseunit"));
		entry.set("baseqty", baseQty);
		calAssistQty(entry, baseQty);
	}

	/** 按数量、含税单价、税率、折扣计算所有商品行金额及整单合计 */
	public void calByPriceAndTax() {
		int precision = getAmountPrecision();
		for (DynamicObject entry : bill.getDynamicObjectCollection("itementry")) {
			calAmounts(entry, precision);
		}
		calSum();
	}

	/** 字段变化后重算该行受影响的金额及整单合计 */
	public void calByEntryChange(String field, int row) {
		DynamicObject entry = getEntry(row);
		if ("recdiscount".equals(field)) {
			calReceivableAmount(entry);
		} else {
			calAmounts(entry, getAmountPrecision());
		}
		calSum();
	}

	private DynamicObject getEntry(int row) {
		return bill.getDynamicObjectCollection("itementry").get(row);
	}

	private void calAssistQty(DynamicObject entry, BigDecimal baseQty) {
		// Assist quantity is written only when the row has an assist unit; otherwise the old value
		// stays.
		if (DynamicObjectUtils.getDynamicObjectLPkValue(entry, "assistunitid") > 0) {
			entry.set("assistqty", fromBaseQty(baseQty, getRate(entry, "assistunitid", "baseunit")));
		}
	}

	/** 基本数量折算为其他单位数量：除以该单位到基本单位的换算率 */
	private static BigDecimal fromBaseQty(BigDecimal baseQty, BigDecimal rate) {
		// Example: base 100 at rate 1 gives 100.0000000000, which strips to 1E+2 with scale -2, so
		// the next line resets it to plain 100; base 10 at rate 4 gives 2.5.
		BigDecimal qty = baseQty.divide(rate, QTY_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
		return qty.scale() < 0 ? qty.setScale(0) : qty;
	}

	private BigDecimal getRate(DynamicObject entry, String srcUnitField, String targetUnitField) {
		return ReturnOrderHelper.getUnitRateConversion(DynamicObjectUtils.getDynamicObjectLPkValue(entry, "materialid"),
				DynamicObjectUtils.getDynamicObjectLPkValue(entry, srcUnitField),
				DynamicObjectUtils.getDynamicObjectLPkValue(entry, targetUnitField));
	}

	private void calAmounts(DynamicObject entry, int precision) {
		BigDecimal qty = BigDecimalUtil.getNullToZero(entry, "qty");
		BigDecimal discount = BigDecimalUtil.getNullToZero(entry, "discount");
		BigDecimal grossAmount = qty.multiply(BigDecimalUtil.getNullToZero(entry, "taxprice"));
		// The discount stays zero when the discount type is neither the rate code nor the unit
		// code, including the NULL code.
		BigDecimal discountAmount = BigDecimal.ZERO;
		String discountType = entry.getString("discounttype");
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// Rate discount: qty 2 at taxprice 50.00 with discount 10 gives gross 100.00 and a
			// discount of 10.00; a unit discount of 3 on qty 2 gives 6.
			discountAmount = grossAmount.multiply(discount).divide(HUNDRED);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			discountAmount = qty.multiply(discount);
		}
		discountAmount = discountAmount.setScale(precision, RoundingMode.HALF_UP);
		// Gross and discount are rounded separately before the subtraction, so taxamount already
		// has the currency precision.
		BigDecimal taxAmount = grossAmount.setScale(precision, RoundingMode.HALF_UP).subtract(discountAmount);
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		// The tax rate is a percentage: taxamount 90.00 at rate 13 gives 9000 / 113 = 79.65, and
		// tax is then 90.00 − 79.65 = 10.35, so amount plus tax always equals taxamount.
		BigDecimal amount = taxAmount.multiply(HUNDRED).divide(HUNDRED.add(taxRate), precision, RoundingMode.HALF_UP);
		entry.set("discountamount", discountAmount);
		entry.set("taxamount", taxAmount);
		entry.set("amount", amount);
		entry.set("tax", taxAmount.subtract(amount));
		// This runs after taxamount is stored because it reads that field back from the row.
		calReceivableAmount(entry);
	}

	private void calReceivableAmount(DynamicObject entry) {
		entry.set("receivableamount", BigDecimalUtil.getNullToZero(entry, "taxamount")
				.subtract(BigDecimalUtil.getNullToZero(entry, "recdiscount")));
	}

	private void calSum() {
		// The total sums taxamount, not receivableamount, so a recdiscount change does not move
		// it.
		bill.set("sumreceivableamount", bill.getDynamicObjectCollection("itementry").stream()
				.map(r -> BigDecimalUtil.getNullToZero(r, "taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
	}

	private int getAmountPrecision() {
		DynamicObject currency = bill.getDynamicObject("settlecurrencyid");
		long currencyId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "settlecurrencyid");
		// Uses the loaded currency object when present, otherwise loads it by key; with neither,
		// precision falls back to 2.
		if (currency == null && currencyId > 0) {
			currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
		}
		return currency == null ? 2 : currency.getInt("amtprecision");
	}
}
