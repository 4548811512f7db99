package jp.co.evrevan.framework.auth;

import java.io.IOException;

/**
 * ファイルロックを取得できなかった。
 */
public class FileLockException extends IOException
{
}
