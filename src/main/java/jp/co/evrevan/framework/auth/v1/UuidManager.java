/*
 * Keeps an app-scoped UUID and a group-shared UUID on disk through KeyStorage files, with an
 * in-memory cache in front of both. The app UUID is written under the "_app_uuid" key to a private
 * file and to a backup file in an external-storage directory named after the package. The shared
 * UUID goes under "_uuid" to a file whose location and IV depend on service, access_group and
 * shared_key. File names and IVs are MD5 digests derived from the package name and a device key
 * built from ANDROID_ID and the serial. Storages and derived values are created lazily and
 * memoised until clearCache, which init runs, empties them.
 */
package jp.co.evrevan.framework.auth.v1;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.UUID;

import jp.co.evrevan.framework.auth.Debug;
import jp.co.evrevan.framework.auth.IUuidManager;
import jp.co.evrevan.framework.auth.KeyStorage;
import jp.co.evrevan.framework.auth.KeyStorageException;
import jp.co.evrevan.framework.auth.Utility;

/**
 * Each cached String field uses "" to mean not yet computed, and each cached byte array uses null,
 * so a lookup whose real result is "" is recomputed on every call.
 */
public class UuidManager implements IUuidManager
{
    private Context     context           	= null;
	
	// init
	private String      crypt_key           = "";
    private byte[]      iv                  = new byte[0];
    private String      service				= "";
    private String      access_group		= "";
    private String      shared_key			= "";
	
	// cache
	private String      android_id 			= "";
    private String      serial     			= "";
    private String      device_key 			= "";
    private String      package_name 		= "";
    private String      uuid      			= "";
    private String      shared_uuid			= "";

	// path cache
    private String      private_file_path   = "";
	/**
	 * The IV fields hold MD5 digests, and their hex form also becomes the file name, so an IV and
	 * its file path always change together.
	 */
	private byte[]      private_iv			= null;
    private String      private_old_file_path = "";
	private byte[]      private_old_iv		  = null;
	
	private String      private_external_path            = "";
	private String      private_external_file_path       = "";
	private byte[]      private_external_iv				 = null;
	private String      private_external_old_file_path   = "";
	private byte[]      private_external_old_iv			 = null;
	
    private String      shared_path              = "";
    private String      shared_file_path         = "";
	
	// storage
	private KeyStorage	private_key_storage           = null;
	private KeyStorage	private_external_key_storage  = null;
    private KeyStorage  shared_key_storage            = null;
    /**
     * Lock object that guards only the lazy creation of shared_key_storage in getSharedKeyStorage.
     */
    private final Object sync_shared_key_storage      = new Object();

	/*** Implements IUuidManager Start ***/
    public UuidManager(Context context, String crypt_key, byte[] iv,
                       String service, String access_group, String shared_key)
    {
        init(context, crypt_key, iv, service, access_group, shared_key);
    }

	@Override
    public void init(Context context, String crypt_key, byte[] iv,
                     String service, String access_group, String shared_key)
	{
        this.context       = context;
		
        this.crypt_key     = crypt_key;
        this.iv            = iv;
		this.service	   = service;
		this.access_group  = access_group;
		this.shared_key    = shared_key;
		
		// Clearing here forces every derived path, IV, device key and storage to be rebuilt from
		// the new context and keys, so a later init on the same instance drops any storages opened
		// before.
		clearCache();
	}
	
	@Override
    public boolean isFindUUIDFile()
	{
        // True if any of the five candidate files exists: the current and legacy private files,
        // the current and legacy external backups, or the shared file. When access_group is
        // "private", the shared path equals the private path, so that last check repeats the first
        // one.
        return Utility.getFile(this.context, getPrivateFilePath())        .isFile()
			|| Utility.getFile(this.context, getPrivateOldFilePath())     .isFile()
			|| Utility.getFile(this.context, getPrivateExternalFilePath()).isFile()
			|| Utility.getFile(this.context, getPrivateExternalOldFilePath()).isFile()
			|| Utility.getFile(this.context, getSharedFilePath())         .isFile();
	}
	
	@Override
    public boolean isFindSharedUUIDFile()
	{
        return Utility.getFile(this.context, getSharedFilePath()).isFile();
	}
	
	@Override
    public boolean isCompatiblePrivateKeyStorage()
	{
		// The three compatibility checks report false unconditionally in this implementation.
		return false;
    }
	
