/*
 * Value holder for one ICE server entry, a list of URLs plus a username and a credential, compared
 * and hashed over all three fields.
 */
package app.update;

import java.util.ArrayList;

/** 一条 ICE 服务器配置: urls, username, credential。 */
public final class IceServer {
  public final ArrayList<String> urls;
  public final String username;
  public final String credential;

  public IceServer(ArrayList<String> urls, String username, String credential) {
    super();
    this.urls = urls;
    this.username = username;
    this.credential = credential;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof IceServer)) return false;
    IceServer that = (IceServer) obj;
    // ArrayList equality depends on order, so the same URLs in another order count as different;
    // all three fields must be non-null here and in hashCode.
    if (!this.urls.equals(that.urls)) return false;
    if (!this.username.equals(that.username)) return false;
    if (!this.credential.equals(that.credential)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int result = this.urls.hashCode();
    result = result * 31 + this.username.hashCode();
    result = result * 31 + this.credential.hashCode();
    return result;
  }

  /**
   * The text includes the credential as it is.
   */
  @Override
  public final String toString() { return "IceEntry(urls=" + urls + ", username=" + username + ", credential=" + credential + ")"; }
}
