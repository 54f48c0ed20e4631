package com.dianping.lion.client.http.node;

/**
 * One config server ("host:port"). It counts failures in a row; after MAX_CONTINUOUS_FAILURE of
 * them it is unhealthy until a request or a health check succeeds.
 */
public class Node {

    static final int MAX_CONTINUOUS_FAILURE = 3;

    private final String address;
    private volatile int continuousFailure;
    /**
     * Starts at 0, so the first time a node is seen unhealthy its check runs at once.
     */
    private volatile long lastCheckTime;

    public Node(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * true: the node answered, so the failure count is reset; false: one more failure.
     */
    public void setState(boolean ok) {
        if (ok) {
            continuousFailure = 0;
        } else {
            continuousFailure++;
        }
    }

    public boolean isHealthy() {
        return continuousFailure < MAX_CONTINUOUS_FAILURE;
    }

    /**
     * Lets a successful health check clear the count directly.
     */
    public void setContinuousFailure(int continuousFailure) {
        this.continuousFailure = continuousFailure;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    /**
     * Equality and hash use only the address, so a node rebuilt for the same server equals the old
     * one whatever its failure count.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Node && address.equals(((Node) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return "Node[" + address + ", failures=" + continuousFailure + "]";
    }

}
