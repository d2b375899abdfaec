package com.kwai.monitor.log;

/**
 * STAND-IN for the kuaishou ad-tracking SDK's OAID source (see TurboAgent).
 */
public interface OAIDProxy {
    String getOAID();
}
