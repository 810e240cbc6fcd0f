/*
 * Write-only holder for a coin type, a currency and a failure flag; isFailed starts false and
 * changes only through setFailed.
 */
package com.ralnoto.bean;

public class TotalWallet {
	private String coinType;
	private String currency;
	private boolean isFailed = false;

	public void setCoinType(String coinType) {
		this.coinType = coinType;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setFailed(boolean isFailed) {
		this.isFailed = isFailed;
	}
}
