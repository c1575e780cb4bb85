/*
 * Draws its children rotated a quarter turn counterclockwise and maps each touch back through the
 * inverse matrix, so children handle events in their own unrotated coordinates. Both matrices are
 * rebuilt on the first draw after a size change.
 */
package fr.torralio.android.cbs.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout equivalent that rotates its content 90 degrees left and translates it.
 */
public class FlipLayout extends FrameLayout {

	private Matrix forwardMatrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();
	
	private float[] touchPoint = new float[2];
	private boolean needsMatrixUpdate = true;
	
	public FlipLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (needsMatrixUpdate) {
			int height = getHeight();
			forwardMatrix.reset();
			forwardMatrix.preTranslate(-height, 0);
			// Pre-concatenated, so points are rotated first, then shifted: child (x, y) lands at
			// (y, height - x), e.g. (100, 20) at (20, 380) for height 480.
			forwardMatrix.preRotate(-90, height, 0);
			forwardMatrix.invert(inverseMatrix);
			needsMatrixUpdate = false;
		}
		
		canvas.save();

		// Assume reversal operation was "backtranslate, then rotate !!"
		canvas.concat(forwardMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		touchPoint[0] = event.getX(); touchPoint[1] = event.getY();
		
		// Before the first draw the inverse is still the identity, so touches pass unchanged.
		inverseMatrix.mapPoints(touchPoint);

		event.setLocation(touchPoint[0], touchPoint[1]);
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		needsMatrixUpdate = true;
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
