/*
 * Plain mutable holder pairing a request signature string with a request result string, both null
 * until set; toString shows each between single quotes and prints null for a field never set.
 */
package com.sankuai.meituan.shangou.open.sdk.response;

public class SgOpenResponse {

    private String requestSig;

    private String requestResult;

    public String getRequestSig() {
        return this.requestSig;
    }

    public void setRequestSig(final String requestSig) {
        this.requestSig = requestSig;
    }

    public String getRequestResult() {
        return this.requestResult;
    }

    public void setRequestResult(final String requestResult) {
        this.requestResult = requestResult;
    }

    @Override
    public String toString() {
        return "SgOpenResponse{" + "requestSig='" + this.requestSig + '\'' + ", requestResult='" + this.requestResult
                + '\'' + '}';
    }

}
