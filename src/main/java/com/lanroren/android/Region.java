package com.lanroren.android;

import java.util.List;

/**
 * Region entry of a catalogue product.
 *
 * @param regionId region ID
 * @param displayName display name of the region
 * @param exitCountries exit countries of the region
 * @param targetRegionId target region ID
 * @param exitRegionIds exit region IDs
 */
public record Region(
    String regionId,
    String displayName,
    List<String> exitCountries,
    String targetRegionId,
    List<String> exitRegionIds) {}
