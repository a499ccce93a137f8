package xyz.obberia.app;

import unnamed.BoundFunctionRef;
import unnamed.CoroutineContinuation;
import unnamed.OneArgFunction;

/**
 * Adapts MainActivity.askConsent into a one-argument function that takes the continuation and
 * returns whatever askConsent returns.
 */
final class ConsentFunction extends BoundFunctionRef implements OneArgFunction {
	public ConsentFunction(Object bound) { super(1, bound, MainActivity.class, "askConsent", "askConsent(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0); }

	public final Object invoke(CoroutineContinuation continuation) { return ((MainActivity) receiver).askConsent(continuation); }

	@Override
	public Object invoke(Object continuation) { return invoke((CoroutineContinuation) continuation); }
}
