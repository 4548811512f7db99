/*
 * Checked; KeyStorage messages name the failed step and file.
 */
package jp.co.evrevan.framework.auth;

/**
 * キーストレージの読み込み、書き込みに失敗した。
 */
public class KeyStorageException extends Exception
{
    public KeyStorageException(String message)
    {
        super(message);
    }
}
