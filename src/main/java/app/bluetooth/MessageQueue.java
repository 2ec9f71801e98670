package app.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;

/**
 * Passes SyncCallbacks on to one target handler, set with setHandler. The owner is the handler
 * that posts through this queue; it is never taken as the target, as it would get its own
 * callbacks back. clear drops the messages still pending; the target stays registered.
 */
public class MessageQueue {
	private final Handler owner;
	private Handler target = null;
	private final ArrayList<SyncCallback> pending = new ArrayList<SyncCallback>();

	public MessageQueue() {
		this(null);
	}

	public MessageQueue(Handler owner) {
		this.owner = owner;
	}

	public synchronized void setHandler(Handler handler) {
		if (handler != null && handler == owner) {
			return;
		}
		pending.clear();
		target = handler;
	}

	/** Sends the text as a SyncCallback with the given code (msg.what). */
	public void post(int code, String text) {
		post(new SyncCallback(0, code, text, null));
	}

	public synchronized void post(SyncCallback cb) {
		if (target == null) {
			return;
		}
		// keep only the callbacks the target has not handled yet
		for (int i = pending.size() - 1; i >= 0; i--) {
			SyncCallback old = pending.get(i);
			if (!target.hasMessages(old.code, old)) {
				pending.remove(i);
			}
		}
		pending.add(cb);
		Message.obtain(target, cb.code, cb).sendToTarget();
	}

	public synchronized void clear() {
		if (target != null) {
			for (SyncCallback cb : pending) {
				target.removeMessages(cb.code, cb);
			}
		}
		pending.clear();
	}
}
