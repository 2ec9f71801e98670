/*
 * Abstract client with a static builder entry: a(Context) wraps the context, and the builder's a()
 * creates a b.a.b.a.b_2 instance, rejecting a null context with IllegalArgumentException.
 */
package b.a.b.a;

import android.content.Context;
import android.os.RemoteException;

public abstract class a_2 {
    public abstract d b() throws RemoteException;

    public abstract void a(c item);

    public abstract void a();

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public static final class b_2 {
        private final Context a;

        private b_2(Context context) {
            this.a = context;
        }

        public a_2 a() {
            if (this.a != null) {
                return new b.a.b.a.b_2(this.a);
            }
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
    }
}
