/*
 * Runs UuidManager once and prints what it produces: both UUIDs, the three storage file names, and
 * the app UUID read by a second manager built with the same arguments, which should match the
 * first.
 */
package jp.co.evrevan.framework.auth.v1;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.evrevan.framework.auth.Utility;

/**
 * The calling app's part: Robolectric stands in for the Android device.
 * Run with: mvn -q test -Dtest=UuidManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UuidManagerExample
{
    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed ANDROID_ID keeps the device values equal for both managers.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // The same key, IV, service, group and shared key are passed again below, as the second
        // manager must decrypt what this one wrote.
        UuidManager manager = new UuidManager(context, "crypt key", Utility.digestMD5("iv"),
                "com.example.service", "com.example.group", "example shared key");
        System.out.println("app UUID:         " + manager.getUUID());
        System.out.println("shared UUID:      " + manager.getSharedUUID());
        System.out.println("private file:     " + manager.getPrivateKeyStorage().getFilename());
        System.out.println("external file:    " + manager.getPrivateExternalKeyStorage().getFilename());
        System.out.println("shared file:      " + manager.getSharedKeyStorage().getFilename());

        // A separate instance shows the UUID comes back from storage, not from the first manager's
        // memory.
        UuidManager again = new UuidManager(context, "crypt key", Utility.digestMD5("iv"),
                "com.example.service", "com.example.group", "example shared key");
        System.out.println("read back:        " + again.getUUID());
    }
}
