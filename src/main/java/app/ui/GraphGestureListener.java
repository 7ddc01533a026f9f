/*
 * Turns gestures on a LiveDataGridView into graph actions. A confirmed single tap calls the graph
 * listener's onReset when a listener is set. A double tap flips graphMode through setGraphMode and
 * reports the event as handled.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GraphGestureListener extends GestureDetector.SimpleOnGestureListener {
    GraphGestureListener(LiveDataGridView graph) {
        this.graph = graph;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        if (graph.listener != null) {
            graph.listener.onReset();
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        graph.setGraphMode(!graph.graphMode);
        return true;
    }

    private LiveDataGridView graph;
}