	@Override
    public boolean isCompatiblePrivateExternalKeyStorage()
	{
		return false;
	}
	
	@Override
    public boolean isCompatibleSharedKeyStorage()
	{
		return false;
	}
	/*** Implements IUuidManager End ***/
	/*** Implements IUuidManager For Migration Start ***/
	@Override
    public boolean isFindPrivateFile()
	{
        return Utility.getFile(this.context, getPrivateFilePath()        ).isFile()
			|| Utility.getFile(this.context, getPrivateOldFilePath()     ).isFile();
	}
	
	@Override
	public boolean isFindPrivateExternalFile()
	{
        return Utility.getFile(this.context, getPrivateExternalFilePath()   ).isFile()
			|| Utility.getFile(this.context, getPrivateExternalOldFilePath()).isFile();
	}
	
	@Override
    public boolean isFindSharedFile()
	{
        return Utility.getFile(this.context, getSharedFilePath()).isFile();
	}
	
	@Override
	public String getUUID()
	{
		// An empty cache means the lookup runs. Once a non-empty value is cached, later calls
		// return it without touching storage until clearCache or resetUUID changes it.
		if (isEmpty(uuid))
		{
			try
		    {
		        // An unmounted external storage becomes a KeyStorageException, which is caught
		        // below, so the call returns the still-empty cache instead of failing.
		        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false){ throw new KeyStorageException("can't write external storage"); }
			
				KeyStorage storage_pri = getPrivateKeyStorage();
				
				// The lookup order is the private file, then the external backup, then the shared
				// UUID, and the first non-empty value wins.
				String p_uuid = isEmpty(storage_pri) ? "" : storage_pri.get("_app_uuid");
				
				Debug.log("get uuid: " + p_uuid);
				Debug.log("    filename: " + (isEmpty(storage_pri) ? "(null)" : storage_pri.getFilename()));
				
				if (isEmpty(p_uuid))
				{
					// 端末へ保存されたUUID取得
					KeyStorage storage_ext = getPrivateExternalKeyStorage();
					
					String pe_uuid = isEmpty(storage_ext) ? "" : storage_ext.get("_app_uuid");
					Debug.log("    filename bkup: " + (isEmpty(storage_ext) ? "(null)" : storage_ext.getFilename()));
					
					if (isEmpty(pe_uuid))
					{
						// 共有ストレージに保存されたUUID取得
						String s_uuid = getSharedUUID();
						Debug.log("get shared uuid: " + s_uuid);
						
						// getSharedUUID creates and stores a random shared UUID when none exists.
						// This exception, which is not caught here and reaches the caller, is
						// therefore raised only when the shared storage could not be read or
						// written.
						if (isEmpty(s_uuid)){ throw new IllegalStateException("can't get UUID"); }
						
						p_uuid = s_uuid;
					} else {
						p_uuid = pe_uuid;
					}
			
					// Writing the recovered value back to both files brings them in line again;
					// for example, a UUID found only in the external backup is restored to the
					// private file. A write failure is caught below, which skips the assignment
					// and leaves uuid empty for this call.
					storage_pri.set("_app_uuid", p_uuid);
					storage_ext.set("_app_uuid", p_uuid);
					
					Debug.log("uuid reset " + p_uuid);
				}
				
				uuid = p_uuid;
				
			} catch (KeyStorageException e) {
				e.printStackTrace();
			}
			
			return uuid;
		}
		
