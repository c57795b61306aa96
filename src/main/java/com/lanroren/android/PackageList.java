/*
 * Pairs a package id and version name with an untyped list of items as an immutable value; equals,
 * hashCode and toString each cover all three fields.
 */
package com.lanroren.android;

import java.util.List;
import java.util.Objects;

final public class PackageList extends Base {
    public final String packageId;
    public final String versionName;
    public final List items;

    public PackageList(String packageId, String versionName, List items) {
        super();
        this.packageId = packageId;
        this.versionName = versionName;
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PackageList) {
            PackageList other = (PackageList) o;
            // items uses List equality, so the same elements in another order make the objects
            // unequal.
            return Objects.equals(packageId, other.packageId) && Objects.equals(versionName, other.versionName)
                    && Objects.equals(items, other.items);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Objects.hashCode(packageId) * 31;
        // The middle field goes through HashUtil.hashCombine with the running hash and 31; items
        // is added last with no further multiply.
        hash = HashUtil.hashCombine(versionName, hash, 31);
        return Objects.hashCode(items) + hash;
    }

    @Override
    public String toString() {
        Object[] values = {packageId, versionName, items};
        // Labels a, b and c pair by index with values, giving output of the form a=<packageId>,
        // b=<versionName>, c=<items>.
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(PackageList.class, builder, "[");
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
