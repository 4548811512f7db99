/*
 * Each instance holds one PackSF2 in memory: the constructor fills it from an existing file, each
 * set writes the whole pack back, and copyTo copies into another instance and saves only that one.
 * Load and save use one key and IV, so opening a file written under another service throws.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * キーと値の組を暗号化したファイルに保存するストレージ。
 * 中身はPackSF2形式(ヘッダ用キーは端末キー)で、AES/CBCで暗号化する。
 * ファイル名が'/'で始まる場合は外部ストレージ、それ以外はアプリの内部ストレージ。
 */
public class KeyStorage
{
    public enum Permission
    {
        R
    }

    /**
     * PKCS5 padding accepts data of any length; decryption needs the same IV that encryption used.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final Context context;
    private final String filename;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final PackSF2 pack;

    /**
     * @param   filename    保存先ファイル名。外部ストレージの場合は先頭に'/'を指定する。
     * @param   service     暗号鍵の元になるサービス名
     * @param   iv          16バイトの初期化ベクトル
     * @param   identity    端末キー。PackSF2のヘッダ用キーと暗号鍵の元になる。
     * @throws  KeyStorageException 既存のファイルを読み込めない、復号できない、解析できない場合
     */
    public KeyStorage(Context context, String filename, String service, byte[] iv,
                      String identity, Permission permission)
            throws KeyStorageException
    {
        this.context = context;
        this.filename = filename;
        // The key depends on both service and identity, so changing either makes existing files
        // unreadable with it.
        this.key = new SecretKeySpec(Utility.digestMD5(service + identity), "AES");
        this.iv = new IvParameterSpec(iv);
        this.pack = new PackSF2(identity);

        // A missing file leaves the pack empty, so get returns "" until the first set creates the
        // file.
        if (Utility.getFile(context, filename).isFile()) {
            load();
        }
    }

    public String getFilename()
    {
        return filename;
    }

    /**
     * @return  値。無い場合は空文字列。
     */
    public String get(String key)
    {
        return pack.getPackDataString(key);
    }

    /**
     * 値を設定して、すぐにファイルへ保存する。
     */
    public void set(String key, String value) throws KeyStorageException
    {
        // The value reaches memory first, so if save throws, get still returns it while the file
        // keeps the old value.
        pack.addFile(key, value);
        save();
    }

    /**
     * すべての値を指定したストレージにコピーして、コピー先を保存する。
     */
    public void copyTo(KeyStorage target) throws KeyStorageException
    {
        pack.copyTo(target.pack);
        target.save();
    }

    private void load() throws KeyStorageException
    {
        byte[] data;
        try {
            // Read and decrypt failures are logged, then replaced by an exception naming only the
            // file, so the cause appears only in the log.
            data = crypt(Cipher.DECRYPT_MODE, Utility.readFiledata(context, filename));
        }
        catch (Exception e) {
            Debug.logException(e);
            throw new KeyStorageException("read failed: " + filename);
        }
        // Decrypting can succeed yet give bytes PackSF2 rejects, such as a buffer whose header key
        // differs from identity.
        if (!pack.parsePackdata(data)) {
            throw new KeyStorageException("parse failed: " + filename);
        }
    }

    private void save() throws KeyStorageException
    {
        boolean written;
        try {
            byte[] data = crypt(Cipher.ENCRYPT_MODE, pack.PutFiles());
            if (filename.startsWith("/")) {
                written = Utility.writeExtralFiledata(filename, data);
            }
            else {
                written = Utility.writeInnerFiledata(context, filename, data);
            }
        }
        catch (Exception e) {
            Debug.logException(e);
            throw new KeyStorageException("write failed: " + filename);
        }
        // Writers signal failure by throwing or by returning false; both end as the same
        // exception.
        if (!written) {
            throw new KeyStorageException("write failed: " + filename);
        }
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, iv);
        return cipher.doFinal(data);
    }
}
