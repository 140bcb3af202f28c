/*
 * Worker thread that takes messages from an unbounded blocking queue in arrival order and hands
 * each one to the subclass's handleMessage, until requestStop is called.
 */
package message;

import com.sec.android.allshare.iface.CVMessage;

import java.util.concurrent.LinkedBlockingQueue;

import app.support.Logger;

public abstract class MessageTask extends Thread {
    public static final Logger log = Logger.create2("MessageTask", "ServiceCommon");

    public final LinkedBlockingQueue<CVMessage> queue = new LinkedBlockingQueue<>();
    public boolean stopFlag = false;

    public boolean enqueue(CVMessage message) {
        synchronized (this) {
            try {
                this.queue.put(message);
                return true;
            } catch (InterruptedException e) {
                this.log.errorWithThrowable("putQ", "putQ InterruptedException ", e);
                return false;
            }
        }
    }

    /**
     * Setting the flag alone would not wake a thread blocked in take(), so a finalize message is
     * queued as well. The loop then exits after handling the next message taken.
     */
    public void requestStop() {
        log.info("setStopFlag", "mStopFlag = " + this.stopFlag + "-> true");
        this.stopFlag = true;

        // FINI 메시지를 enqueue 한다.
        CVMessage finiMessage = new CVMessage();
        finiMessage.setActionID("com.samsung.android.allshare.framework.io.ACTION_FINI");
        enqueue(finiMessage);
    }


    @Override
    public void run() {
        do {
            try {
                this.handleMessage(this.queue.take());
            } catch (InterruptedException e) {
                this.log.errorWithThrowable("run", "run InterruptedException", e);
            }
        } while (!this.stopFlag);

        // Whatever is still queued when the loop ends is discarded, including the finalize message
        // itself if earlier messages were ahead of it.
        this.queue.clear();
    }

    public abstract boolean handleMessage(CVMessage message);
}
