package com.ralnoto.event;

/**
 * Posted once the card's characteristics are known, so commands can be sent.
 */
public class BleServicesDiscoveredEvent {
}
