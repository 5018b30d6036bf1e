/*
 * Immutable snapshot of room status: host id, whether and when the session started, allowed
 * duration, member count and the server's clock reading. RoomSession replaces it whole in
 * applyState and goes back to the no-argument form on leave.
 */
package R;

import b0.Intrinsics;

public final class RoomState {
    public final String hostId;
    public final boolean sessionStarted;
    public final long sessionStartedAt;
    public final long durationMs;
    public final int count;
    public final long serverNow;

    public RoomState() {
        // Default: no host, not started, a one-hour duration of 3,600,000 ms, a count of 1 for
        // this client alone, and serverNow 0, which fails the positive check in applyState.
        this("", false, 0L, 60 * 60 * 1000L, 1, 0L);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RoomState)) {
            return false;
        }
        RoomState other = (RoomState) obj;
        // Equal only when all six fields match, hostId compared by value.
        return Intrinsics.areEqual(this.hostId, other.hostId) && this.sessionStarted == other.sessionStarted && this.sessionStartedAt == other.sessionStartedAt && this.durationMs == other.durationMs && this.count == other.count && this.serverNow == other.serverNow;
    }

    public final int hashCode() {
        // Folds all six fields with multiplier 31 in declaration order; hostId is dereferenced
        // directly.
        int result = this.hostId.hashCode() * 31;
        result = (Boolean.hashCode(this.sessionStarted) + result) * 31;
        result = (Long.hashCode(this.sessionStartedAt) + result) * 31;
        result = (Long.hashCode(this.durationMs) + result) * 31;
        result = (Integer.hashCode(this.count) + result) * 31;
        return Long.hashCode(this.serverNow) + result;
    }

    public final String toString() {
        return "RoomState(hostId=" + this.hostId + ", sessionStarted=" + this.sessionStarted + ", sessionStartedAt=" + this.sessionStartedAt + ", durationMs=" + this.durationMs + ", count=" + this.count + ", serverNow=" + this.serverNow + ')';
    }

    public RoomState(String hostId, boolean sessionStarted, long sessionStartedAt, long durationMs, int count, long serverNow) {
        Intrinsics.e(hostId, "hostId");
        this.hostId = hostId;
        this.sessionStarted = sessionStarted;
        this.sessionStartedAt = sessionStartedAt;
        this.durationMs = durationMs;
        this.count = count;
        this.serverNow = serverNow;
    }
}
