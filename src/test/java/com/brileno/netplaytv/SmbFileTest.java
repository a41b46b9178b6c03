package com.brileno.netplaytv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmbFileTest {
    @Test
    public void readsSeeksAndReportsTheShareFile() throws Exception {
        byte[] data = new byte[100];
        // Byte i holds i*7 truncated to 8 bits, so every offset read back is checked against a
        // known value.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        try (FileOutputStream out = new FileOutputStream("/tmp/netplaytv-smb/share/smbfiletest.bin")) {
            out.write(data);
        }
        vssmbfile f = new vssmbfile();
        assertEquals(1, f.smbc_open("smb://127.0.0.1/share/smbfiletest.bin"));
        assertEquals(100, f.smbc_fsize());
        assertArrayEquals(Arrays.copyOf(data, 60), f.smbc_read(60));
        assertEquals(60, f.smbc_lastread());
        // A short read at the end: the buffer keeps its size, lastread gives the count.
        assertArrayEquals(Arrays.copyOfRange(data, 60, 120), f.smbc_read(60));
        assertEquals(40, f.smbc_lastread());
        // Seeks count from the start, the current position or the end (whence 0, 1, 2).
        assertEquals(10, f.smbc_lseek(10, 0));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 15), f.smbc_read(5));
        // After reading 10–14 the position is 15, and 15 + 5 = 20.
        assertEquals(20, f.smbc_lseek(5, 1));
        // From the end of the 100-byte file, 100 − 10 = 90.
        assertEquals(90, f.smbc_lseek(-10, 2));
        assertArrayEquals(Arrays.copyOfRange(data, 90, 95), f.smbc_read(5));
        assertEquals(0, f.smbc_close());

        // Opening a path that does not exist gives -1 instead of 1.
        assertEquals(-1, new vssmbfile().smbc_open("smb://127.0.0.1/share/smbfiletest-missing.bin"));
    }
}
