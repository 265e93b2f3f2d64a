package com.dalrorio.device;

/**
 * An extension of ExtendedDevice that is not streamable
 */
public class FunDevice extends ExtendedDevice {
    public FunDevice() {
        super();
        streamable = false;
        streaming = true;
    }
}
