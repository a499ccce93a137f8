package xyz.obberia.app;

import unnamed.BoundFunctionRef;
import unnamed.TwoArgFunction;
import unnamed.UnitValue;

/**
 * Adapts Bridge.emit into the two-argument function that Backend calls; both arguments must be
 * strings.
 */
final class EmitFunction extends BoundFunctionRef implements TwoArgFunction {
	public EmitFunction(Object bound) { super(2, bound, Bridge.class, "emit", "emit(Ljava/lang/String;Ljava/lang/String;)V", 0); }

	public final void invoke(String event, String data) { ((Bridge) receiver).emit(event, data); }

	@Override
	public Object invoke(Object event, Object data) {
		invoke((String) event, (String) data);
		return UnitValue.INSTANCE;
	}
}
