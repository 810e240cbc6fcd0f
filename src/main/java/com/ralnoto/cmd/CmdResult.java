package com.ralnoto.cmd;

/**
 * A card's answer to one command: its status word and the bytes before it.
 */
public class CmdResult {

    /**
     * The status word as four lower-case hex digits, "9000" on success.
     */
    private final String status;
    /**
     * Never null; empty when the card answered with the status word alone.
     */
    private final byte[] outputData;

    public CmdResult(String status, byte[] outputData) {
        this.status = status;
        this.outputData = outputData;
    }

    public String getStatus() {
        return status;
    }

    public byte[] getOutputData() {
        return outputData;
    }
}
