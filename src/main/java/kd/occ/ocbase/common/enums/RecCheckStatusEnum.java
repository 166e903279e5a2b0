/*
 * Check outcomes held as bare constants, with no code string behind them.
 */
package kd.occ.ocbase.common.enums;

/**
 * 返利余额校验结果：已足额、余额不足、不处理
 */
public enum RecCheckStatusEnum {
	PAYMENT, UNPAYMENT, NOPROCESS
}
