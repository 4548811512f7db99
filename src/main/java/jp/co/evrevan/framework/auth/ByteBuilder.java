/*
 * Growable byte buffer; getBytes returns a new array holding exactly the bytes appended so far.
 */
package jp.co.evrevan.framework.auth;

/**
 * 追記していくと伸びるバイト列。
 */
public class ByteBuilder
{
    private byte[] buff = new byte[0];
    private int size = 0;

    public void append(byte[] data, int len)
    {
        if (size + len > buff.length) {
            // Capacity doubles or jumps to the exact need: from empty, appending 5 bytes allocates
            // 5, then 3 more allocates max(10, 8) = 10.
            byte[] tmp = new byte[Math.max(buff.length * 2, size + len)];
            System.arraycopy(buff, 0, tmp, 0, size);
            buff = tmp;
        }
        System.arraycopy(data, 0, buff, size, len);
        size += len;
    }

    public byte[] getBytes()
    {
        byte[] ret = new byte[size];
        System.arraycopy(buff, 0, ret, 0, size);
        return ret;
    }
}
