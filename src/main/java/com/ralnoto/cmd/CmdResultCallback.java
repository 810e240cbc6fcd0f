package com.ralnoto.cmd;

/**
 * Told the result of a command that BleManager ran to its end.
 */
public interface CmdResultCallback {

    void getCmdResult(CmdResult result);
}
