// Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot load on the JVM: signalling only, no media.
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return "IceCandidate[mid=" + sdpMid + ", index=" + sdpMLineIndex + ", " + sdp + "]";
  }
}
