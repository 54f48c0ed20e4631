/*
 * Sends real signed requests, built by several SgOpenRequest subclasses, to the fixture platform.
 * The platform echoes back the method, path and parameters it received as JSON, so each test can
 * check what was actually sent. Two more checks go straight to the signing helpers: URLFactory
 * builds the string to sign and SignUtil hashes it. Each request carries a SystemParam. The
 * platform verifies the signature and answers "ng" with an error object when it does not match.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture;
import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.dto.ShippingAreaWithFeeInfoDto;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.factory.URLFactory;
import com.sankuai.meituan.shangou.open.sdk.response.SgOpenResponse;
import com.sankuai.meituan.shangou.open.sdk.util.PropertiesUtil;
import com.sankuai.meituan.shangou.open.sdk.util.SignUtil;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture.APP_ID;
import static com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class SgOpenRequestTest {

    /**
     * The app id and secret the fixture platform accepts, shared by every request that is meant to
     * be accepted.
     */
    private static final SystemParam APP = new SystemParam(APP_ID, SECRET);

    @BeforeClass
    public static void startPlatform() throws Exception {
        OpenPlatformFixture.platform();
    }

    private static JSONObject send(SgOpenRequest request) throws Exception {
        SgOpenResponse response = request.doRequest();
        // Every response carries its signature, and 32 characters is the length of an MD5 hex
        // digest, the same digest checked directly in sigIsMd5OfUrlSortedParamsAndSecret.
        assertEquals(32, response.getRequestSig().length());
        return JSON.parseObject(response.getRequestResult());
    }

    @Test
    public void signedGetReachesThePlatform() throws Exception {
        OrderConfirmRequest request = new OrderConfirmRequest(APP);
        // A space, CJK text, '&' and '=' in one value: the platform must receive the whole text as
        // order_id, not "x" as a separate parameter.
        request.setOrder_id("1001 订单&x=1");
        JSONObject result = send(request);
        assertEquals("ok", result.getString("data"));
        assertEquals("GET", result.getString("method"));
        assertEquals("/api/v1/order/confirm", result.getString("path"));
        assertEquals("1001 订单&x=1", result.getJSONObject("params").getString("order_id"));
        // app_id is sent as a system parameter next to the request's own fields.
        assertEquals(APP_ID, result.getJSONObject("params").getString("app_id"));
    }

    @Test
    public void signedPostSendsOnlyTheSetFields() throws Exception {
        RetailSkuSaveRequest request = new RetailSkuSaveRequest(APP);
        request.setApp_poi_code("poi-9");
        request.setApp_food_code("food-1");
        request.setStandard_sku("[{\"sku_id\":\"s1\",\"price\":\"9.5\"}]");
        JSONObject result = send(request);
        assertEquals("POST", result.getString("method"));
        JSONObject params = result.getJSONObject("params");
        assertEquals("[{\"sku_id\":\"s1\",\"price\":\"9.5\"}]", params.getString("standard_sku"));
        assertEquals("poi-9", params.getString("app_poi_code"));
        // A field that was never set is left out entirely, not sent as null or empty.
        assertFalse(params.containsKey("unstandard_skus"));
    }

    @Test
    public void numbersAsTextAndObjectsAsJson() throws Exception {
        ShippingSaveRequest request = new ShippingSaveRequest(APP);
        request.setDistance_markup_execute_type(2);
        request.setWmAppPoiSpAreaWithShippingFee(new ShippingAreaWithFeeInfoDto());
        JSONObject result = send(request);
        assertEquals("POST", result.getString("method")); // a write, with its nested payload in the body
        JSONObject params = result.getJSONObject("params");
        // The int field arrives as the text "2", and the DTO arrives as its JSON; an empty DTO
        // serializes to "{}".
        assertEquals("2", params.getString("distance_markup_execute_type"));
        assertEquals("{}", params.getString("wmAppPoiSpAreaWithShippingFee"));
        assertEquals(4, params.size()); // app_id, timestamp and the two set fields
    }

    @Test
    public void wrongSecretOrNoSystemParamIsRefused() throws Exception {
        OrderConfirmRequest request = new OrderConfirmRequest(new SystemParam(APP_ID, "wrong"));
        request.setOrder_id("1");
        JSONObject result = send(request);
        // A mismatched secret does not throw: the request goes out, and the platform replies with
        // "ng" and an error code.
        assertEquals("ng", result.getString("data"));
        assertEquals(703, result.getJSONObject("error").getIntValue("code"));
        try {
            // A null SystemParam is refused by doRequest before anything is sent.
            new OrderConfirmRequest(null).doRequest();
            fail();
        } catch (SgOpenException e) {
            assertEquals("systemParam不能为null", e.getMessage());
        }
    }

    @Test
    public void sigIsMd5OfUrlSortedParamsAndSecret() {
        // Worked example of the string to sign. The keys of both maps are sorted together as
        // app_id, b, timestamp, z and joined with '&' as raw values, so "x y" keeps its space. The
        // null "unset" entry and the app_secret key are left out, and the secret "S" is appended
        // with no separator after the url base, path and '?'.
        Map<String, String> system = new HashMap<String, String>();
        system.put("app_id", "a1");
        system.put("timestamp", "1700000000");
        system.put("app_secret", "S");
        Map<String, String> application = new HashMap<String, String>();
        application.put("z", "last");
        application.put("b", "x y");
        application.put("unset", null);
        String base = URLFactory.genUrlForGenSig("/api/v1/p", system, application);
        assertEquals(PropertiesUtil.getUrlBase() + "/api/v1/p?app_id=a1&b=x y&timestamp=1700000000&z=lastS", base);
        // genSig is the plain MD5 hex of that string.
        assertEquals(DigestUtils.md5Hex(base), SignUtil.genSig(base));
    }

    @Test
    public void videoUploadsFromFileOrBytes() throws Exception {
        // 3000 zero bytes on disk; the platform echoes the number of bytes it received.
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), new byte[3000]);
        RetailVideoUploadRequest fromFile = new RetailVideoUploadRequest(APP);
        fromFile.setApp_poi_codes("poi-1,poi-2");
        fromFile.setVideo_name("演示");
        fromFile.setVideo_file(file);
        fromFile.setFile_name("video.mp4");
        JSONObject result = send(fromFile);
        assertEquals(3000, result.getIntValue("size"));
        assertEquals("演示", result.getJSONObject("params").getString("video_name"));

        RetailVideoUploadRequest fromBytes = new RetailVideoUploadRequest(APP);
        // All seven bytes arrive, none lost or added, as the echoed size shows.
        fromBytes.setVideo_data(new byte[] {1, 2, 3, 13, 10, 45, 45});
        assertEquals(7, send(fromBytes).getIntValue("size"));
    }

    @Test
    public void videoUploadNeedsExactlyOneSource() throws Exception {
        RetailVideoUploadRequest request = new RetailVideoUploadRequest(APP);
        // The same request is sent twice: first with neither video_file nor video_data set, then,
        // after both are set, with two sources. Both attempts must fail with the same message.
        for (int i = 0; i < 2; i++) {
            try {
                request.doRequest();
                fail();
            } catch (SgOpenException e) {
                assertEquals("video_file和video_data必须填写且只能填写一个", e.getMessage());
            }
            request.setVideo_data(new byte[] {1});
            request.setVideo_file(new File("video.mp4"));
        }
    }
}
