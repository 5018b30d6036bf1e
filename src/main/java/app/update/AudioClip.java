/*
 * Holds one recorded clip: its bytes, its length in whole seconds and the file it was read from.
 * Equality looks only at the content and the length.
 */
package app.update;

import java.io.File;
import java.util.Arrays;

/** 一段录好的语音 (audio/mp4)。 */
public final class AudioClip {
  public final byte[] data;
  public final int seconds;
  public final File file; // 录音文件

  public AudioClip(byte[] data, int seconds, File file) {
    super();
    this.data = data;
    this.seconds = seconds;
    this.file = file;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof AudioClip)) return false;
    AudioClip that = (AudioClip) obj;
    // The file is left out, so two clips with equal bytes and seconds are equal even when they
    // come from different files; the arrays are compared element by element.
    return this.seconds == that.seconds
            && java.util.Arrays.equals(this.data, that.data);
  }

  @Override
  public final int hashCode() {
    int result = java.util.Arrays.hashCode(this.data);
    // A fixed constant is mixed in between the data hash and the seconds.
    result = result * 31 + 187090232;
    result = result * 31 + this.seconds;
    return result;
  }

  @Override
  public final String toString() { return "Clip(bytes=" + java.util.Arrays.toString(data) + ", mime=audio/mp4, seconds=" + seconds + ", file=" + file + ")"; }
}
