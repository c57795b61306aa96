/*
 * Names the six states an entry can be in, from PENDING to RETIRED.
 */
package com.lanroren.android;

public enum EntryStatus {
    PENDING, FAILED, UNCONFIGURED, CURRENT, SUGGESTED, RETIRED
}
