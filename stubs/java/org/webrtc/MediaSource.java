// Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot load on the JVM: signalling only, no media.
package org.webrtc;

public class MediaSource {
  MediaSource() {}

  public void dispose() {}
}
