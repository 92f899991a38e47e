/*
 * A view that draws a vertical column of filled dots whose layout is picked by the type code
 * passed to setType, in the colour passed to setColor. onDraw matches the type against five
 * private codes and draws nothing for any other value, including the default 0. The two route
 * types that scale with the screen place their dots at fractions of the layout height and size
 * them as a percentage of screen width; the other types use fixed pixel steps. setDisplayMetrics
 * only stores two numbers, and getDisplayY returns the second.
 */
package net.torbeza.tour.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DrawPoint extends View {
	private static final int TYPE_ROUTE_PLAIN = 1000;
	private static final int TYPE_ROUTE_EXCHANGE = 1001;
	private static final int TYPE_ROUTE_METRO = 1002;
	private static final int TYPE_FAVORITE_TOP = 1003;
	private static final int TYPE_FAVORITE_BOTTOM = 1004;
	private DisplayMetrics dm = null;
	private Paint pnt;
	private float floatX = 0;
	private float floatY = 0;
	private int	color = 0;
	private int	type = 0;
	private int	displayX = 0;
	private int	displayY = 0;
	/**
	 * Radius as a percentage of screen width, turned into pixels by getRadius; on a 1080 px wide
	 * screen it gives about 4.5 px.
	 */
	private float circleSize = (float)0.416666;
	private float smallScircleSize = (float)0.277777;
		
	public DrawPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
		pnt = new Paint();
	}

	public DrawPoint(Context context) {
		super(context);
		pnt = new Paint();
	}
	
	public void setColor(int color){
		this.color = color;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public void setDisplayMetrics(int x, int y){
		this.displayX = x;
		this.displayY = y;
	}
	
	public int getDisplayY(){
		return this.displayY;
	}

	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		
		pnt.setColor(color);
	
		pnt.setAntiAlias(true);
		// Eight dots of radius 4 px, 13 px apart from the top edge, at x = 22 dp; only x is scaled
		// by density, the steps are raw pixels.
		if(type == TYPE_ROUTE_PLAIN){
			floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
	        floatY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
			canvas.drawCircle(floatX, floatY, 4, pnt);
			canvas.drawCircle(floatX, floatY+13, 4, pnt);
			canvas.drawCircle(floatX, floatY+26, 4, pnt);
			canvas.drawCircle(floatX, floatY+39, 4, pnt);
			canvas.drawCircle(floatX, floatY+52, 4, pnt);
			canvas.drawCircle(floatX, floatY+65, 4, pnt);
			canvas.drawCircle(floatX, floatY+78, 4, pnt);
			canvas.drawCircle(floatX, floatY+91, 4, pnt);
		}else if(type == TYPE_ROUTE_METRO){
			floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
			// Needs non-null layout params with a fixed pixel height, because the layout size
			// constants are negative; height 200 puts dots at y = 50 and 150.
			floatY =  getLayoutParams().height / 4f;
			float size = getRadius(circleSize);
			
			canvas.drawCircle(floatX, floatY, size, pnt);
			canvas.drawCircle(floatX, floatY*3, size, pnt);
		}else if(type == TYPE_ROUTE_EXCHANGE){
			floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
			// Dots sit at 1/6, 3/6 and 5/6 of the height, so a height of 180 gives y = 30, 90 and
			// 150.
			floatY =  getLayoutParams().height / 6f;
			float size = getRadius(smallScircleSize);
			
			canvas.drawCircle(floatX, floatY, size, pnt);
			canvas.drawCircle(floatX, floatY*3, size, pnt);
			canvas.drawCircle(floatX, floatY*5, size, pnt);
		}else if(type == TYPE_FAVORITE_TOP){
			int grap = 7;
			floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, getResources().getDisplayMetrics());
	        floatY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
			// This fixed colour replaces the one from setColor; 30 dots 7 px apart span 203 px
			// from the top.
			pnt.setColor(Color.parseColor("#FD3B5E"));
			
			for(int i = 0 ; i < 30 ; i++){
				canvas.drawCircle(floatX, floatY+(grap*i), (float)2.3, pnt);
			}
		}else if(type == TYPE_FAVORITE_BOTTOM){
			int grap = 7;
			
			pnt.setColor(Color.parseColor("#FD3B5E"));
			
			floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, getResources().getDisplayMetrics());
	        // Starts 15 dp down, and 70 dots at 7 px steps reach 483 px below that.
	        floatY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			for(int i = 0 ; i < 70 ; i++){
				canvas.drawCircle(floatX, floatY+(grap*i), (float)2.3, pnt);
			}
		}
		
	}
	
	
	/**
	 * Rate is a percentage: widthPixels * rate / 100.
	 */
	private float getRadius(float rate){
		return getResources().getDisplayMetrics().widthPixels * rate / 100;
	}

}
