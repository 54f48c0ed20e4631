package com.sankuai.meituan.shangou.open.sdk.dto;

import java.io.Serializable;

/**
 * Held by a request and sent as its JSON form; no code here reads a member of it.
 */
public class PoiInfoDto implements Serializable {

    /**
     * Set explicitly, so the serialized form does not rest on a computed class fingerprint.
     */
    private static final long serialVersionUID = 1L;
}
