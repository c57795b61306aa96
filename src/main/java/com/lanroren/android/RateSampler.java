/*
 * Tracks successive counter samples and turns the change between two of them into rates.
 * recordSample compares the new sample with the stored previous one, and reset clears all history
 * and sets the base time. snapshot packages the stored values into a TrafficSample, hiding the
 * rates unless the caller reports that it is running. The class has no locking of its own.
 */
package com.lanroren.android;

public final class RateSampler {

    public String note;
    public Long lastTimeB;
    public Long lastCount;
    public long countB;
    public long countA;
    public Double rateB;
    public Double rateA;
    public long baseTime;
    public Long lastTimeA;

    // Rates are only computed against a previous sample and a positive countA delta.
    public final void recordSample(long elapsedMillis, long countWindow, long count, long countA, long countB, boolean resetA, boolean resetB) {
        long previousCountA = this.countA;
        long countDelta = countA - previousCountA;
        Double rateA = null;
        Double rateB = null;
        // Example: lastTimeA 1000, elapsedMillis 3000 and countA rising from 10 to 14 give (3000 -
        // 1000) * 1000 / 4 = 500000.0. A reset flag or a clock that went backwards leaves the rate
        // null.
        if (!resetA && previousCountA > 0L && this.lastTimeA != null && elapsedMillis >= this.lastTimeA && countDelta > 0L) {
            rateA = (double) (elapsedMillis - this.lastTimeA) * 1000.0d / (double) countDelta;
        }
        this.rateA = rateA;
        // Unlike the check above, this tests the stored countA. At this point it still holds the
        // previous value, because it is overwritten only further down.
        if (!resetB && this.countA > 0L && this.lastTimeB != null && countWindow >= this.lastTimeB && countDelta > 0L) {
            rateB = (double) (countWindow - this.lastTimeB) * 1000.0d / (double) countDelta;
        }
        this.rateB = rateB;
        this.lastTimeA = Long.valueOf(elapsedMillis);
        this.lastTimeB = Long.valueOf(countWindow);
        // A count of zero or less is stored as null, meaning that no value is available.
        this.lastCount = count > 0L ? Long.valueOf(count) : null;
        this.countA = countA;
        this.countB = countB;
        this.note = "";
    }

    public final void reset(long elapsedMillis) {
        this.lastCount = null;
        this.lastTimeB = null;
        this.lastTimeA = null;
        this.rateB = null;
        this.rateA = null;
        this.countA = 0L;
        this.countB = 0L;
        this.baseTime = elapsedMillis;
        this.note = "";
    }

    public final TrafficSample snapshot(long elapsedMillis, boolean running, Long routeSwitches) {
        Long lastTimeA = this.lastTimeA;
        Long lastTimeB = this.lastTimeB;
        Double rateA = running ? this.rateA : null;
        Double rateB = running ? this.rateB : null;
        Long lastCount = this.lastCount;
        long countB = this.countB;
        // Running time counts from the last reset. A clock behind baseTime clamps to 0, and a
        // sampler that is not running reports 0 and null rates.
        long runningMillis = running ? Math.max(0L, elapsedMillis - this.baseTime) : 0L;
        String note = this.note;
        return new TrafficSample(lastTimeA, lastTimeB, rateA, rateB, lastCount, countB, runningMillis, note, routeSwitches);
    }
}
