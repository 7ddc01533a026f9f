package app.ui;

final class RepeatTask implements Runnable
{
	private GraphView owner;

	public final void run()
	{
		// Repeats every 100 ms while a cursor is dragged in CURSOR_TOUCH or SELECT_TOUCH mode. When
		// the cursor is in an edge zone and moving toward that edge, it asks the listener to scroll.
		if (owner.touchMode == GraphView.CURSOR_TOUCH || owner.touchMode == GraphView.SELECT_TOUCH) {
			if (owner.scrollTrimListener != null) {
				int saveStartTime;
				boolean isScrollEdge;
				float markerX;
				float sensitivity;
				float visibleLeft;
				float visibleRight;

				markerX = owner.getCursorX(owner.selectedCursor);
				sensitivity = owner.getEdgeSensitivity();
				visibleLeft = owner.surfaceRect.left + sensitivity;
				visibleRight = owner.surfaceRect.right - sensitivity;

				isScrollEdge = (markerX >= visibleRight && owner.dragDelta >= 0.0f) || (markerX <= visibleLeft && owner.dragDelta <= 0.0f);

				if (isScrollEdge) {
					saveStartTime = owner.startTime;
					owner.scrollTrimListener.onScrollTrimRequested(markerX >= visibleRight && owner.dragDelta >= 0.0f);
					// The cursor shifts by the same change in startTime so it stays on the same
					// screen position. In SELECT_TOUCH only the selected cursor moves. Otherwise both
					// cursors take its value and the move is reported as -2.
					owner.cursorValues[owner.selectedCursor] += owner.startTime - saveStartTime;
					owner.clampCursors();
					if (owner.touchMode != GraphView.SELECT_TOUCH) {
						for (int cursor = 0; cursor <= 1; ++cursor)
							owner.cursorValues[cursor] = owner.cursorValues[owner.selectedCursor];
						owner.cursorMovedListener.onCursorMoved(owner, -2, owner.cursorValues[owner.selectedCursor]);
					} else
						owner.cursorMovedListener.onCursorMoved(owner, owner.selectedCursor, owner.cursorValues[owner.selectedCursor]);
				}
			}
			// Reposts itself only while still in one of those modes, so leaving them ends the
			// loop.
			owner.postDelayed(this, 100L);
		}
	}

	RepeatTask(GraphView owner)
	{
		this.owner = owner;
	}
}
