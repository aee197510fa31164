/*
 * Receives how one SelfUpdateAppTask run ended, on the task's thread.
 */
package org.dorvonor.freebook.update;

public interface SelfUpdateListener {

    void updateCancel();

    void noUpdate();

    void updateFailed();

    void updateDone(int code);

    void timeout();
}
