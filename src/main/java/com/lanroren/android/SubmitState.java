/*
 * Lists the outcome states stored in SubmissionRecord.state, from IDLE to UNKNOWN.
 */
package com.lanroren.android;

public enum SubmitState {
    IDLE,
    SUBMITTING,
    SUCCEEDED,
    FAILED,
    UNKNOWN
}
