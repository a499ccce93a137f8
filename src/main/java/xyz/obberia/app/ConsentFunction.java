/*
 * Adapts a bound MainActivity's askConsent into a Kotlin Function1: calling it with a Continuation
 * casts the stored receiver and forwards, returning whatever the suspending call returns.
 */
package xyz.obberia.app;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ConsentFunction extends FunctionReferenceImpl implements Function1 {
	public ConsentFunction(Object bound) { super(1, bound, MainActivity.class, "askConsent", "askConsent(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0); }

	public final Object invoke(Continuation continuation) { return ((MainActivity) receiver).askConsent(continuation); }

	@Override
	public Object invoke(Object continuation) { return invoke((Continuation) continuation); }
}
