/*
 * Checks that PackSF2 buffers read back through parsePackdata whether or not the writer's secure
 * flag is set, and that foreign bytes, short or empty buffers and a different header key make
 * parsing return false.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackSF2Test
{
    private static final String KEY = "device-key";

    private static byte[] packAll(boolean secure)
    {
        PackSF2 pack = new PackSF2(KEY, secure);
        pack.addFile("name", "first");
        // The expected file list omits "unset", so a null value must leave no entry.
        pack.addFile("unset", (byte[]) null);
        pack.addFile("count", 1234567);
        pack.addFile("flag", true);
        pack.addFile("off", false);
        pack.addFileLong("time", 9876543210123L);
        // Replacing "name" must change its value but keep it first in the list.
        pack.addFile("name", "replaced value");
        return pack.PutFiles();
    }

    private static void assertRoundTrip(boolean secure)
    {
        // The reader uses the one-argument constructor for both flags, so the flag must not change
        // what a reader needs.
        PackSF2 read = new PackSF2(KEY);
        assertTrue(read.parsePackdata(packAll(secure)));
        assertArrayEquals(new String[] { "name", "count", "flag", "off", "time" }, read.getFilelist());
        assertEquals("replaced value", read.getPackDataString("name"));
        assertEquals(1234567, read.getPackDataInt("count"));
        assertTrue(read.getPackDataBool("flag"));
        assertFalse(read.getPackDataBool("off"));
        assertEquals(9876543210123L, read.getPackDataLong("time"));
        // Missing keys read as "" rather than null.
        assertEquals("", read.getPackDataString("absent"));
    }

    @Test
    public void roundTripWithSecureFlag()
    {
        assertRoundTrip(true);
    }

    @Test
    public void roundTripWithoutSecureFlag()
    {
        assertRoundTrip(false);
    }

    @Test
    public void refusesOtherDataAndOtherHeaderKey()
    {
        PackSF2 read = new PackSF2(KEY);
        assertFalse(read.parsePackdata("not a PackSF2 buffer at all".getBytes()));
        assertFalse(read.parsePackdata(new byte[3]));
        assertFalse(read.parsePackdata(new byte[0]));
        // Same bytes, other header key: must be refused.
        assertFalse(new PackSF2("other-key").parsePackdata(packAll(true)));
    }
}
