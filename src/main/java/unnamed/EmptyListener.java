package unnamed;

/**
 * A Listener whose onEvent ignores every event it receives.
 */
public class EmptyListener extends Listener {
    @Override
    public void onEvent(Event event) {
        // Intentionally does nothing.
    }
}
