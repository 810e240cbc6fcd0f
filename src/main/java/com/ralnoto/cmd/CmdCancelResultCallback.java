package com.ralnoto.cmd;

/**
 * Told that a command was cancelled before its output was read.
 */
public interface CmdCancelResultCallback {

    void cmdCancelResult();
}
