/*
 * Immutable pair of a success flag and a message, with value equality over both fields, so two
 * results with the same flag and the same text compare equal and hash alike.
 */
package app.update;

public final class ActionResult {
  public final boolean ok;
  public final String message;

  /**
   * Arguments come message first and flag second, the reverse of the field order.
   */
  public ActionResult(String message, boolean ok) {
    super();
    this.ok = ok;
    this.message = message;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof ActionResult)) return false;
    ActionResult that = (ActionResult) obj;
    if (this.ok != that.ok) return false;
    // message must be non-null here and in hashCode.
    if (!this.message.equals(that.message)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int result = Boolean.hashCode(this.ok);
    result = result * 31 + this.message.hashCode();
    return result;
  }

  @Override
  public final String toString() { return "Result(ok=" + ok + ", message=" + message + ")"; }
}
