/*
 * Adapts Bridge.emit to a two-argument callable that Backend uses to push events to the page. The
 * Object overload casts both arguments to String, forwards them, and returns Unit.INSTANCE.
 */
package xyz.obberia.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class BridgeEmitter extends FunctionReferenceImpl implements Function2 {
    public BridgeEmitter(Object bridge) {
        super(2, bridge, Bridge.class, "emit", "emit(Ljava/lang/String;Ljava/lang/String;)V", 0);
    }

    public final void invoke(String event, String payload) {
        ((Bridge) receiver).emit(event, payload);
    }

    @Override
    public Object invoke(Object event, Object payload) {
        invoke((String) event, (String) payload);
        return Unit.INSTANCE;
    }
}
