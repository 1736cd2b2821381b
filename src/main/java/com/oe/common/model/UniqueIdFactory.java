/*
 * Hands out increasing ids counted separately per class, starting at 1, with every access to the
 * shared map guarded by the instance lock.
 */
package com.oe.common.model;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIdFactory {

    private HashMap<Class, AtomicInteger> mapClassToCount = new HashMap<>();

    public synchronized int getNextId(Class theClass) {
        mapClassToCount.putIfAbsent(theClass, new AtomicInteger(0));
        return mapClassToCount.get(theClass).incrementAndGet();
    }

    public synchronized void clear() {
        mapClassToCount.clear();
    }

    /**
     * Makes the next id for that class maxId + 1, so reset with 5 makes getNextId return 6.
     */
    public synchronized void reset(Class theClass, int maxId) {
        mapClassToCount.put(theClass, new AtomicInteger(maxId));
    }
}
