/*
 * Compares objects by the @Order annotation on their classes and ignores the Ordered interface. A
 * class without @Order sorts before an annotated one, and two unannotated classes compare equal.
 */
package com.dianping.lion.client.spi;

import java.util.Comparator;

public class OrderComparator implements Comparator<Object> {
    public static final Comparator<Object> INSTANCE = new OrderComparator();

    public static Comparator<Object> getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        Order lhsOrder = lhs.getClass().getAnnotation(Order.class);
        Order rhsOrder = rhs.getClass().getAnnotation(Order.class);
        if (lhsOrder == null && rhsOrder == null) {
            return 0;
        } else if (rhsOrder == null) {
            return 1;
        } else if (lhsOrder == null) {
            return -1;
        } else {
            // The sign of the rank difference: ranks 3 and 5 give -1, so lower values sort first.
            return Integer.signum(lhsOrder.value() - rhsOrder.value());
        }
    }
}
