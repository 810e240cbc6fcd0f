package com.ralnoto.cmd;

import com.ralnoto.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * One card command and its framing over the 20-byte characteristic values.
 * <p>
 * The command packet goes to a007 as given. The input data goes to a008 in packets of
 * [packet id, payload length, payload], at most 18 payload bytes each, the ids counting up from
 * currentPid. The output comes from a009 in chunks of the same shape; their payloads joined end
 * with the card's two-byte status word.
 */
public class CmdPacket {

    /** Bytes of a characteristic value. */
    private static final int PACKET_SIZE = 20;
    /** Packet id and payload length. */
    private static final int HEADER_SIZE = 2;
    private static final int MAX_PAYLOAD = PACKET_SIZE - HEADER_SIZE;
    private static final int STATUS_SIZE = 2;

    private byte[] inputCmdPacket;
    private byte[] inputDataPacket;
    /**
     * Id of the next a008 packet. Only its low byte is sent, so ids past 255 wrap; with the
     * usual start of 1 that is 255 packets, 4590 bytes.
     */
    private int currentPid;
    /** Input data bytes already handed out by calcInputDataPacket. */
    private int sentLength;
    /**
     * Which chip the command is for. The exchange and its framing are the same for both, so
     * nothing here reads it.
     */
    private boolean isMCU;

    public void setCurrentPid(int currentPid) {
        this.currentPid = currentPid;
    }

    public byte[] getInputCmdPacket() {
        return inputCmdPacket;
    }

    public void setInputCmdPacket(byte[] inputCmdPacket) {
        this.inputCmdPacket = inputCmdPacket;
    }

    public byte[] getInputDataPacket() {
        return inputDataPacket;
    }

    /**
     * New data starts again from its first byte.
     */
    public void setInputDataPacket(byte[] inputDataPacket) {
        this.inputDataPacket = inputDataPacket;
        this.sentLength = 0;
    }

    public void setIsMCU(boolean isMCU) {
        this.isMCU = isMCU;
    }

    /**
     * Returns the next a008 packet of inputDatas, [currentPid, n, n bytes of data], and moves on
     * past it; null once all of it has been handed out, or when there is none (null or empty).
     */
    public byte[] calcInputDataPacket(byte[] inputDatas) {
        if (inputDatas == null || sentLength >= inputDatas.length) {
            return null;
        }
        int length = Math.min(MAX_PAYLOAD, inputDatas.length - sentLength);
        byte[] packet = new byte[HEADER_SIZE + length];
        packet[0] = (byte) currentPid;
        packet[1] = (byte) length;
        System.arraycopy(inputDatas, sentLength, packet, HEADER_SIZE, length);
        sentLength += length;
        currentPid++;
        return packet;
    }

    /**
     * Joins the payloads of the a009 chunks, in the order read, and splits off the last two bytes
     * as the status word. The status is taken from the joined payloads rather than from
     * lastChunkHex (the caller's spaced hex of the last chunk read), since a status word can
     * straddle two chunks. Bytes after a chunk's stated payload length are ignored. Returns null
     * when there is no status word: no chunks, fewer than two payload bytes, or a chunk shorter
     * than its header or its stated length.
     */
    public CmdResult parseOutputDataPacket(String lastChunkHex, List<byte[]> outputDatas) {
        if (outputDatas == null || outputDatas.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] chunk : outputDatas) {
            if (chunk == null || chunk.length < HEADER_SIZE) {
                return null;
            }
            int length = chunk[1] & 0xFF;
            if (length > chunk.length - HEADER_SIZE) {
                return null;
            }
            joined.write(chunk, HEADER_SIZE, length);
        }
        byte[] payload = joined.toByteArray();
        if (payload.length < STATUS_SIZE) {
            return null;
        }
        int outputLength = payload.length - STATUS_SIZE;
        byte[] statusWord = Arrays.copyOfRange(payload, outputLength, payload.length);
        return new CmdResult(StringUtils.byte2HexStringNotEmpty(statusWord),
                Arrays.copyOfRange(payload, 0, outputLength));
    }
}
