/*
 * Checks that FlipLayout draws its child a quarter turn to the left and maps a touch back into the
 * child's own coordinates. Native graphics mode lets the drawn pixels be read back from a bitmap.
 */
package fr.torralio.android.cbs.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipLayoutTest {

	@Test
	public void drawsItsChildTurnedLeftAndMapsTouchesBackToIt() {
		FlipLayout flip = new FlipLayout(RuntimeEnvironment.getApplication(), null);
		View child = new View(RuntimeEnvironment.getApplication());
		child.setBackgroundColor(Color.RED);
		float[] touched = new float[2];
		child.setOnTouchListener((v, event) -> {
			touched[0] = event.getX();
			touched[1] = event.getY();
			return true;
		});
		// The child is 50x20 inside a 200x100 layout.
		flip.addView(child, 50, 20);
		flip.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		flip.layout(0, 0, 200, 100);

		// the child's (x, y) shows at (y, height - x)
		Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		flip.draw(new Canvas(screen));
		// Screen (10, 90) maps back to child (10, 100 − 90) = (10, 10), inside the red child.
		// Screen (40, 10) would need child y 40, beyond its height of 20, so it stays transparent.
		assertEquals(Color.RED, screen.getPixel(10, 90));
		assertEquals(0, screen.getPixel(40, 10));

		// The touch at (15, 60) maps to child x = 100 − 60 = 40 and y = 15.
		flip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 60, 0));
		assertEquals(40, touched[0], 0.01);
		assertEquals(15, touched[1], 0.01);
	}
}
