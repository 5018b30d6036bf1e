// Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot load on the JVM: signalling only, no media.
package org.webrtc;

import java.util.List;

public class RtpSender {
  private final MediaStreamTrack track;
  final List<String> streamIds;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = streamIds;
  }

  public MediaStreamTrack track() { return track; }
}
