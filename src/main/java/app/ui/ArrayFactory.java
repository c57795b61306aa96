/*
 * Creates arrays of a requested length for an IntFunction caller: kind 0 yields String arrays, and
 * any other kind yields StructPollfd arrays.
 */
package app.ui;

import android.system.StructPollfd;

import java.util.function.IntFunction;

public final class ArrayFactory implements IntFunction {
    public final int kind;

    public ArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(int size) {
        switch (kind) {
            case 0:
                return new String[size];
            default:
                return new StructPollfd[size];
        }
    }
}
