// Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot load on the JVM: signalling only, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public String getId() { return id; }
}
