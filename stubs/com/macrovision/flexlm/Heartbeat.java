/*
 * Stand-in for the vendor's FlexLM licensing client, which no registry serves. It holds only what
 * com.teltavo.utils.license calls. Its licence server always refuses.
 */
package com.macrovision.flexlm;

/**
 * The heartbeat of a connection to a licence server. The stand-in never connects, so it never beats.
 */
public class Heartbeat {

  public void addHeartbeatListener(HeartbeatAdapter listener) {
  }
}
