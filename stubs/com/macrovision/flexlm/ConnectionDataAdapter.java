/*
 * Stand-in for the vendor's FlexLM licensing client, which no registry serves. It holds only what
 * com.teltavo.utils.license calls. Its licence server always refuses.
 */
package com.macrovision.flexlm;

public class ConnectionDataAdapter implements ConnectionData {

  public void initHeartbeat(Heartbeat hb) {
  }
}
