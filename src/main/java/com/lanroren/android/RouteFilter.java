/*
 * Predicate whose kind picks both the record type and the match. It matches an installed package
 * by exact name, a ForecastQuery by its describe() text, or a SessionParams by free-text search.
 */
package com.lanroren.android;

import java.util.Locale;
import java.util.function.Predicate;

public final class RouteFilter implements Predicate {

    public final int kind;

    public final String query;

    public RouteFilter(final int kind, final String query) {
        this.kind = kind;
        this.query = query;
    }

    @Override
    public boolean test(final Object record) {
        return switch (kind) {
            case 0 -> {
                final var view = (InstalledPackage) record;
                yield view.installed && view.packageName.equals(query);
            }
            case 1 -> ((ForecastQuery) record).describe().equals(query);
            case 2 -> ((ForecastQuery) record).describe().equals(query);
            default -> {
                final var view = (SessionParams) record;
                // An empty query matches everything. Otherwise region, channel and tags are joined
                // with newlines and lowercased, but query is not, so "Fast" never matches while
                // "fast" does.
                yield query.isEmpty()
                    || (view.region + "\n" + view.channel + "\n" + String.join("\n", view.tags))
                        .toLowerCase(Locale.ROOT).contains(query);
            }
        };
    }

}
