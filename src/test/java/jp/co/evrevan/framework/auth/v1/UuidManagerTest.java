/*
 * Tests UuidManager under Robolectric by building managers with identical key material, changing
 * files or storage state between them, and checking what a fresh manager reads back. setUp mounts
 * external storage and fixes ANDROID_ID before each test, so every manager sees the same device
 * values.
 */
package jp.co.evrevan.framework.auth.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.evrevan.framework.auth.KeyStorage;
import jp.co.evrevan.framework.auth.Utility;

@RunWith(RobolectricTestRunner.class)
public class UuidManagerTest
{
    private static final String ANDROID_ID = "9774d56d682e549c";

    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    private UuidManager manager(String access_group)
    {
        return new UuidManager(context, "crypt key", Utility.digestMD5("iv"), "service", access_group, "shared key");
    }

    private UuidManager manager()
    {
        return manager("group");
    }

    /**
     * Resolves names through the same Utility.getFile call the KeyStorage constructor uses, so it
     * finds the file that storage reads.
     */
    private static File file(KeyStorage storage)
    {
        return Utility.getFile(RuntimeEnvironment.getApplication(), storage.getFilename());
    }

    @Test
    public void getUUIDCreatesAndKeepsTheAppUUID() throws Exception
    {
        UuidManager first = manager();
        String uuid = first.getUUID();

        // 36 is the length of a UUID in its usual text form: 32 hex digits plus 4 hyphens.
        assertEquals(36, uuid.length());
        // On first use the app UUID is also expected to become the shared UUID.
        assertEquals(first.getSharedUUID(), uuid);
        assertTrue(file(first.getPrivateKeyStorage()).isFile());
        assertTrue(file(first.getPrivateExternalKeyStorage()).isFile());
        assertEquals(uuid, manager().getUUID());
    }

    @Test
    public void getUUIDGivesNothingWhileExternalStorageIsUnmounted()
    {
        // Unmounted before the manager exists, so its first getUUID already sees no external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        UuidManager unmounted = manager();

        // The expected result is an empty string, not an exception, and no UUID file counts as
        // found.
        assertEquals("", unmounted.getUUID());
        assertFalse(unmounted.isFindUUIDFile());
    }

    @Test
    public void restoresFromTheExternalCopyThenFromTheSharedUUID() throws Exception
    {
        UuidManager first = manager();
        first.setUUID("restored");
        String shared = first.getSharedUUID();
        File private_file = file(first.getPrivateKeyStorage());
        File external_file = file(first.getPrivateExternalKeyStorage());

        // With the private file gone, the value must come from the external copy, and the private
        // file must be written again.
        assertTrue(private_file.delete());
        assertEquals("restored", manager().getUUID());
        assertTrue(private_file.isFile());

        // With both app copies gone, the shared UUID is the only remaining source.
        assertTrue(private_file.delete());
        assertTrue(external_file.delete());
        assertEquals(shared, manager().getUUID());
    }

    @Test
    public void resetAndSetTheAppUUID() throws Exception
    {
        UuidManager first = manager();
        String old_uuid = first.getUUID();
        // resetUUID returns the new value and must persist it for the next manager.
        String new_uuid = first.resetUUID();

        assertNotEquals(old_uuid, new_uuid);
        assertEquals(new_uuid, manager().getUUID());

        first.setUUID("set value");
        UuidManager second = manager();
        // Reading _app_uuid directly shows setUUID wrote both the private and the external copy.
        assertEquals("set value", second.getPrivateKeyStorage().get("_app_uuid"));
        assertEquals("set value", second.getPrivateExternalKeyStorage().get("_app_uuid"));
    }

    @Test
    public void sharedUUIDPerServiceAndAccessGroup() throws Exception
    {
        UuidManager first = manager();
        String shared = first.getSharedUUID();

        assertEquals(36, shared.length());
        assertEquals(shared, manager().getSharedUUID());

        String reset = first.resetSharedUUID();
        assertNotEquals(shared, reset);
        assertEquals(reset, manager().getSharedUUID());

        first.setSharedUUID("set value");
        assertEquals("set value", manager().getSharedUUID());

        UuidManager private_group = manager("private");
        // With the access group "private" the shared storage must be the very same object as the
        // private one.
        assertSame(private_group.getPrivateKeyStorage(), private_group.getSharedKeyStorage());
    }

    @Test
    public void migratesTheOldLayout() throws Exception
    {
        String package_name = context.getPackageName();
        // Rebuilds the old layout: IV is digestMD5 of the package name, file name is its
        // hexString_old form, service is the package name, and the device key is hexString_old of
        // digestSHA1 of ANDROID_ID plus Build.UNKNOWN.
        byte[] old_iv = Utility.digestMD5(package_name);
        String old_name = Utility.hexString_old(old_iv);
        String external_old_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + package_name + "/" + old_name;
        String device_key = Utility.hexString_old(Utility.digestSHA1(ANDROID_ID + Build.UNKNOWN));

        new KeyStorage(context, old_name, package_name, old_iv, device_key, KeyStorage.Permission.R)
                .set("_app_uuid", "private old");
        UuidManager first = manager();
        // The manager must take the old value and store it under a new name, where a fresh manager
        // then finds it.
        assertEquals("private old", first.getUUID());
        assertNotEquals(old_name, first.getPrivateKeyStorage().getFilename());
        assertEquals("private old", manager().getPrivateKeyStorage().get("_app_uuid"));

        // Removing both the new and the old private file leaves the old external file as the only
        // source.
        assertTrue(file(first.getPrivateKeyStorage()).delete());
        assertTrue(context.getFileStreamPath(old_name).delete());
        new KeyStorage(context, external_old_path, package_name, old_iv, device_key, KeyStorage.Permission.R)
                .set("_app_uuid", "external old");
        UuidManager second = manager();
        assertEquals("external old", second.getUUID());
        assertNotEquals(external_old_path, second.getPrivateExternalKeyStorage().getFilename());
        assertEquals("external old", manager().getPrivateExternalKeyStorage().get("_app_uuid"));
    }

    @Test
    public void fileChecksAndClearCache() throws Exception
    {
        UuidManager first = manager();
        // All checks come before any get, since getUUID creates the files.
        assertFalse(first.isFindUUIDFile());
        assertFalse(first.isFindPrivateFile());
        assertFalse(first.isFindPrivateExternalFile());
        assertFalse(first.isFindSharedFile());
        assertFalse(first.isFindSharedUUIDFile());

        // A single getUUID is expected to create every file checked below, shared ones included.
        String uuid = first.getUUID();
        assertTrue(first.isFindUUIDFile());
        assertTrue(first.isFindPrivateFile());
        assertTrue(first.isFindPrivateExternalFile());
        assertTrue(first.isFindSharedFile());
        assertTrue(first.isFindSharedUUIDFile());

        manager().setUUID("from another manager");
        // first keeps its in-memory value until clearCache, then reads the one another manager
        // wrote.
        assertEquals(uuid, first.getUUID());
        first.clearCache();
        assertEquals("from another manager", first.getUUID());
    }
}
