// Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot load on the JVM: signalling only, no media.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  // Every observer callback of this factory's connections runs on this one thread.
  private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "webrtc-signaling");
    t.setDaemon(true);
    return t;
  });

  private PeerConnectionFactory() {}

  /**
   * The options are ignored and only a flag is set, whereas the library loads its native code
   * here.
   */
  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context ctx) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {}

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      }
      return new PeerConnectionFactory();
    }
  }

  public AudioSource createAudioSource(MediaConstraints c) {
    return new AudioSource();
  }

  /**
   * The source is ignored, and the track carries no audio.
   */
  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(signaling, config, observer);
  }

  public void dispose() {
    signaling.shutdown();
  }
}
