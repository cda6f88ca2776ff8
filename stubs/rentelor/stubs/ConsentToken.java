package rentelor.stubs;

import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's screen-capture consent token, the IMediaProjection binder that the
 * consent screen's result carries (extra MediaProjectionManager.EXTRA_MEDIA_PROJECTION). It allows
 * audio capture, and stop() ends the projection as the system does when the user stops it,
 * telling each callback onStop.
 */
public final class ConsentToken extends Binder {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;
    private final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
            IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return this;
                    case "start":
                    case "registerCallback": callbacks.add((IMediaProjectionCallback) args[0]); return null;
                    case "unregisterCallback": callbacks.remove(args[0]); return null;
                    case "stop": stop(); return null;
                    case "canProjectAudio":
                    case "isValid": return !stopped;
                    default: return defaultAnswer(method.getReturnType());
                }
            });

    private static Object defaultAnswer(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return null;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return IMediaProjection.class.getName().equals(descriptor) ? projection : null;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Ends the projection, as the system does when the user stops it; once only, as there. */
    public synchronized void stop() throws RemoteException {
        if (stopped) return;
        stopped = true;
        for (IMediaProjectionCallback callback : callbacks) callback.onStop();
    }
}
