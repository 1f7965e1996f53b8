package Utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread-safe FIFO of commands. Its own monitor is left to the owner for wait and notify.
 */
public class BlockingMultiQueue<E> extends LinkedBlockingQueue<E> {
}
