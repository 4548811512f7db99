/*
 * Static helpers for the auth package: little-endian conversion between ints or longs and byte
 * arrays, byte comparison, default-charset encoding, MD5 and SHA-1 digests with two hex formats,
 * and Android file access. Reads treat a name starting with '/' as an absolute path and any other
 * name as a file in the app's private file directory, and they drain streams in 64 KiB chunks.
 * Writes go through a FileOutputStream helper that waits about one second for an exclusive lock.
 * Callers either write a temporary file and rename it over the target or write the target
 * directly.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility
{
    public interface IReadDataListener
    {
        /**
         * Receives each chunk read; the array length equals size.
         */
        public void onReadData(byte[] data, int size);
    }

    /** intをリトルエンディアンのバイト列に変換する。 */
    public static final byte[] int2byte_l(
            int lInt,
            byte[] lpDst,
            int lDstpos)
    {
        // Without a destination, a new four-byte array is made, so lDstpos must then be 0; a
        // supplied array needs four bytes free from lDstpos.
        if (lpDst == null) {
            lpDst = new byte[4];
        }
        for (int i = 0; i < 4; i++) {
            // Least significant byte first: 0x12345678 becomes 78 56 34 12.
            lpDst[lDstpos + i] = (byte) (lInt >>> (i * 8) & 0xff);
        }
        return lpDst;
    }

    public static final byte[] int2byte_l(int lInt)
    {
        return int2byte_l(lInt, null, 0);
    }

    /** longをリトルエンディアンのバイト列に変換する。 */
    public static final byte[] long2byte_l(
            long lLong,
            byte[] lpDst,
            int lDstpos)
    {
        if (lpDst == null) {
            lpDst = new byte[8];
        }
        for (int i = 0; i < 8; i++) {
            lpDst[lDstpos + i] = (byte) ((lLong >>> (i * 8)) & 0xff);
        }
        return lpDst;
    }

    public static final byte[] long2byte_l(long lLong)
    {
        return long2byte_l(lLong, null, 0);
    }

    /** リトルエンディアンのバイト列をintに変換する。 */
    public static final int byte2int_l(byte[] lpSrc, int lSrcpos) {
        int value = 0;
        // Returns -1 for null input or when fewer than four bytes remain from lSrcpos.
        if ((lpSrc == null) || (lpSrc.length < (lSrcpos + 4))) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            // The last byte is shifted into the sign bit: bytes 00 00 00 80 give
            // Integer.MIN_VALUE.
            value += (lpSrc[lSrcpos + i] & 0xff) << (i * 8);
        }
        return value;
    }

    public static final int byte2int_l(byte[] lpSrc)
    {
        return byte2int_l(lpSrc, 0);
    }

    /** リトルエンディアンのバイト列をlongに変換する。 */
    public static final long byte2long_l(byte[] lpSrc, int lSrcpos)
    {
        long value = 0;
        if ((lpSrc == null) || (lpSrc.length < (lSrcpos + 8))) {
            return -1;
        }
        for (int i = 0; i < 8; i++) {
            // The cast to long comes before the shift; an int shift would wrap modulo 32 and lose
            // bytes 4 to 7.
            value += ((long) (lpSrc[lSrcpos + i] & 0xff)) << (i * 8);
        }
        return value;
    }

    public static final long byte2long_l(byte[] lpSrc) {
        return byte2long_l(lpSrc, 0);
    }

    public static final boolean equalBytes(byte[] first, byte[] second)
    {
        // Exactly one null operand gives false.
        if (((first == null) && (second != null)) || ((first != null) && (second == null))) {
            return false;
        }
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return 文字列をデフォルトエンコーディングで変換したバイト列。nullの場合は空配列.
     */
    public static final byte[] str2byte(String str)
    {
        if (str == null) {
            return new byte[0];
        }
        else {
            // Uses the platform default charset, so the bytes depend on the device setting.
            return str.getBytes();
        }
    }

    /**
     * バイナリまたは文字列からMD5ハッシュを返す。
     * @return  16バイトの長さ
     */
    public static byte[] digestMD5(byte[] src)
    {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src);
            return md5.digest();
        }
        catch (NoSuchAlgorithmException e) {
            // NEVER GO
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; callers then get an empty array instead of 16 bytes.
        return new byte[0];
    }

    /**
     * バイナリまたは文字列からMD5ハッシュを返す。
     * @return  16バイトの長さ
     */
    public static byte[] digestMD5(String src)
    {
        return digestMD5(src.getBytes());
    }

    /**
     * ファイルパスがデバイスの外部ストレージを指しているかどうか判断する。
     */
    public static boolean isExternalFilepath(String filepath)
    {
        // A plain string prefix test against the external storage path.
        return filepath.startsWith(
                Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * ファイルを取得。
     * @param   filename    このアプリケーションから見たfilenameならそのまま指定する。
     **/
    public static File getFile(Context context, String filename)
    {
        // A leading '/' means an absolute path; any other name resolves inside the app's private
        // file directory.
        if (filename.startsWith("/")) {
            return new File(filename);
        }
        else {
            return context.getFileStreamPath(filename);
        }
    }

    /**
     * ファイルの中身を読み出す。
     * @param   context
     * @param   filename    このアプリケーションから見たfilenameならそのまま指定する。
     *                      外部ストレージの場合は先頭に'/'を指定する。
     **/
    public static byte[] readFiledata(Context context, String filename)
            throws IOException
    {
        if (filename.startsWith("/")) {
            return readFiledata(new File(filename));
        }
        else {
            return readFiledata(context.openFileInput(filename));
        }
    }

    public static byte[] readFiledata(File file)
            throws IOException
    {
        // Returns null for a missing path or a directory.
        if (file.isFile()) {
            return readFiledata(new FileInputStream(file));
        }
        else {
            return null;
        }
    }

    public static byte[] readFiledata(FileInputStream fis)
            throws IOException
    {
        if (fis == null) {
            return null;
        }
        else {
            return readData(fis);
        }
    }

    public static byte[] readData(InputStream is)
            throws IOException
    {
        return readData(is, null);
    }

    /**
     * 指定の入力ストリームからデータを読み出す。
     * @param   is  入力ストリーム(バッファー化されていなくてもよい。)
     * @param   listener    非nullの場合、読み込んだデータを逐次渡す。
     * @return  listener==nullの場合は読み込んだデータ
     **/
    public static byte[] readData(InputStream is, IReadDataListener listener)
            throws IOException
    {
        if (is == null) {
            return null;
        }

        ByteBuilder bdr = new ByteBuilder();

        // データ読み込み
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            byte[] buf = new byte[1024 * 64];
            int size;
            // Loops until read returns -1 at end of stream.
            while ((size = bis.read(buf)) > 0) {
                // A short read is copied into an exact-size array so no stale bytes are passed on;
                // that shorter array is then kept, capping later reads at its size.
                if (size < buf.length) {
                    byte[] tmp = new byte[size];
                    System.arraycopy(buf, 0, tmp, 0, size);
                    buf = tmp;
                }
                if (listener == null) {
                    bdr.append(buf, size);
                }
                else {
                    listener.onReadData(buf, size);
                }
            }
        }
        finally {
            // Closing the buffered stream also closes is, so the caller must not reuse it.
            bis.close();
        }
        return bdr.getBytes();
    }

    public static boolean writeExtralFiledata(String filepath, byte[] data)
            throws IOException, ThreadSleepException
    {
        // Throws unless the state is MEDIA_MOUNTED, then always writes through a temporary file.
        if (!isWritableExternalStorage()) {
            throw new ExternalStorageException(
                    "media not mounted: state: " + Environment.getExternalStorageState());
        }
        return writeFiledata(new File(filepath), data, true);
    }

    /**
     * ファイルに中身を書き込む。
     * @param   file    書き込み先ファイル
     * @param   tmpSwitch   一時ファイルに書き込んでからリネームする場合true
     * @throws  IOException     入出力に失敗、ディレクトリ作成に失敗
     * @throws  ThreadSleepException    書き込みロックの取得中にスリープ処理に失敗
     * @throws  FileLockException   ファイルロックに失敗した場合
     **/
    private static boolean writeFiledata(
            File file,
            byte[] data,
            boolean tmpSwitch)
            throws IOException, ThreadSleepException
    {
        File dir = file.getParentFile();
        // Creates missing parent directories and throws MakeDirectoryException if that fails.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new MakeDirectoryException("mkdirs failed: " + dir.getAbsolutePath());
        }

        if (tmpSwitch) {

            // The temporary file sits beside the target as name plus ".tmp", so the rename stays
            // in one directory.
            File tmpFile = new File(file.getAbsoluteFile() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmpFile);

            if (!writeFiledata(fos, data)) {
                Debug.logError("file output error: " + tmpFile.getAbsolutePath());
                return false;
            }
            else {
                // If the rename fails, the temporary file is deleted and false returned, leaving
                // the target as it was.
                if (!tmpFile.renameTo(file)) {
                    Debug.logError("file rename error: " + tmpFile.getAbsolutePath() + " to " + file.getAbsolutePath());
                    if (!tmpFile.delete()) {
                        Debug.logError("tmpfile " + tmpFile.getAbsolutePath() + " delete failed");
                    }
                    return false;
                }
            }
        }
        else {
            // Opening the target directly truncates it before writing.
            FileOutputStream fos = new FileOutputStream(file);
            return writeFiledata(fos, data);
        }
        return true;
    }

    private static boolean writeFiledata(FileOutputStream fileOutput, byte[] writeData)
            throws IOException, ThreadSleepException
    {
        FileChannel fc = fileOutput.getChannel();
        FileLock lock = null;
        try {
            // ロックの取得に失敗した場合、最大1秒間ロックの解除を待機(0.1秒毎)
            for (int i = 0; i < 10; i++) {
                lock = fc.tryLock();
                if (lock == null) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt during the wait is turned into ThreadSleepException.
                        throw new ThreadSleepException();
                    }
                }
                else {
                    break;
                }
            }
            if (lock == null) {
                // Ten failed tries end in FileLockException.
                throw new FileLockException();
            }

            BufferedOutputStream bos = new BufferedOutputStream(fileOutput);
            try {
                // ファイルの内容を書き込む
                bos.write(writeData);
            }
            finally {
                // Closing bos flushes it and closes fileOutput; the outer finally closes again
                // even when locking fails, and closing the channel releases the lock.
                bos.close();
            }
            return true;
        }
        finally {
            fileOutput.close();
        }
    }

    public static boolean isWritableExternalStorage()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean writeInnerFiledata(
            Context context,
            String filename,
            byte[] data)
            throws IOException, ThreadSleepException
    {
        // Delegates with mode 0.
        return writeInnerFiledata(context, filename, 0, data);
    }

    public static boolean writeInnerFiledata(
            Context context,
            String filename,
            int mode,
            byte[] data)
            throws IOException, ThreadSleepException
    {
        // コンテキストのcacheディレクトリに一時ファイルを用意
        File temp = File.createTempFile("tmp", "", context.getCacheDir());
        if (!writeFiledata(new FileOutputStream(temp), data)) {
            Debug.log("write temp failed");
            return false;
        }
        // リネームして実ファイルに反映
        File real = Utility.getFile(context, filename);
        // Renames onto the file that getFile resolves for filename and returns false if that
        // fails.
        if (!temp.renameTo(real)) {
            Debug.log("rename failed: " + temp.getAbsoluteFile() + " to " + real.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * バイト列を16進数文字列で表す(ゼロ埋めなし)。
     */
    public static String hexString_old(byte[] list)
    {
        return hexString_old(list, false);
    }

    /**
     * バイト列を16進数文字列で表す(ゼロ埋めなし)。
     * @param   space   間隔を開けるかどうか
     */
    public static String hexString_old(byte[] list, boolean space)
    {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                // There is no padding: bytes 0a ff give "aff", so one string can come from
                // different arrays, whereas hexString pads each byte.
                sb.append(Integer.toHexString(list[i] & 0xff));
                if (space) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * バイナリまたは文字列からSHA1ハッシュを返す。
     */
    public static String digestSHA1String_old(byte[] src)
    {
        return hexString_old(digestSHA1(src));
    }

    /**
     * バイナリまたは文字列からSHA1ハッシュを返す。
     */
    public static String digestSHA1String_old(String src)
    {
        return digestSHA1String_old(src.getBytes());
    }

    /**
     * バイナリまたは文字列からMD5ハッシュを返す。
     */
    public static String digestMD5String_old(byte[] src)
    {
        return hexString_old(digestMD5(src));
    }

    /**
     * バイナリまたは文字列からMD5ハッシュを返す。
     */
    public static String digestMD5String_old(String src)
    {
        return digestMD5String_old(src.getBytes());
    }

    public static String digestMD5String_old(long src)
    {
        // Hashes the decimal text, so 12 hashes the string "12".
        return digestMD5String_old("" + src);
    }

    /**
     * バイナリからSHA1ハッシュを返す。
     * @return  20バイトの長さ
     */
    public static byte[] digestSHA1(byte[] src)
    {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(src);
            return sha1.digest();
        }
        catch (NoSuchAlgorithmException e) {
            // NEVER GO
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * バイナリまたは文字列からSHA1ハッシュを返す。
     * @return  20バイトの長さ
     */
    public static byte[] digestSHA1(String src)
    {
        return digestSHA1(src.getBytes());
    }

    public static String digestSHA1String(byte[] src)
    {
        return hexString(digestSHA1(src));
    }

    public static String digestSHA1String(String src)
    {
        return digestSHA1String(src.getBytes());
    }

    /**
     * 2文字の半角文字で16進数を表す。
     */
    public static String hexString(byte[] list)
    {
        return hexString(list, false);
    }

    /**
     * 2文字の半角文字で16進数を表す。
     * @param   space   間隔を開けるかどうか
     */
    public static String hexString(byte[] list, boolean space)
    {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                // %02x prints a Byte as two unsigned digits: -1 gives "ff" and 10 gives "0a".
                sb.append(String.format("%02x", list[i]));
                if (space) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * ローテーション処理。
     */
    public static void rotateStorageFile(Context context, String filename)
    {
        File f = Utility.getFile(context, filename);
        // Renames the file to its name plus "." and the current millisecond time, so each rotation
        // gets a distinct name.
        f.renameTo(Utility.getFile(context, filename + "." + System.currentTimeMillis()));
    }
}
