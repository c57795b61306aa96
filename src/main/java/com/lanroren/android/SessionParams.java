/*
 * Immutable bundle of eight session settings: name, region, locale, channel and version as
 * strings, plus tags, allowed kinds and labels as lists. equals and hashCode cover every field
 * through null-safe helpers. toString prints the fields under labels a to h in constructor order.
 * hasKindMatch reports whether any allowed kind passes an ItemFilter built with 5.
 */
package com.lanroren.android;

import app.ui.ItemFilter;

public final class SessionParams extends Base {
    public final String name;
    public final String region;
    public final java.util.List tags;
    public final java.util.List allowedKinds;
    public final String locale;
    public final String channel;
    public final java.util.List labels;
    public final String version;

    public SessionParams(
            String name,
            String region,
            java.util.List tags,
            java.util.List allowedKinds,
            String locale,
            String channel,
            java.util.List labels,
            String version
    ) {
        this.name = name;
        this.region = region;
        this.tags = tags;
        this.allowedKinds = allowedKinds;
        this.locale = locale;
        this.channel = channel;
        this.labels = labels;
        this.version = version;
    }

    /**
     * allowedKinds must be non-null. An empty list gives false, because anyMatch on an empty
     * stream is false.
     */
    public final boolean hasKindMatch() {
        return allowedKinds.stream().anyMatch(new ItemFilter(5));
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof SessionParams) {
            SessionParams params = (SessionParams)other;
            return java.util.Objects.equals(name, params.name)
                    && java.util.Objects.equals(region, params.region)
                    && java.util.Objects.equals(tags, params.tags)
                    && java.util.Objects.equals(allowedKinds, params.allowedKinds)
                    && java.util.Objects.equals(locale, params.locale)
                    && java.util.Objects.equals(channel, params.channel)
                    && java.util.Objects.equals(labels, params.labels)
                    && java.util.Objects.equals(version, params.version);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each field adds its hash and multiplies by 31, in constructor order, and version is
        // added last without multiplying. The list fields use List.hashCode, so lists with equal
        // contents hash alike. With every field null the result is 0.
        int nameHash = java.util.Objects.hashCode(name) * 31;
        int regionHash = HashUtil.hashCombine(region, nameHash, 31);
        int tagsHash = (java.util.Objects.hashCode(tags) + regionHash) * 31;
        int kindsHash = (java.util.Objects.hashCode(allowedKinds) + tagsHash) * 31;
        int localeHash = HashUtil.hashCombine(locale, kindsHash, 31);
        int channelHash = HashUtil.hashCombine(channel, localeHash, 31);
        int labelsHash = (java.util.Objects.hashCode(labels) + channelHash) * 31;
        return java.util.Objects.hashCode(version) + labelsHash;
    }

    @Override
    public final String toString() {
        // Values and labels must keep the same order and count, because the loop indexes both with
        // the same i.
        Object[] values = new Object[]{name, region, tags, allowedKinds, locale, channel, labels, version};
        String[] labelsList = "a;b;c;d;e;f;g;h".length() == 0
                ? new String[0]
                : "a;b;c;d;e;f;g;h".split(";");
        Class selfType = SessionParams.class;
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(selfType, builder, "[");
        for (int i = 0; i < labelsList.length; i++) {
            builder.append(labelsList[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != labelsList.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
