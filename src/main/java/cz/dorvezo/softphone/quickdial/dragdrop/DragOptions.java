package cz.dorvezo.softphone.quickdial.dragdrop;

/**
 * Options for controlling the drag behavior.
 */
public class DragOptions {

    public static class DeferDragCondition {
        /**
         * Decides whether a deferred drag should start.
         * @param distanceDragged the distance dragged so far
         */
        public boolean shouldStartDeferredDrag(double distanceDragged) {
            // By default a deferred drag starts at any distance, including zero.
            return true;
        }

        /**
         * Called when the defer drag has been aborted.
         */
        public void onDropBeforeDeferredDrag() {
        }

        public void onDeferredDragStart() {
        }

        public void onDragStart() {
        }
    }

    /**
     * Set in the constructor, so it is non-null unless a caller reassigns it.
     */
    public DeferDragCondition deferDragCondition;
    public DragOptions() {
        deferDragCondition = new DeferDragCondition();
    }
}
