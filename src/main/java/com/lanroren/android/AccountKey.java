package com.lanroren.android;

/**
 * Pairs an EntryStatus with its token; equality compares both.
 */
public record AccountKey(EntryStatus status, String updateUrl) {}
