package com.dianping.lion.client.region;

import java.util.List;

/**
 * Answers region and IDC membership questions about addresses. In the filter methods, the List
 * overloads work per region, while the String overloads are documented per IDC.
 */
public interface RegionManager {
    /**
     * 获取本地地址所在的区域
     */
    String getLocalRegion();

    /**
     * 获取本地地址所在的机房
     */
    String getLocalIdc();

    /**
     * 判断给定地址是否和本地地址属于同一区域
     */
    boolean isInLocalRegion(String address);

    /**
     * 判断给定地址是否和本地地址属于同一机房
     */
    boolean isInLocalIdc(String address);

    /**
     * 获取给定地址所在的区域
     */
    String getRegion(String address);

    /**
     * 获取给定地址所在的机房
     */
    String getIdc(String address);

    /**
     * 判断给定地址是否属于给定区域
     */
    boolean isInRegion(String address, String region);

    /**
     * 判断给定地址是否属于给定机房
     */
    boolean isInIdc(String address, String idc);

    /**
     * 判断两个地址是否属于同一区域
     */
    boolean isInSameRegion(String address, String otherAddress);

    /**
     * 判断两个地址是否属于同一机房
     */
    boolean isInSameIdc(String address, String otherAddress);

    /**
     * 过滤出本地区域的地址列表
     */
    List<String> filterLocalAddress(List<String> addresses);

    /**
     * 过滤出本地机房的地址
     */
    String filterLocalAddress(String addresses);

    /**
     * 过滤出和给定地址在同一区域的地址列表
     * @param refAddress 给定地址
     */
    List<String> filterAddressByAddress(List<String> addresses, String refAddress);

    /**
     * 过滤出和给定地址在同一机房的地址
     */
    String filterAddressByAddress(String addresses, String refAddress);

    /**
     * 过滤出给定区域的地址列表
     * @param addresses 地址列表
     * @param region 区域
     */
    List<String> filterAddressByRegion(List<String> addresses, String region);

    /**
     * 过滤出给定机房的地址
     * @param addresses 地址
     * @param idc 机房
     */
    String filterAddressByRegion(String addresses, String idc);
}
