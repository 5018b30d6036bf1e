/*
 * Value type for one room member: id, display name, mute flag and join time, with field-wise
 * equality, hashing and a readable toString.
 */
package R;

import b0.Intrinsics;

public final class PeerInfo {
        public final String peerId;
        public final String name;
        public final boolean muted;
        public final long joinedAt;

        public PeerInfo(String peerId, String name, boolean muted, long joinedAt) {
            this.peerId = peerId;
            this.name = name;
            this.muted = muted;
            this.joinedAt = joinedAt;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PeerInfo)) {
                return false;
            }
            PeerInfo other = (PeerInfo) obj;
            // Two instances are equal only when all four fields match; strings are compared by
            // value.
            return Intrinsics.areEqual(this.peerId, other.peerId) && Intrinsics.areEqual(this.name, other.name) && this.muted == other.muted && this.joinedAt == other.joinedAt;
        }

        public final int hashCode() {
            // Folds the fields in declaration order with multiplier 31, so equal objects hash
            // alike. peerId and name are dereferenced directly, so both must be non-null when
            // hashing.
            int result = this.peerId.hashCode() * 31;
            result = (this.name.hashCode() + result) * 31;
            result = (Boolean.hashCode(this.muted) + result) * 31;
            return Long.hashCode(this.joinedAt) + result;
        }

        public final String toString() {
            return "PeerInfo(peerId=" + this.peerId + ", name=" + this.name + ", muted=" + this.muted + ", joinedAt=" + this.joinedAt + ')';
        }
    }
