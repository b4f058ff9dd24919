/*
 * Progress report from a long job, called with the number of pages done; returning false asks the
 * job to stop.
 */
package app.drawing;

/** Receives page progress and answers whether the job may go on. */
public interface ItemMatcher {
    boolean onProgress(int pagesDone);
}
