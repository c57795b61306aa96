/*
 * Applies one package install or removal to a catalog cache. Kind 0 only resubmits the same change
 * as kind 1 on the owner's scheduler. Kind 1 drops the change if the owner's current catalog is no
 * longer this cache. Otherwise it updates the package map, installed set and snapshot under the
 * cache's lock, then refreshes selected products, clears the catalog error and publishes state.
 */
package com.lanroren.android;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ChangeApplyTask implements Runnable {
    public final int kind;

    public final VpnSessionController owner;
    public final CatalogCache group;
    public final InstalledPackage change;

    public ChangeApplyTask(VpnSessionController owner, CatalogCache group, InstalledPackage change, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.group = group;
        this.change = change;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                VpnSessionController o = owner;
                CatalogCache group = this.group;
                InstalledPackage change = this.change;
                // The change is wrapped again as kind 1, so the actual update runs as a separate
                // job on the scheduler.
                o.scheduler.execute(new ChangeApplyTask(o, group, change, 1));
            }
            default -> {
                VpnSessionController o = owner;
                CatalogCache group = this.group;
                InstalledPackage change = this.change;
                // This is a reference check, so a change queued for a catalog that has since been
                // replaced is discarded.
                if (o.productCatalog != group) {
                    return;
                }
                synchronized (group) {
                    // The set is copied, edited and swapped in as an unmodifiable Set.copyOf
                    // result. Readers holding the previous set never see it change.
                    Set<String> installedPackages = new LinkedHashSet<>(group.installedPackages);
                    // An installed change adds or overwrites the entry under its name. A removal
                    // of a name that is absent changes nothing.
                    if (change.installed) {
                        group.packageInfos.put(change.packageName, change);
                        installedPackages.add(change.packageName);
                    } else {
                        group.packageInfos.remove(change.packageName);
                        installedPackages.remove(change.packageName);
                    }
                    group.installedPackages = Set.copyOf(installedPackages);
                    group.refreshPackage(change.packageName);
                    // The snapshot is rebuilt after refreshPackage, so it reflects the refreshed
                    // view, in the views map's iteration order.
                    group.snapshot = List.copyOf(group.views.values());
                }
                // These controller updates run after the cache lock is released.
                o.refreshSelectedProducts();
                o.catalogError = "";
                o.publishState();
            }
        }
    }
}
