package app.signal;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Empty handler, so an installed signal is received and ignored.
 */
public final class AppSignalHandler implements SignalHandler {
    @Override // sun.misc.SignalHandler
    public final void handle(Signal signal) {
    }
}
