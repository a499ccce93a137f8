/*
 * Wraps askConsent of one MainActivity as a one-argument callable for Backend.setConsent. The
 * Object overload casts its argument to Continuation and returns whatever askConsent returns.
 */
package xyz.obberia.app;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ConsentAsker extends FunctionReferenceImpl implements Function1 {
    public ConsentAsker(Object activity) {
        super(1, activity, MainActivity.class, "askConsent", "askConsent(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Continuation continuation) {
        return ((MainActivity) receiver).askConsent(continuation);
    }

    @Override
    public Object invoke(Object continuation) {
        return invoke((Continuation) continuation);
    }
}
