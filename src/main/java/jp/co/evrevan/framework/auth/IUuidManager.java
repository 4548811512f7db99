/*
 * Contract for keeping an app UUID and a shared UUID in encrypted KeyStorage files. After init
 * supplies the context, key string, IV, service, access group and shared key, callers read, reset
 * or set either UUID, check which files exist, including older files kept for migration, and reach
 * the private, private external and shared storages directly. Only the setters and storage getters
 * declare KeyStorageException.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

/**
 * アプリのUUIDを管理する。
 */
public interface IUuidManager
{
    public void init(Context context, String crypt_key, byte[] iv,
                     String service, String access_group, String shared_key);

    public boolean isFindUUIDFile();

    public boolean isFindSharedUUIDFile();

    public boolean isCompatiblePrivateKeyStorage();

    public boolean isCompatiblePrivateExternalKeyStorage();

    public boolean isCompatibleSharedKeyStorage();

    /*** For Migration ***/
    public boolean isFindPrivateFile();

    public boolean isFindPrivateExternalFile();

    public boolean isFindSharedFile();

    public String getUUID();

    public String getSharedUUID();

    public String resetUUID();

    public String resetSharedUUID();

    public void setUUID(String uuid) throws KeyStorageException;

    public void setSharedUUID(String uuid) throws KeyStorageException;

    public KeyStorage getPrivateKeyStorage() throws KeyStorageException;

    public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException;

    public KeyStorage getSharedKeyStorage() throws KeyStorageException;

    public void clearCache();
}
