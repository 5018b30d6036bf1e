/*
 * Update event carrying the UpdateInfo of a newer online version; equality and the hash code both
 * come from that info.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateAvailable extends UpdateEvent {
  public final UpdateInfo info;

  public UpdateAvailable(UpdateInfo info) {
    super();
    this.info = info;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof UpdateAvailable)) return false;
    UpdateAvailable that = (UpdateAvailable) obj;
    // areEqual accepts a null info, but hashCode below calls info.hashCode and needs it non-null.
    if (!Intrinsics.areEqual(this.info, that.info)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return this.info.hashCode();
  }

  @Override
  public final String toString() { return "Available(info=" + info + ")"; }
}
