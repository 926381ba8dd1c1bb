package com.melrafen.utils;

/**
 * 全局广告静态类
 */
public class AD {
    //广告id
    public static String ID;

    //广告名称
    public static String Name;

    //广告图
    public static String Picture = "";

    //广告链接
    public static String AD_LINK = "";

}
