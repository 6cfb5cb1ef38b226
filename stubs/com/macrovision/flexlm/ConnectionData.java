/*
 * Stand-in for the vendor's FlexLM licensing client, which no registry serves. It holds only what
 * com.teltavo.utils.license calls. Its licence server always refuses.
 */
package com.macrovision.flexlm;

/**
 * Told of the heartbeat of a connection to a licence server.
 */
public interface ConnectionData {

  void initHeartbeat(Heartbeat hb);
}
