/*
 * Wraps askConsent of one MainActivity as a one-argument callable for Backend.setConsent. The
 * Object overload casts its argument to u3 and returns whatever askConsent returns.
 */
package xyz.obberia.app;

import unnamed.h7;
import unnamed.u3;
import unnamed.v7;

final class MainActivity$onCreate$5 extends v7 implements h7 {
    public MainActivity$onCreate$5(Object activity) {
        super(1, activity, MainActivity.class, "askConsent", "askConsent(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(u3 continuation) {
        return ((MainActivity) receiver).askConsent(continuation);
    }

    @Override
    public Object invoke(Object continuation) {
        return invoke((u3) continuation);
    }
}
