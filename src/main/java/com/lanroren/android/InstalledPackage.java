/*
 * Immutable value holding one installed package's facts. Its equals and hashCode cover all eight
 * fields, and its toString prints them in declaration order.
 */
package com.lanroren.android;

import java.util.List;
import java.util.Objects;


/**
 * Immutable installed-package facts. sharedPackages is kept as the passed reference, so equality
 * follows that list's contents at compare time.
 */
public final class InstalledPackage extends Base {

    public final String packageName;

    public final String label;

    public final boolean installed;

    public final boolean canLaunch;

    public final boolean isGame;

    public final int uid;

    public final String versionCode;

    public final List sharedPackages;

    /**
     * Arguments are positional, and the three adjacent booleans (installed, canLaunch, isGame)
     * compile in any order, so callers must keep this sequence.
     */
    public InstalledPackage(final String packageName, final String label, final boolean installed, final boolean canLaunch, final boolean isGame, final int uid, final String versionCode, final List sharedPackages) {
        this.packageName = packageName;
        this.label = label;
        this.installed = installed;
        this.canLaunch = canLaunch;
        this.isGame = isGame;
        this.uid = uid;
        this.versionCode = versionCode;
        this.sharedPackages = sharedPackages;
    }

    @Override
    public boolean equals(final Object other) {
        // Primitive fields are compared before the Objects.equals checks, and a null field equals
        // only a null field.
        if (other instanceof InstalledPackage) {
            final InstalledPackage config = (InstalledPackage) other;
            if (installed == config.installed && canLaunch == config.canLaunch && isGame == config.isGame
                    && uid == config.uid && Objects.equals(packageName, config.packageName)
                    && Objects.equals(label, config.label) && Objects.equals(versionCode, config.versionCode)
                    && Objects.equals(sharedPackages, config.sharedPackages)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so installed true starts the
        // hash at 1231 * 31 = 38161. The remaining fields follow in the same order in which equals
        // checks them.
        int hash = Boolean.hashCode(installed) * 31;
        hash = (Boolean.hashCode(canLaunch) + hash) * 31;
        hash = ((Boolean.hashCode(isGame) + hash) * 31 + uid) * 31;
        hash = HashUtil.hashCombine(packageName, hash, 31);
        hash = HashUtil.hashCombine(label, hash, 31);
        hash = HashUtil.hashCombine(versionCode, hash, 31);
        // The hash stays consistent with equals because both use the same eight fields. Changing a
        // sharedPackages list in place also changes the hash, so an instance already stored in a
        // hash set can no longer be found there.
        return Objects.hashCode(sharedPackages) + hash;
    }

    @Override
    public String toString() {
        // The labels split below are paired with these values by index, so adding a field needs
        // both a value here and a matching label in the literal.
        final Object[] values = {packageName, label, installed, canLaunch, isGame, uid, versionCode, sharedPackages};
        final String[] names;
        if ("a;b;c;d;e;f;g;h".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(InstalledPackage.class, builder, "[");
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
