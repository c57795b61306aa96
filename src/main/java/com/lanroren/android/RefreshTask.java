/*
 * Two-stage catalog refresh whose second stage is queued on the controller's scheduler. The kind 0
 * constructor scans the installed packages into the CatalogCache and applies the result only while
 * the cache still belongs to the captured API client. It then queues the kind 1 stage, passing any
 * failure it caught. The second stage changes controller state only if the client, the login and
 * the cache are all still current. It records the error text and the cache version, then either
 * starts a LoginTask on the worker executor or ends the refresh and publishes state.
 */
package com.lanroren.android;

public final class RefreshTask implements Runnable {
    public final int kind;
    public final VpnSessionController owner;
    public final CatalogCache store;
    public final api.ApiClient account;
    public final Object payload;
    public final boolean forceRefresh;

    public RefreshTask(
            VpnSessionController owner,
            CatalogCache store,
            api.ApiClient account,
            java.util.List packages,
            boolean forceRefresh
    ) {
        this.kind = 0;
        this.owner = owner;
        this.store = store;
        this.account = account;
        this.payload = packages;
        this.forceRefresh = forceRefresh;
    }

    public RefreshTask(
            VpnSessionController owner,
            api.ApiClient account,
            CatalogCache store,
            Exception blockers,
            boolean forceRefresh
    ) {
        this.kind = 1;
        this.owner = owner;
        this.account = account;
        this.store = store;
        this.payload = blockers;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                VpnSessionController owner0 = owner;
                CatalogCache store0 = store;
                api.ApiClient account0 = account;
                java.util.List packages = (java.util.List)payload;
                boolean forceRefresh0 = forceRefresh;
                Exception failure = null;
                try {
                    java.util.LinkedHashMap installed = store0.scanInstalledPackages(packages);
                    // The replacement happens under the cache's own lock and only for the same
                    // client. This keeps a scan started for an earlier account from overwriting
                    // the current account's package data.
                    synchronized (store0) {
                        if (store0.owner == account0) {
                            store0.replacePackageInfos(installed);
                        }
                    }
                } catch (Exception e) {
                    // Failures are not rethrown; they travel to the second stage as its payload,
                    // so that stage is queued whether or not the scan succeeded.
                    failure = e;
                }
                owner0.scheduler.execute(
                        new RefreshTask(owner0, account0, store0, failure, forceRefresh0));
                break;
            default:
                VpnSessionController owner1 = owner;
                api.ApiClient account1 = account;
                CatalogCache store1 = store;
                Exception blockers = (Exception)payload;
                boolean forceRefresh1 = forceRefresh;
                // These reference checks discard the result if the account, the login state or the
                // catalog object changed while the scan ran. Nothing is published in that case.
                if (owner1.apiClient == account1
                        && owner1.isLoggedIn()
                        && owner1.productCatalog == store1) {
                    // An empty catalogError means the scan succeeded.
                    owner1.catalogError = blockers == null ? "" : VpnSessionController.errorMessage(blockers);
                    String catalogError;
                    synchronized (store1) {
                        // The cache version is read under the cache's lock and shown to the
                        // controller as catalogSource.
                        catalogError = store1.version;
                    }
                    owner1.catalogSource = catalogError;
                    // A forced refresh or a stale cache publishes the interim state and then
                    // fetches through a LoginTask given two empty strings. Otherwise the
                    // refreshing flag is cleared, the selected products are refreshed from the
                    // cached data and the state is published.
                    if (forceRefresh1 || !store1.isFresh()) {
                        owner1.publishState();
                        CatalogCache refreshedStore = owner1.productCatalog;
                        owner1.workerExecutor.execute(
                                new LoginTask(owner1, "", "", account1, refreshedStore));
                    } else {
                        owner1.catalogRefreshing = false;
                        owner1.catalogRevision = "";
                        owner1.refreshSelectedProducts();
                        owner1.publishState();
                    }
                }
                break;
        }
    }
}
