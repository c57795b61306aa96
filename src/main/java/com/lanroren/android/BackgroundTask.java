/*
 * Runs one of two jobs against a shared VpnSessionController, chosen by kind: startup loading or
 * reacting to a package change. Both paths write controller fields directly. The startup path
 * builds productCatalog, credentialState and the system check, then publishes. The package path
 * does nothing while productCatalog is null, so it depends on the startup path having built the
 * catalog. It either stops a running VPN or passes the new package state to the controller's
 * worker executor.
 */
package com.lanroren.android;

/**
 * kind 0 loads startup state, with a LanroRen payload. Any other kind handles a package
 * change, with a package-name payload. flag means post-boot or reboot accordingly.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final VpnSessionController host;
    public final Object payload;
    public final boolean flag;

    public BackgroundTask(VpnSessionController host, Object payload, boolean flag, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                    VpnSessionController controller = this.host;
                    LanroRen application = (LanroRen)this.payload;
                    boolean postBoot = this.flag;
                    try {
                        // A catalog failure is recorded and reported but does not end this path.
                        // Credentials are still loaded and state is still published, and
                        // productCatalog keeps whatever value it had.
                        controller.productCatalog = new CatalogCache(application);
                    } catch (Exception error) {
                        controller.catalogError = VpnSessionController.errorMessage(error);
                        controller.reportFailure("应用库读取失败", error);
                    }
                    SavedSignIn credentials = controller.credentialStore.loadCredentials();
                    controller.credentialState = controller.buildCredentialState(credentials);
                    // postBoot also gates the automatic login. Without it, saved credentials only
                    // feed credentialState.
                    if (postBoot && credentials != null && credentials.token() != null && credentials.persistent()) {
                        // 仅对带 token 且持久保存的登录自动重新登录。
                        controller.enqueueRequest("login", new AsyncAction(controller, credentials, 0), null);
                    }
                    controller.refreshSystemCheck();
                    // publishState comes last, after the catalog, credentials and system check
                    // have all been updated.
                    controller.publishState();
                    break;
                }
            default: {
                    VpnSessionController controller = this.host;
                    String packageName = (String)this.payload;
                    boolean reboot = this.flag;
                    CatalogCache cache = controller.productCatalog;
                    if (cache != null) {
                        try {
                            // Only packages that are already routed (present in routeLabels) or
                            // known to the catalog are handled. Any other package change is
                            // ignored.
                            if (controller.routeLabels.containsKey(packageName) || cache.hasPackage(packageName)) {
                                InstalledPackage state = cache.loadPackageInfo(packageName);
                                Integer previousUid = (Integer) controller.routeLabels.get(packageName);
                                // Stops only a running or pending VPN for a routed package. It
                                // does so when the package is installed with a UID other than the
                                // stored UID, or disabled outside a reboot event.
                                if (previousUid != null && (controller.vpnRunning || controller.activeAttempt.get() != null)
                                        && (state.installed ? state.uid != previousUid.intValue() : !reboot)) {
                                    // 所选应用 UID 变化或已不可用时停止当前 VPN。
                                    controller.handleVpnStopped("所选应用已卸载或 Android UID 已改变；请重新选择后加速",
                                            controller.activeAttempt.get(), controller.vpnService);
                                }
                                // On a reboot event an uninstalled package is not applied; for
                                // example reboot=true with installed=false skips, while
                                // reboot=false with installed=false still applies. Applying runs
                                // as a ChangeApplyTask on the worker executor rather than on this
                                // thread.
                                if (!reboot || state.installed) {
                                    controller.workerExecutor.execute(
                                            new ChangeApplyTask(controller, cache, state, 0));
                                }
                            }
                        } catch (Exception error) {
                            // No other step in this branch calls publishState, so a read failure
                            // publishes its own error here.
                            controller.catalogError = VpnSessionController.errorMessage(error);
                            controller.reportFailure("应用状态读取失败", error);
                            controller.publishState();
                        }
                    }
                    break;
                }
        }
    }
}
