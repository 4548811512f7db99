/*
 * An IOException with a message, expected from external writes while storage is unmounted.
 */
package jp.co.evrevan.framework.auth;

import java.io.IOException;

/**
 * 外部ストレージに書き込めない(マウントされていない)。
 */
public class ExternalStorageException extends IOException
{
    public ExternalStorageException(String message)
    {
        super(message);
    }
}
