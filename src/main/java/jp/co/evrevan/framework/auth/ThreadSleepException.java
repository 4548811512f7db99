package jp.co.evrevan.framework.auth;

/**
 * 書き込みロックの待機中にスリープが中断された。
 */
public class ThreadSleepException extends Exception
{
}
