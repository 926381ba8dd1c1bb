/*
 * Pairs each goods type with the integer code that getType returns.
 */
package com.melrafen.Enum;

/**
 * 商品类型（UFPay的goodsType）
 */
public enum GoodsType {
    Bean(4);

    private final int type;

    GoodsType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