		return uuid;
	}
	
	@Override
	public String getSharedUUID()
	{
		// Follows the same pattern as getUUID but on the "_uuid" key. An empty read triggers
		// resetSharedUUID, which both generates and persists a new value.
		if (this.shared_uuid == null || this.shared_uuid.equals(""))
		{
			try
		    {
		        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false){ throw new KeyStorageException("can't write external storage"); }
                this.shared_uuid = getSharedKeyStorage().get("_uuid");

                if(isEmpty(this.shared_uuid)) resetSharedUUID();
			} catch (KeyStorageException e) {
				e.printStackTrace();
				this.shared_uuid = "";
			}
		}
		
		return this.shared_uuid;
	}
	
	@Override
	public String resetUUID()
	{
		Debug.log("reset uuid");
		Debug.log("old uuid : " + uuid);
		// A fresh random version-4 UUID replaces the cache before it is written to the private
		// file and then to the external backup.
		uuid = UUID.randomUUID().toString();
		Debug.log("new uuid : " + uuid);

		try
		{
            getPrivateKeyStorage()        .set("_app_uuid", uuid);
            getPrivateExternalKeyStorage().set("_app_uuid", uuid);
		} catch (KeyStorageException e) {
			e.printStackTrace();
			// On a write failure the cache is emptied and "" is returned, so the next getUUID
			// reloads from disk. The private file may already hold the new value if only the
			// backup write failed.
			uuid = "";
		}
		
		return uuid;
	}
	
	@Override
	public String resetSharedUUID()
	{
		Debug.log("reset shared uuid");
		Debug.log("old shared uuid : " + shared_uuid);
		// If setSharedUUID throws, the cache becomes "" and "" is returned, so callers can detect
		// the failure by the empty result.
		shared_uuid = UUID.randomUUID().toString();
		Debug.log("new shared uuid : " + shared_uuid);

		try
		{
            setSharedUUID(shared_uuid);
		} catch (KeyStorageException e) {
			e.printStackTrace();
			shared_uuid = "";
		}
		
		return shared_uuid;
	}
	
	@Override
	public void setUUID(String uuid) throws KeyStorageException
	{
		try
		{
			// Writes both files but leaves the uuid cache unchanged, so getUUID keeps returning
			// any previously cached value until clearCache or resetUUID runs.
			getPrivateKeyStorage().set("_app_uuid", uuid);
            getPrivateExternalKeyStorage().set("_app_uuid", uuid);
            
		} catch (KeyStorageException e) {
			e.printStackTrace();
			// The original exception is only printed; the rethrown one carries a fixed message and
			// no cause.
			throw new KeyStorageException("set uuid failed exception");
		}
	}
	
	@Override
	public void setSharedUUID(String uuid) throws KeyStorageException
	{
        try
        {
            // Like setUUID, this writes the file without updating the shared_uuid cache.
            getSharedKeyStorage().set("_uuid", uuid);
        } catch (KeyStorageException e) {
            e.printStackTrace();
            throw new KeyStorageException("set shared uuid failed exception");
        }
	}
	
	@Override
	public KeyStorage getPrivateKeyStorage() throws KeyStorageException
	{
		if (private_key_storage == null)
		{
			// There are three cases. If the current file exists, it is opened. If only the legacy
			// file exists, both are opened and the legacy contents are copied into the store at
			// the current path. If neither exists, a store is created at the current path.
			// Evaluating getPrivateFilePath first also fills package_name, which getPrivateOldIv
			// reads directly.
			if (Utility.getFile(this.context, getPrivateFilePath()).isFile())
			{
                private_key_storage = tryCreateKeyStorage(getPrivateFilePath(), this.getPackageName(), this.getPrivateIv(), this.getDeviceKey());
			} else {
				if (Utility.getFile(this.context, getPrivateOldFilePath()).isFile())
				{
					Debug.log("old file: " + getPrivateOldFilePath());
                    KeyStorage old_storage = tryCreateKeyStorage(getPrivateOldFilePath(), this.getPackageName(), this.getPrivateOldIv(), this.getDeviceKey());
                    KeyStorage pri_storage = tryCreateKeyStorage(getPrivateFilePath()   , this.getPackageName(), this.getPrivateIv()   , this.getDeviceKey());
					
					// 過去のデータ移動
					old_storage.copyTo(pri_storage);
					
					private_key_storage = pri_storage;
				} else {
                    private_key_storage = tryCreateKeyStorage(getPrivateFilePath(), this.getPackageName(), this.getPrivateIv(), this.getDeviceKey());
				}
			}
		}
		
		return private_key_storage;
	}
	
	
	@Override
	public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException
	{
		if (private_external_key_storage == null)
		{
			// Mirrors getPrivateKeyStorage for the external backup directory, including the copy
			// from the legacy file.
			if (Utility.getFile(this.context, getPrivateExternalFilePath()).isFile())
			{
                private_external_key_storage = tryCreateKeyStorage(getPrivateExternalFilePath(), this.getPackageName(), this.getPrivateExternalIv(), this.getDeviceKey());
            } else {
				if (Utility.getFile(this.context, getPrivateExternalOldFilePath()).isFile())
				{
					Debug.log("old file: " + getPrivateExternalOldFilePath());
                    KeyStorage old_storage = tryCreateKeyStorage(getPrivateExternalOldFilePath(), this.getPackageName(), this.getPrivateExternalOldIv(), this.getDeviceKey());
                    KeyStorage pri_storage = tryCreateKeyStorage(getPrivateExternalFilePath()   , this.getPackageName(), this.getPrivateExternalIv()   , this.getDeviceKey());
					
					// 過去のデータ移動
					old_storage.copyTo(pri_storage);
					
					private_external_key_storage = pri_storage;
                } else {
                    private_external_key_storage = tryCreateKeyStorage(getPrivateExternalFilePath(), this.getPackageName(), this.getPrivateExternalIv(), this.getDeviceKey());
				}
			}
		}
		
		return private_external_key_storage;
	}

	private KeyStorage tryCreateKeyStorage(String path, String service, byte[] iv, String identity) throws KeyStorageException
    {
        // Every file-backed store built here uses the package name as its service string and the
        // device key as its identity, and is opened with Permission.R.
        return new KeyStorage(context, path, service, iv, identity, KeyStorage.Permission.R);
    }
	
	@Override
    public KeyStorage getSharedKeyStorage() throws KeyStorageException
	{
		synchronized(sync_shared_key_storage)
		{
			if (shared_key_storage == null)
			{
				// With access_group "private", the shared store is the private store itself, so
				// "_uuid" and "_app_uuid" end up in one file. Otherwise the IV is the MD5 of
				// service, access_group and device key, the file name's digest also includes
				// shared_key, and shared_key is passed as the store's service.
				if ("private".equals(access_group))
				{
					// ストレージ作成マシン固有アクセス
					Debug.log("load shared key storage: private keychain storage");
					shared_key_storage = getPrivateKeyStorage();
				} else {
					// グループ共有アクセス
					byte[] shared_iv    = Utility.digestMD5(service + access_group + getDeviceKey());
					Debug.log("load shared key storage: " + getSharedFilePath());
                    shared_key_storage = new KeyStorage(this.context, getSharedFilePath(), shared_key, shared_iv, getDeviceKey(), KeyStorage.Permission.R);
				}
			}
			
			return shared_key_storage;
		}
	}

    @Override
    public void clearCache()
    {
        android_id     	  = "";
        serial         	  = "";
        device_key     	  = "";
        package_name   	  = "";
        uuid           	  = "";
        shared_uuid		  = "";

        private_file_path = "";
		private_iv		  = null;
        private_old_file_path = "";
		private_old_iv        = null;
		
		private_external_path             = "";
		private_external_file_path        = "";
		private_external_iv               = null;
		private_external_old_file_path    = "";
		private_external_old_iv    		  = null;
    	
    	shared_path                  = "";
    	shared_file_path             = "";
		
		private_key_storage           = null;
		private_external_key_storage  = null;
        shared_key_storage            = null;
    }
	/*** Implements IUuidManager End ***/



	/*** Private methods Start ***/
	private String getPrivatePath()
	{
        return "";
	}
	
	/**
	 * UUIDの保存パス.
	 */
	private String getPrivateFilePath()
	{
		if (private_file_path.equals(""))
		{
            // getPrivatePath yields "", so the private path is just the hex-encoded IV, which
            // callers pass to Utility.getFile together with the context.
            private_file_path = getPrivatePath() + Utility.hexString_old(getPrivateIv());
		}
		
		return private_file_path;
	}

	private byte[] getPrivateIv()
	{
		if (private_iv == null)
		{
			// Uses the same formula as getPrivateExternalIv, so the private file and the external
			// backup share a file name and differ only by directory.
			private_iv = Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
		}
		
		return private_iv;
	}
	
	/**
	 * UUIDの保存パス.
	 */
	private String getPrivateOldFilePath()
	{
		if (private_old_file_path.equals(""))
		{
            private_old_file_path = getPrivatePath() + Utility.hexString_old(getPrivateOldIv());
		}
		
		return private_old_file_path;
	}

	private byte[] getPrivateOldIv()
	{
		if (private_old_iv == null)
		{
			// The legacy IV hashes the package name alone, without the device key. It reads the
			// cached field, so getPackageName must have run first.
			private_old_iv = Utility.digestMD5(package_name.getBytes());
		}
		
		return private_old_iv;
	}
	
	private String getPrivateExternalPath()
	{
		if (private_external_path.equals(""))
		{
			// For example, an app whose package name is a.b gets the directory a.b/ directly under
			// the external storage root.
			private_external_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/";
		}
		
		return private_external_path;
	}
	
	/**
	 * UUIDの保存パス.
	 */
	private String getPrivateExternalFilePath()
	{
		if (private_external_file_path.equals(""))
		{
            private_external_file_path = getPrivateExternalPath() + Utility.hexString_old(getPrivateExternalIv());
		}
		
		return private_external_file_path;
	}

	private byte[] getPrivateExternalIv()
	{
		if (private_external_iv == null)
		{
			private_external_iv = Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
		}
		
		return private_external_iv;
	}
	
	/**
	 * UUIDの保存パス.
	 */
	private String getPrivateExternalOldFilePath()
	{
		if (private_external_old_file_path.equals(""))
		{
            private_external_old_file_path = getPrivateExternalPath() + Utility.hexString_old(getPrivateExternalOldIv());
		}
		
		return private_external_old_file_path;
	}

	private byte[] getPrivateExternalOldIv()
	{
		if (private_external_old_iv == null)
		{
			// Works like getPrivateOldIv: it hashes only the cached package_name field, which must
			// already be filled.
			private_external_old_iv = Utility.digestMD5(package_name.getBytes());
		}
		
		return private_external_old_iv;
	}
    
    private String getSharedPath()
	{
		if (shared_path.equals(""))
		{
			if ("private".equals(access_group))
			{
				shared_path = getPrivatePath();
			} else {
				// The directory is named after service under the external storage root, so every
				// app using the same service string resolves to the same directory.
				shared_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + service + "/";
			}
		}
        
        return shared_path;
	}
	
	private String getSharedFilePath()
	{
		if (shared_file_path.equals(""))
		{
			if ("private".equals(access_group))
			{
				shared_file_path = getPrivateFilePath();
			} else {
				shared_file_path = getSharedPath()
                    + Utility.hexString_old(Utility.digestMD5(shared_key + service + access_group + getDeviceKey()));
			}
		}
        
        return shared_file_path;
	}
	
	private String getAndroidId()
	{
		if (android_id.equals(""))
		{
			android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Debug.log(android_id);
		}
        
		return android_id;
	}
    
    private String getSerial()
	{
		if (serial.equals(""))
		{
			// The serial depends on the platform level. On API 29 (Q) and later it is always
			// Build.UNKNOWN. On API 28 with targetSdkVersion of at least 28, it comes from
			// Build.getSerial() if READ_PHONE_STATE is granted, and is UNKNOWN otherwise. In all
			// other cases the Build.SERIAL field is used; for instance, API 28 with
			// targetSdkVersion 27 reads Build.SERIAL.
			if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)
			{
				serial = Build.UNKNOWN;
			}
			else if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT
					&& Build.VERSION_CODES.P <= context.getApplicationInfo().targetSdkVersion)
			{
				if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				{
					serial = Build.getSerial();
				} else {
					Debug.log("permission not found : READ_PHONE_STATE");
					serial = Build.UNKNOWN;
				}
			}
			else
			{
				serial = Build.SERIAL;
			}
		}

		return serial;
	}
	
	private String getDeviceKey()
	{
		// The key is the hex form of SHA-1 over ANDROID_ID concatenated with the serial. On API 29
		// and later the serial part is the fixed UNKNOWN value, so the key varies only with
		// ANDROID_ID. Any change to either input changes every derived IV and path, so previously
		// written files are no longer found.
		if (device_key.equals("")){ device_key = Utility.hexString_old(Utility.digestSHA1(getAndroidId() + getSerial())); }
        
		return device_key;
	}
	
	private String getPackageName()
	{
		if (package_name.equals("")){ package_name = context.getPackageName(); }
        
        return package_name;
	}
    
    private static boolean isEmpty(Object obj)
    {
        // Treats null, an empty String and Boolean.FALSE as empty. Other objects count as empty
        // only if their own equals matches "" or false.
        return obj == null || obj.equals("") || obj.equals(false);
    }
	/*** Private methods End ***/
}
