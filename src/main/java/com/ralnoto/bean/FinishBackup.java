/*
 * Read-only holder of an integer checksum with no setter, so it stays 0 unless filled without
 * calling a method here.
 */
package com.ralnoto.bean;

public class FinishBackup {

    private int checksum;

    public int getChecksum() {
        return this.checksum;
    }
}
