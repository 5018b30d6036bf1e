/*
 * Stops a voice recording and turns its output file into an AudioClip, or throws the recording
 * away. finish and discard both clear recorder and outputFile before doing anything else, so a
 * second call finds nothing and does nothing. close is discard, so try-with-resources drops any
 * recording that finish has not taken. recorder, outputFile and startTimeMillis must be set before
 * finish is called.
 */
package app.update;

import android.media.MediaRecorder;
import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/** 管一段语音录音: 停录取结果或丢掉。 */
public final class AudioRecorder implements Closeable {
  public MediaRecorder recorder;
  public File outputFile;
  public long startTimeMillis;

  /** 停录并读字节 + 计算时长; 没在录、没有文件、文件为空或太大时返回 null。 */
  public final AudioClip finish() {
    MediaRecorder rec = this.recorder;
    if (rec == null) return null;
    this.recorder = null;
    // The length is elapsed wall time truncated to whole seconds, so 2999 ms gives 2. It is taken
    // before stop, so the time stop takes is not counted.
    int seconds = (int) ((System.currentTimeMillis() - this.startTimeMillis) / 1000L);
    // A failing stop is only logged, so release and the file read still run.
    try { rec.stop(); } catch (Throwable t) { Log.w("ChatRoom.Feedback", "录音停止异常", t); }
    try { rec.release(); } catch (Throwable ignored) {}
    File file = this.outputFile;
    this.outputFile = null;
    if (file == null || !file.exists()) return null;
    byte[] bytes;
    try { // inlined file.readBytes()
      FileInputStream input = new FileInputStream(file);
      try {
        // The file length is only a size guess: the loop reads up to that many bytes, a short read
        // trims the array to what arrived, and bytes past that length are appended afterwards.
        long fileSize = file.length();
        if (fileSize > Integer.MAX_VALUE) {
          throw new OutOfMemoryError("File " + file + " is too big (" + fileSize + " bytes) to fit in memory.");
        }
        int sizeEstimate = (int) fileSize;
        byte[] buffer = new byte[sizeEstimate];
        int offset = 0;
        int remaining = sizeEstimate;
        while (remaining > 0) {
          int read = input.read(buffer, offset, remaining);
          if (read < 0) break;
          remaining -= read;
          offset += read;
        }
        if (remaining > 0) {
          buffer = Arrays.copyOf(buffer, offset);
        } else {
          // One probe byte tells whether the file holds more than its measured length.
          int extra = input.read();
          if (extra != -1) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(8193);
            stream.write(extra);
            byte[] chunk = new byte[8192];
            int read2 = input.read(chunk);
            while (read2 >= 0) {
              stream.write(chunk, 0, read2);
              read2 = input.read(chunk);
            }
            int newSize = sizeEstimate + stream.size();
            // A negative sum means the int size overflowed.
            if (newSize < 0) {
              throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
            }
            byte[] copied = stream.toByteArray();
            byte[] stretched = Arrays.copyOf(buffer, newSize);
            ArraysKt.copyInto(copied, stretched, sizeEstimate, 0, stream.size());
            buffer = stretched;
          }
        }
        bytes = buffer;
      } catch (Throwable t) {
        try {
          throw t;
        } finally {
          CloseableKt.closeFinally(input, t);
        }
      }
      CloseableKt.closeFinally(input, null);
    } catch (IOException e) {
      // The IOException leaves finish as is, unwrapped, without a throws clause.
      throw sneakyThrow(e);
    }
    // An empty recording, or one over 800000 bytes, has its file deleted and gives null; otherwise
    // the file is kept and handed to the clip.
    if (bytes.length == 0) { file.delete(); return null; }
    if (bytes.length > 800_000) {  // 太大的录音直接丢弃
      Log.w("ChatRoom.Feedback", "录音太大：" + bytes.length + " 字节");
      file.delete();
      return null;
    }
    return new AudioClip(bytes, seconds, file);
  }

  /** 停止并释放录音机, 删掉录音文件。 */
  public final void discard() {
    MediaRecorder rec = this.recorder;
    this.recorder = null;
    if (rec != null) {
      // stop and release failures are ignored, and the file is deleted even when no recorder was
      // active.
      try { rec.stop(); } catch (Throwable ignored) {}
    }
    if (rec != null) {
      try { rec.release(); } catch (Throwable ignored) {}
    }
    File file = this.outputFile;
    if (file != null) {
      file.delete();
    }
    this.outputFile = null;
  }

  /** 关掉即丢弃：同 {@link #discard()}。 */
  @Override
  public final void close() {
    discard();
  }

  // 把受检异常原样抛出, 不用在签名里声明
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
