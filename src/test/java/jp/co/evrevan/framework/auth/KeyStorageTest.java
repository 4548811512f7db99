/*
 * Checks KeyStorage under Robolectric: values must survive into a fresh instance on internal and
 * '/'-prefixed external paths, copyTo must save its target, a different service must be refused,
 * and unmounted external storage must block writes. setUp mounts external storage before each
 * test, so tests start mounted unless they change the state themselves.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStorageTest
{
    /**
     * Fixed IV so every instance here encrypts and decrypts compatibly.
     */
    private static final byte[] IV = Utility.digestMD5("iv");
    private static final String IDENTITY = "device-key";

    private Context context;
    private String external;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = new File(Environment.getExternalStorageDirectory(), "app/storage").getAbsolutePath();
    }

    private KeyStorage open(String filename, String service) throws KeyStorageException
    {
        return new KeyStorage(context, filename, service, IV, IDENTITY, KeyStorage.Permission.R);
    }

    private void assertValuesSurvive(String filename) throws Exception
    {
        KeyStorage storage = open(filename, "service");
        // A missing file gives an empty store, and get returns "" rather than null.
        assertEquals("", storage.get("_uuid"));
        storage.set("_uuid", "first");
        storage.set("_app_uuid", "app");
        // Overwriting _uuid checks that the file holds the latest value, not the first.
        storage.set("_uuid", "second");

        // A new instance has only the file to read from.
        KeyStorage reopened = open(filename, "service");
        assertEquals("second", reopened.get("_uuid"));
        assertEquals("app", reopened.get("_app_uuid"));
    }

    @Test
    public void innerValuesSurviveNewInstance() throws Exception
    {
        assertValuesSurvive("storage");
        assertTrue(context.getFileStreamPath("storage").isFile());
    }

    @Test
    public void externalValuesSurviveNewInstance() throws Exception
    {
        assertValuesSurvive(external);
        assertTrue(new File(external).isFile());
    }

    @Test
    public void copyToSavesTarget() throws Exception
    {
        KeyStorage source = open("source", "service");
        source.set("_app_uuid", "copied");
        // The final check opens yet another instance, so the value must come from the file copyTo
        // saved.
        source.copyTo(open(external, "service"));

        assertEquals("copied", open(external, "service").get("_app_uuid"));
    }

    @Test
    public void otherServiceRefused() throws Exception
    {
        open("storage", "service").set("_uuid", "value");
        try {
            // Only the service differs, so the AES key differs and the constructor must throw
            // while loading the existing file.
            open("storage", "other service");
            fail("opened with another service");
        }
        catch (KeyStorageException e) {
            // expected
        }
    }

    @Test
    public void writeRefusedWhileUnmounted() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            // Opening succeeds since no file exists yet; the failure must come from the write
            // inside set.
            open(external, "service").set("_uuid", "value");
            fail("written while unmounted");
        }
        catch (KeyStorageException e) {
            // The refused write must leave no file behind.
            assertFalse(new File(external).exists());
        }
    }
}
