/*
 * Immutable pair of nullable strings with value equality and a labelled toString.
 */
package com.lanroren.android;

import java.util.Objects;


public final class StringPair extends Base {

    public final String name;

    public final String value;

    public StringPair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof StringPair) {
            final StringPair pair = (StringPair) other;
            // Either part may be null, and null matches only null.
            if (Objects.equals(name, pair.name) && Objects.equals(value, pair.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is name's hash times 31 plus value's hash, with 0 for null. ("a", "b") gives 97
        // * 31 + 98 = 3105, while ("b", "a") gives 3135, so order matters.
        final int hash = Objects.hashCode(name) * 31;
        return Objects.hashCode(value) + hash;
    }

    @Override
    public String toString() {
        // The labels split below are paired with these two values by position.
        final Object[] values = {name, value};
        final String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(StringPair.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

}
