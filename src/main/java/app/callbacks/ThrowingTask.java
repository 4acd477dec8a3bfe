/*
 * Unit of work that may throw the checked ZalretoException.
 */
package app.callbacks;

import com.zalreto.zalreto.net.ZalretoException;

/**
 * 可抛出 ZalretoException 的任务
 */
public interface ThrowingTask {
    void run() throws ZalretoException;
}
