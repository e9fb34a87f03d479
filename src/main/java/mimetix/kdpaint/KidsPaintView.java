/*
 * Finger-painting view. Each touch stroke becomes a Line, a Path that carries its own half-width
 * and color, and the strokes are kept in order in lines. onDraw paints them over whatever
 * background was set. onTouchEvent creates and extends strokes, using px and py as the previous
 * point so Line.add can repaint only the changed area. Undo, clearing, color cycling and the
 * background setters change this shared state and then invalidate.
 */
package mimetix.kdpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class KidsPaintView extends View {
	/**
	 * Copied from KidsPaint once, when this class is initialized; later changes there are not seen
	 * here.
	 */
	static int WIDTH = KidsPaint.width;
	static int HEIGHT = KidsPaint.height;
	static Random rnd = new Random();

	int bsize;
	/**
	 * Strokes in drawing order; the last entry is the one touch moves extend and undo removes. 999
	 * is only the initial capacity.
	 */
	ArrayList<Line> lines = new ArrayList<Line>(999);
	Paint dotPaint = new Paint();
	Paint linePaint = new Paint();
	boolean colorCycle = false;
	int px, py;
	/**
	 * True while a single-finger stroke is open; in two-finger mode it toggles on each event, so
	 * only every other event adds a line.
	 */
	boolean draw = false;
	boolean multitouch = true;
	
	public KidsPaintView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.setBackgroundDrawable(null);

		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);

		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		

		setSize(Preference.isThickLine(ctx));

	}
	
	public void setSize(boolean big) {
		// Half-width of a stroke: the shorter screen side over 160 (thick) or 320 (thin), e.g. 480
		// gives 3 or 1. It stays at least 1 on smaller screens because rnd.nextInt(bsize) needs a
		// positive bound.
		bsize = Math.max(1, (KidsPaint.width < KidsPaint.height ? KidsPaint.width
				: KidsPaint.height) / (big ? 160 : 320));	
	}

	public void colorCycle() {
		colorCycle = true;
		invalidate();
	}
	
	public void stopColorCycle() {
		colorCycle = false;
		invalidate();		
	}

	/**
	 * Removes the whole latest stroke, not one segment; with no strokes it only redraws.
	 */
	public void undo() {
		int s = lines.size(); 
		if (s > 0) {
			lines.remove(s - 1);
		}
		invalidate();
	}
	
	public void setColor(int color) {
		setBackgroundColor(color);
		colorCycle = false;
		invalidate();		
	}
	
	public void clear() {
		lines.clear();
		colorCycle = false;
		invalidate();		
	}
		
	public void clearScreen(int color) {
		setBackgroundColor(color);
		lines.clear();
		colorCycle = false;
		invalidate();
	}
	
	public void setPicture(Bitmap b) {
		int pw = b.getWidth();
		int ph = b.getHeight();
		BitmapDrawable bd;
		
		if (pw == getWidth() && ph == getHeight()) {
			bd = new BitmapDrawable(b);
		} else {
			// Cover scaling: the larger ratio fills both sides, and centering crops the excess.
			// E.g. 800x600 on 480x800 gives f = max(0.6, 1.333) = 1.333, so 1067x800.
			float f = Math.max((float) WIDTH / pw, (float) HEIGHT / ph);
			int newW = Math.round(pw * f);
			int newH = Math.round(ph * f);
		
			bd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
					b, newW, newH, false));
			bd.setGravity(Gravity.CENTER);
		}
		
		this.setBackgroundDrawable(bd);
		
		lines.clear();
		colorCycle = false;
		invalidate();
	}
	
	public void setRadialGradient(int c1, int c2) {
		int[] colors = { c1, c2 };		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
		gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gd.setGradientRadius(WIDTH);	
		gd.setBounds(0, 0, WIDTH, HEIGHT);
		this.setBackgroundDrawable(gd);
	}

	public void setVerticalGradient(int c1, int c2) {
		int[] colors = { c1, c2 };		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gd.setBounds(0, 0, WIDTH, HEIGHT);
		this.setBackgroundDrawable(gd);
	}

	public void setHorizontalGradient(int c1, int c2) {
		int[] colors = { c1, c2 };		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gd.setBounds(0, 0, WIDTH, HEIGHT);
		this.setBackgroundDrawable(gd);
	}
	
	/**
	 * Extends the last stroke; with an empty list nothing happens.
	 */
	public void addLine(int x, int y) {
		int s = lines.size();
		if (s > 0) {
			Line line = lines.get(s - 1);
			line.add(x, y);
		}
	}
	
	public void setMultitouch(boolean multi) {
		this.multitouch = multi;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A touch during cycling only clears the flag; the current colors stay because onDraw
		// stops rescheduling.
		if (colorCycle) {
			colorCycle = false;
		} else {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			
			// With multitouch on and two fingers down, a straight line joins pointers 0 and 1;
			// second-pointer coordinates of 0 or less are skipped, and exceptions are ignored.
			if (multitouch && ev.getPointerCount() > 1 ) {
				try {
				
					if (draw) {
						int x2 = (int) ev.getX(1);
						int y2 = (int) ev.getY(1);
												
						if (x2 > 0 && y2 > 0) {
							lines.add(new Line(x, y, x2, y2, 
									bsize + rnd.nextInt(bsize), getColor()));	
						}
						draw = false;
					} else {
						draw = true;	
					}				
				} catch (Exception ex) {					
				}
				
			} else {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new stroke starts as a 1-pixel segment so a tap still paints a dot. The
					// half-width is bsize plus 0 to bsize-1, e.g. bsize 3 gives 3 to 5.
					lines.add(new Line(x, y, bsize + rnd.nextInt(bsize), getColor()));
					draw = true;
					px = x;
					py = y;					
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					draw = false;
					break;
				case MotionEvent.ACTION_MOVE:					
					if (draw)
						addLine(x, y);
					px = x;
					py = y;
					break;				
				}
			}			
		}

		// Always consumed, so the view keeps getting the gesture's MOVE and UP events.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		for (Line line : lines) {
			linePaint.setColor(line.color);
			linePaint.setStrokeWidth(line.size * 2);
			canvas.drawPath(line, linePaint);
		}
		
		// Recolors the strokes after painting them, so the redraw requested 500 ms later shows new
		// colors.
		if (colorCycle) {
			for (int a = 0; a < lines.size(); a++) {
				Line line = lines.get(a);
				line.color = getColor();
				lines.set(a, line);								
			}			
			
			postInvalidateDelayed(500);			
		}
	}

	/**
	 * One channel is forced to 255 and the other two are random, so the color is never dark, e.g.
	 * (30, 255, 200).
	 */
	private static final int getColor() {
		int r;
		
		switch (rnd.nextInt(3)) {
		case 0 : r = Color.rgb(255, rnd.nextInt(256), rnd.nextInt(256)); break;
		case 1 : r = Color.rgb(rnd.nextInt(256), 255, rnd.nextInt(256)); break; 
		default : r = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), 255); 
		}
			
		return r;
	}
	
	private final class Line extends Path {
		int size;
		int color;
		
		public Line(int x1, int y1, int x2, int y2, int size, int color) {
			moveTo(x1, y1);
			lineTo(x2, y2);
			this.size = size;
			this.color = color;
			// Repaints only the segment's bounding box grown by the half-width, e.g.
			// (10,20)-(50,5) with size 4 gives (6,1)-(54,24).
			invalidate(Math.min(x1, x2) - size, Math.min(y1, y2) - size, 
					   Math.max(x1, x2) + size, Math.max(y1, y2) + size);
		}

		public Line(int x, int y, int size, int color) {
			moveTo(x, y);
			rLineTo(0, 1);
			this.size = size;
			this.color = color;
			invalidate(x - size, y - size, x + size, y + size);
		}		
		
		/**
		 * The outer px and py are this segment's start point, so this must run before onTouchEvent
		 * overwrites them.
		 */
		public void add(int x, int y) {
			lineTo(x, y);
			invalidate(Math.min(px, x) - size, Math.min(py, y) - size, 
					   Math.max(px, x) + size, Math.max(py, y) + size);			
		}
	}	
}
