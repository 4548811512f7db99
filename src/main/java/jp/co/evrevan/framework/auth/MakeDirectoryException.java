/*
 * An IOException subtype, caught along with other I/O failures.
 */
package jp.co.evrevan.framework.auth;

import java.io.IOException;

/**
 * ディレクトリを作成できなかった。
 */
public class MakeDirectoryException extends IOException
{
    public MakeDirectoryException(String message)
    {
        super(message);
    }
}
