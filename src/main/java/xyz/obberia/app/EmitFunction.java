/*
 * Exposes a bound Bridge's emit(event, data) as a Kotlin Function2; the generic invoke casts both
 * arguments to String, forwards them, and returns Unit because emit is void.
 */
package xyz.obberia.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class EmitFunction extends FunctionReferenceImpl implements Function2 {
	public EmitFunction(Object bound) { super(2, bound, Bridge.class, "emit", "emit(Ljava/lang/String;Ljava/lang/String;)V", 0); }

	public final void invoke(String event, String data) { ((Bridge) receiver).emit(event, data); }

	@Override
	public Object invoke(Object event, Object data) {
		invoke((String) event, (String) data);
		return Unit.INSTANCE;
	}
}
