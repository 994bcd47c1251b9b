/*
 * Callback that receives a progress value each time an action reports progress.
 */
package Threading;

public interface IActionPerformedListener {

    void ActionPerformed(int progress);
}
