/*
 * Draws two colour swatches of side swatchSize, a text label after them, and three bars whose
 * lengths follow the red, green and blue channels of the left colour. Nothing at all is drawn
 * while the label is null. Swatch size and bar position come from onSizeChanged, so both depend on
 * the view's last size.
 */
package fr.torralio.android.cbs.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ColorResultView extends View {
	private final Paint 
		fillPaint = new Paint(),
		strokePaint = new Paint();

	private volatile int 
		colorLeft,
		colorRight;
	private volatile String label;
	private int backgroundColor;
	private int swatchSize, swatchOffset;

	public ColorResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	public ColorResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	private void initPaints() {
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		backgroundColor = 0;
		label = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (label != null) {
			canvas.save();

			canvas.drawColor(backgroundColor);

			// Draw swatches.
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(colorLeft);
			canvas.drawRect(0, 0, swatchSize, swatchSize, fillPaint);
			fillPaint.setStyle(Paint.Style.STROKE);
			// Outline in the inverted colour with full alpha so it stands out: opaque red
			// 0xffff0000 gets a 0xff00ffff outline.
			fillPaint.setColor(0xff000000 | ~colorLeft);
			canvas.drawRect(0, 0, swatchSize, swatchSize, fillPaint);
			canvas.translate(swatchSize, 0);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(colorRight);
			canvas.drawRect(0, 0, swatchSize, swatchSize, fillPaint);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setColor(0xff000000 | ~colorRight);
			canvas.drawRect(0, 0, swatchSize, swatchSize, fillPaint);
			// ... and text.
			canvas.translate(swatchSize + 12, 0);
			canvas.drawText(label, 0, strokePaint.getTextSize(), strokePaint);

			int quarter = swatchSize >> 2;
			int barHeight = (quarter >> 1) + 1;
			// Channel 0..255 scaled to the swatch width: with swatchSize 99, a red of 255 gives 98
			// pixels and 128 gives 49.
			int barRedWidth = (swatchSize * Color.red(colorLeft)) >> 8;
			int barGreenWidth = (swatchSize * Color.green(colorLeft)) >> 8;
			int barBlueWidth = (swatchSize * Color.blue(colorLeft)) >> 8;

			fillPaint.setStyle(Paint.Style.FILL);

			canvas.restore();

			// Bars are placed from the unshifted origin after restore; with swatchSize 99, quarter
			// is 24, each bar is 13 high, the first starts 18 down and the next ones follow 24
			// apart.
			canvas.translate(swatchOffset, (quarter + barHeight) >> 1);
			fillPaint.setColor(Color.RED);
			canvas.drawRect(0, 0, barRedWidth, barHeight, fillPaint);
			canvas.translate(0, quarter);
			fillPaint.setColor(Color.GREEN);
			canvas.drawRect(0, 0, barGreenWidth, barHeight, fillPaint);
			canvas.translate(0, quarter);
			fillPaint.setColor(Color.BLUE);
			canvas.drawRect(0, 0, barBlueWidth, barHeight, fillPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For a 400x100 view: swatches 99 square and bars starting at x = 400 - 99 - 49 = 252.
		swatchSize = h-1;
		swatchOffset = w - swatchSize - (swatchSize>>1);
	}
	
	@Override
	public final void setBackgroundColor(int color) {
		// Only stores the colour for onDraw, without calling the View implementation or requesting
		// a redraw.
		this.backgroundColor = color;
	}
}
