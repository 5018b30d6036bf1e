/*
 * Immutable set of per-room limits: user cap, free call minutes, free passphrase hours and note
 * window minutes. RoomSession starts from 6, 60, 2 and 10 and swaps in a whole new instance in
 * applyLimits.
 */
package R;

public final class RoomLimits {
        public final int maxUsers;
        public final int freeCallMinutes;
        public final int freePassphraseHours;
        public final int noteWindowMinutes;

        public RoomLimits(int maxUsers, int freeCallMinutes, int freePassphraseHours, int noteWindowMinutes) {
            this.maxUsers = maxUsers;
            this.freeCallMinutes = freeCallMinutes;
            this.freePassphraseHours = freePassphraseHours;
            this.noteWindowMinutes = noteWindowMinutes;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RoomLimits)) {
                return false;
            }
            RoomLimits other = (RoomLimits) obj;
            // Equal only when all four integers match.
            return this.maxUsers == other.maxUsers && this.freeCallMinutes == other.freeCallMinutes && this.freePassphraseHours == other.freePassphraseHours && this.noteWindowMinutes == other.noteWindowMinutes;
        }

        public final int hashCode() {
            // Folds the fields with multiplier 31 in declaration order; for the defaults 6, 60, 2,
            // 10 this gives 186, then 7626, then 236468, and finally 236478.
            int result = Integer.hashCode(this.maxUsers) * 31;
            result = (Integer.hashCode(this.freeCallMinutes) + result) * 31;
            result = (Integer.hashCode(this.freePassphraseHours) + result) * 31;
            return Integer.hashCode(this.noteWindowMinutes) + result;
        }

        public final String toString() {
            // The printed prefix is Limits rather than the class name, which matters when
            // searching logs.
            return "Limits(maxUsers=" + this.maxUsers + ", freeCallMinutes=" + this.freeCallMinutes + ", freePassphraseHours=" + this.freePassphraseHours + ", noteWindowMinutes=" + this.noteWindowMinutes + ')';
        }
    }
