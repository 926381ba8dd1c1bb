/*
 * Pairs each pay way with the integer code getWay returns.
 */
package com.melrafen.Enum;

/**
 * 支付方式（UFPay的payWay）
 */
public enum PayWay {
    Weixin(2);

    private final int way;

    PayWay(int way) {
        this.way = way;
    }

    public int getWay() {
        return way;
    }
}
