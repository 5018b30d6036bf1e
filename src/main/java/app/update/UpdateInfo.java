/*
 * Immutable description of a newer version: its code, its display name and its full APK URL.
 * UpdateChecker builds it from version.json, and equality covers all three fields.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

/** 线上可用的新版本: 版本号、版本名和 APK 地址。 */
public final class UpdateInfo {
  public final int versionCode;
  public final String versionName;
  public final String apkUrl;

  public UpdateInfo(int versionCode, String versionName, String apkUrl) {
    super();
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.apkUrl = apkUrl;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof UpdateInfo)) return false;
    UpdateInfo that = (UpdateInfo) obj;
    if (this.versionCode != that.versionCode) return false;
    // These comparisons accept null, but hashCode below calls hashCode on both strings and needs
    // them non-null.
    if (!Intrinsics.areEqual(this.versionName, that.versionName)) return false;
    if (!Intrinsics.areEqual(this.apkUrl, that.apkUrl)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int result = Integer.hashCode(this.versionCode);
    result = result * 31 + this.versionName.hashCode();
    result = result * 31 + this.apkUrl.hashCode();
    return result;
  }

  @Override
  public final String toString() { return "Info(versionCode=" + versionCode + ", versionName=" + versionName + ", apkUrl=" + apkUrl + ")"; }
}
