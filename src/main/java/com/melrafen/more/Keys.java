/*
 * Groups the merchant partner id, receiving seller account and RSA private and public keys as
 * public string constants.
 */
package com.melrafen.more;

public final class Keys {

    //合作身份者id
    public static final String DEFAULT_PARTNER = "YOUR_ALIPAY_PARTNER_ID";

    //收款支付宝账号
    public static final String DEFAULT_SELLER = "YOUR_ALIPAY_SELLER_ID";

    //商户（RSA）私钥
    public static final String PRIVATE = "YOUR_RSA_PRIVATE_KEY";

    //商户（RSA）公钥
    public static final String PUBLIC = "YOUR_RSA_PUBLIC_KEY";


}
