/*
 * Returns the IconRequest stored at construction for any input that casts to String, null
 * included.
 */
package app.ui;

import java.util.function.Function;

public final class ConstantFunction implements Function {
    public final IconRequest source;

    public ConstantFunction(IconRequest source) {
        this.source = source;
    }

    @Override
    public final Object apply(Object x) {
        String d = (String) x;
        return source;
    }
}
