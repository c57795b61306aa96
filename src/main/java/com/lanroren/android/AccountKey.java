package com.lanroren.android;

/**
 * Pairs an EntryStatus with its update URL; equality compares both.
 */
public record AccountKey(EntryStatus status, String updateUrl) {}
