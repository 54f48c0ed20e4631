/*
 * Uploads a video by POST to /api/v1/ecommerce/video/upload, overriding doRequest to build the
 * call itself. doRequest first checks systemParam and enforces the rule that exactly one of
 * video_file and video_data is given. It reads the file into video_data when a file is given, puts
 * the non-blank store codes and video name into a map, and passes the map, the bytes and file_name
 * to requestApi.
 */
package com.sankuai.meituan.shangou.open.sdk.request;

import com.sankuai.meituan.shangou.open.sdk.domain.SystemParam;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.response.SgOpenResponse;
import com.sankuai.meituan.shangou.open.sdk.util.FileUtil;
import com.sankuai.meituan.shangou.open.sdk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 上传电商视频请求
 */
public class RetailVideoUploadRequest extends SgOpenRequest {

    /**
     * 门店编码
     */
    private String app_poi_codes;
    /**
     * 视频名称
     */
    private String video_name;

    /**
     * 视频文件的二进制数据
     */
    private byte[] video_data;

    /**
     * 视频文件
     */
    private File video_file;
    /**
     * 文件名称
     */
    private String file_name;

    public RetailVideoUploadRequest(SystemParam systemParam) {
        super("/api/v1/ecommerce/video/upload", "POST", systemParam);
    }

    @Override
    public SgOpenResponse doRequest() throws SgOpenException, IOException {
        SystemParam systemParam = getSystemParam();
        if (systemParam == null) {
            throw new SgOpenException("systemParam不能为null");
        }
        // 这两个只能填写一个，所以，做一些简单地校验
        // 视频文件
        boolean hasVideoFile = Objects.nonNull(video_file);
        // 视频文件二进制
        boolean hasVideoData = Objects.nonNull(video_data) && video_data.length > 0;
        // 如果两个都有值或都没有值，抛出异常
        if (hasVideoData == hasVideoFile) {
            // An empty array counts as absent. A video_file with a zero-length video_data gives
            // true against false and passes, while both null gives false against false and ends
            // here.
            throw new SgOpenException("video_file和video_data必须填写且只能填写一个");
        }
        // 读取视频
        if (hasVideoFile) {
            try {
                // The read bytes overwrite video_data. Once a file-based call has run, calling
                // doRequest again on the same instance finds both sources set and throws at the
                // check above.
                video_data = FileUtil.getBytes(video_file);
                if (video_data == null) {
                    throw new SgOpenException("文件读取错误");
                }
            } catch (Exception e) {
                // This also catches the null-read SgOpenException thrown just above, which then
                // becomes the cause of the new exception.
                throw new SgOpenException(e);
            }
        }

        // Capacity 2 fits the two optional entries. Each is put only when StringUtil.isNotBlank
        // accepts it, so blank values are left out of the map.
        Map<String, String> applicationParamsMap = new HashMap<String, String>(2);
        if (StringUtil.isNotBlank(app_poi_codes)) {
            applicationParamsMap.put("app_poi_codes", app_poi_codes);
        }
        if (StringUtil.isNotBlank(video_name)) {
            applicationParamsMap.put("video_name", video_name);
        }

        // file_name goes through as the caller set it, possibly null; it is not taken from
        // video_file.
        return requestApi(applicationParamsMap, video_data, file_name);
    }

    public String getApp_poi_codes() {
        return app_poi_codes;
    }

    public void setApp_poi_codes(String app_poi_codes) {
        this.app_poi_codes = app_poi_codes;
    }

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public byte[] getVideo_data() {
        return video_data;
    }

    public void setVideo_data(byte[] video_data) {
        this.video_data = video_data;
    }

    public File getVideo_file() {
        return video_file;
    }

    public void setVideo_file(File video_file) {
        this.video_file = video_file;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }
}
