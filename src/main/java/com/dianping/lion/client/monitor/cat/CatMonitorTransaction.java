/*
 * Adapts a CAT Transaction to MonitorTransaction by forwarding each call unchanged to the wrapped
 * transaction.
 */
package com.dianping.lion.client.monitor.cat;

import com.dianping.cat.message.Transaction;
import com.dianping.lion.client.monitor.MonitorTransaction;

public class CatMonitorTransaction implements MonitorTransaction {

    private Transaction t;

    public CatMonitorTransaction(Transaction t) {
        // Null is rejected here so that the forwarding methods below can call the transaction
        // without checks.
        if (t == null) {
            throw new NullPointerException("cat transaction is null");
        }
        this.t = t;
    }

    @Override
    public void addData(String keyValuePairs) {
        t.addData(keyValuePairs);
    }

    @Override
    public void addData(String key, Object value) {
        t.addData(key, value);
    }

    @Override
    public void setStatus(String status) {
        t.setStatus(status);
    }

    @Override
    public void setStatus(Throwable e) {
        t.setStatus(e);
    }

    @Override
    public void complete() {
        t.complete();
    }

}
