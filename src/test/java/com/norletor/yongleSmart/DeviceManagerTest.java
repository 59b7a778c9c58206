/*
 * Checks DeviceManager's static hex and command helpers with fixed inputs, with no device or
 * screen involved.
 */
package com.norletor.yongleSmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DeviceManager's public helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void hexHelpersAndWriteCommand() {
        // The odd trailing digit 7 is dropped, and case and spaces make no difference.
        assertArrayEquals(new byte[]{0x0A, 0x1F, (byte) 0xFF}, DeviceManager.hexStringToBytes("0a 1F ff7"));
        assertNull(DeviceManager.hexStringToBytes(""));
        assertNull(DeviceManager.hexStringToBytes(null));
        // Only the first 2 bytes are converted, each upper-case and followed by a space.
        assertEquals("0A FF ", DeviceManager.bytes2HexString(new byte[]{10, -1, 3}, 2));
        assertEquals("\"mctphone\",\"write\":[{\"adr\":\"D1\",\"val\":1}]", DeviceManager.writeCMD("D1", "1"));
    }
}
