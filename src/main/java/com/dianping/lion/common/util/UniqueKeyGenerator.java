/*
 * Builds a key by joining, with '-', a formatted current time, an encoding of the arguments'
 * combined hash, and an encoding of the local IP plus a counter that rises on every call. The
 * counter is shared by the whole process, so calls made within the same second with the same
 * arguments still get different keys.
 */
package com.dianping.lion.common.util;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class UniqueKeyGenerator {
    private static final String DATE_PATTERN = "yyyyMMddHHmmsss";
    private static final AtomicInteger countGenerator = new AtomicInteger(0);

    public static String generate(Object... params) {
        String timestamp = DateUtils.getDateFormat(new Date(), UniqueKeyGenerator.DATE_PATTERN);
        byte[] paramsByte = CodecUtils.getIntBytes(Objects.hash(params));
        byte[] machineByte = CodecUtils.getIntBytes(NetUtils.getIntLocalIp(), countGenerator.incrementAndGet());
        return StringUtils.join("-", timestamp, Bytes.forBits().hex(paramsByte), Bytes.forBits().hex(machineByte));
    }
}
