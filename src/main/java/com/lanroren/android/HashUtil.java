/*
 * Static helpers that build unmodifiable collections, combine hash codes, release resources and
 * format class names. Each collection builder copies its input into a fresh ArrayList, HashMap or
 * HashSet and calls getClass() on every element, key or value. A null therefore throws
 * NullPointerException before anything is returned. The copy is then wrapped in an unmodifiable
 * view. Several methods return fixed sets of status strings that act as allow-lists; for example,
 * SessionStateTracker.setFailureCode checks codes against mtuReasons().
 */
package com.lanroren.android;

import android.content.res.TypedArray;

public abstract class HashUtil {
    /**
     * Source array for copyIndices, holding the values 1 through 8 in order.
     */
    public static final int[] defaultIndices = new int[]{
        1, 2, 3, 4, 5, 6, 7, 8
    };

    /**
     * One step of the 31-multiplier hash chain used by the value classes, where a null string
     * counts as 0. Example: hashCombine(null, 62, 31) = (0 + 62) * 31 = 1922.
     */
    public static int hashCombine(String str, int acc, int mul) {
        return (java.util.Objects.hashCode(str) + acc) * mul;
    }

    /**
     * The result keeps the collection's iteration order, and because it is built from a new
     * ArrayList, later changes to coll do not show through.
     */
    public static java.util.List toImmutableList(java.util.Collection coll) {
        java.util.ArrayList dst = new java.util.ArrayList(coll.size());
        java.util.Iterator it = coll.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // getClass() is called only as a null check: a null element throws
            // NullPointerException.
            o.getClass();
            dst.add(o);
        }
        return java.util.Collections.unmodifiableList(dst);
    }

    /**
     * Builds a one-entry unmodifiable map; a null key or value throws NullPointerException.
     */
    public static java.util.Map singletonMap(Object k, Object v) {
        java.util.Map.Entry[] entries = new java.util.Map.Entry[]{new java.util.AbstractMap.SimpleEntry(k, v)};
        java.util.HashMap map = new java.util.HashMap(entries.length);
        java.util.Map.Entry e = entries[0];
        Object ek = e.getKey();
        ek.getClass();
        Object ev = e.getValue();
        ev.getClass();
        Object old = map.put(ek, ev);
        if (old != null) {
            throw new IllegalArgumentException("duplicate key: " + ek);
        }
        return java.util.Collections.unmodifiableMap(map);
    }

    /**
     * The entries are copied into a plain HashMap, so the returned map does not keep the
     * LinkedHashMap's insertion order; a null key or value throws.
     */
    public static java.util.Map toImmutableMap(java.util.LinkedHashMap m) {
        java.util.HashMap copy = new java.util.HashMap(m.size());
        java.util.Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry e = (java.util.Map.Entry)it.next();
            Object k = e.getKey();
            k.getClass();
            Object v = e.getValue();
            v.getClass();
            copy.put(k, v);
        }
        return java.util.Collections.unmodifiableMap(copy);
    }

    /**
     * Each call builds a new set of five network type names. The duplicate check throws
     * IllegalArgumentException if the literal list ever gains a repeated entry.
     */
    public static java.util.Set networkTypes() {
        Object[] s = new Object[]{"WIFI", "CELLULAR", "ETHERNET", "NONE", "UNKNOWN"};
        Object[] elements = s;
        int length = elements.length;
        java.util.HashSet set = new java.util.HashSet(length);
        int i = 0;
        while (i < length) {
            Object e = elements[i];
            e.getClass();
            if (!set.add(e)) {
                throw new IllegalArgumentException("duplicate element: " + e);
            }
            i++;
        }
        return java.util.Collections.unmodifiableSet(set);
    }

    /**
     * Duplicates in the list collapse silently here, unlike the fixed-set builders, which throw on
     * a repeat.
     */
    public static java.util.Set toImmutableSet(java.util.List list) {
        java.util.HashSet set = new java.util.HashSet(list.size());
        java.util.Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            o.getClass();
            set.add(o);
        }
        return java.util.Collections.unmodifiableSet(set);
    }

    /**
     * Closes the resource through AutoCloseable.close(). A null resource fails every instanceof
     * test and ends in IllegalArgumentException.
     */
    public static void closeResource(AutoCloseable resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
            return;
        } else if (resource instanceof java.util.concurrent.ExecutorService) {
            java.util.concurrent.ExecutorService exec = (java.util.concurrent.ExecutorService)resource;
            // The common ForkJoinPool is never shut down. Any other executor is shut down and then
            // waited on in one-day slices until it reports termination.
            boolean terminated = exec == java.util.concurrent.ForkJoinPool.commonPool() || exec.isTerminated();
            if (!terminated) {
                exec.shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        terminated = exec.awaitTermination(1L, java.util.concurrent.TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        if (!interrupted) {
                            exec.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        } else if (resource instanceof TypedArray) {
            ((TypedArray)resource).recycle();
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns step - 1, so 3 gives 2. A step of 0 instead throws NullPointerException through
     * throw null.
     */
    public static int decrementChecked(int step) {
        if (step == 0) {
            throw null;
        }
        return step - 1;
    }

    /**
     * Used by the toString methods to start output such as "LocationFix[".
     */
    public static void appendSimpleName(Class cls, StringBuilder sb, String suffix) {
        sb.append(cls.getSimpleName());
        sb.append(suffix);
    }

    /**
     * Fixed set of six seal status names, rebuilt on every call.
     */
    public static java.util.Set sealStatuses() {
        Object[] s = new Object[]{"UNKNOWN", "PREPARING", "ENTRY_READY", "SEALED", "INCONCLUSIVE", "FAILED"};
        Object[] elements = s;
        int length = elements.length;
        java.util.HashSet set = new java.util.HashSet(length);
        int i = 0;
        while (i < length) {
            Object e = elements[i];
            e.getClass();
            if (!set.add(e)) {
                throw new IllegalArgumentException("duplicate element: " + e);
            }
            i++;
        }
        return java.util.Collections.unmodifiableSet(set);
    }

    /**
     * Error codes that SessionStateTracker.setFailureCode accepts; any other code is ignored
     * there.
     */
    public static java.util.Set mtuReasons() {
        Object[] s = new Object[]{"MTU_BUDGET_CHANGED", "MTU_SEAL_MISMATCH", "START_DEADLINE", "MTU_NOT_RETRYABLE", "MTU_ROUND_CHANGED"};
        Object[] elements = s;
        int length = elements.length;
        java.util.HashSet set = new java.util.HashSet(length);
        int i = 0;
        while (i < length) {
            Object e = elements[i];
            e.getClass();
            if (!set.add(e)) {
                throw new IllegalArgumentException("duplicate element: " + e);
            }
            i++;
        }
        return java.util.Collections.unmodifiableSet(set);
    }

    /**
     * Fixed set of eight tunnel state names, rebuilt on every call.
     */
    public static java.util.Set tunnelStates() {
        Object[] s = new Object[]{"UNKNOWN", "OFF", "WAITING_AUTHORIZATION", "WAITING_KEY", "WAITING_ACTUAL", "APPLIED", "PENDING", "ERROR"};
        Object[] elements = s;
        int length = elements.length;
        java.util.HashSet set = new java.util.HashSet(length);
        int i = 0;
        while (i < length) {
            Object e = elements[i];
            e.getClass();
            if (!set.add(e)) {
                throw new IllegalArgumentException("duplicate element: " + e);
            }
            i++;
        }
        return java.util.Collections.unmodifiableSet(set);
    }

    /**
     * Returns the first count entries of defaultIndices. A count above 8 makes arraycopy throw
     * IndexOutOfBoundsException, and a negative count throws NegativeArraySizeException when the
     * array is created.
     */
    public static int[] copyIndices(int count) {
        int[] res = new int[count];
        System.arraycopy(defaultIndices, 0, res, 0, count);
        return res;
    }
}
