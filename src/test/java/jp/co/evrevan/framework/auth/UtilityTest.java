/*
 * Checks that an external write while storage is unmounted throws ExternalStorageException and
 * leaves no file. fail runs only if the write returns normally, so a false return without an
 * exception also fails the test.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest
{
    @Test
    public void externalWriteRefusedWhileUnmounted() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "app/data");
        try {
            Utility.writeExtralFiledata(file.getAbsolutePath(), new byte[] { 1, 2, 3 });
            fail("written while unmounted");
        }
        catch (ExternalStorageException e) {
            // No file may exist at all, not even a partly written one.
            assertFalse(file.exists());
        }
    }
}
