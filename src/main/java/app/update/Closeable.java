/*
 * A single-method contract; each implementation decides what closing releases.
 */
package app.update;

/** 可以关掉的资源：关掉即丢弃（如未完成的录音）。 */
public interface Closeable {
    void close();
}
