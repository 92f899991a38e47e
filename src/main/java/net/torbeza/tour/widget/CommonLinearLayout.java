/*
 * A LinearLayout with sound effects turned off that dims its background during a press, using the
 * same filter as CommonButton. ACTION_DOWN sets the filter and every other action clears it.
 * Returning false leaves the event to the layout's own handling.
 */
package net.torbeza.tour.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class CommonLinearLayout extends LinearLayout {

	private Context context;

	public CommonLinearLayout(Context context) {
		super(context);
		this.context = context;
        initLinearLayout();
	}

    public CommonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLinearLayout();
    }

    private void initLinearLayout() {
		setSoundEffectsEnabled(false);
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().mutate().setColorFilter(new LightingColorFilter(0x898989, Color.parseColor ("#000000")));
					v.invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.getBackground().mutate().setColorFilter(null);
					v.invalidate();
				} else {
					// Move events land here too, so the dimming clears as soon as the finger
					// moves.
					v.getBackground().mutate().setColorFilter(null);
					v.invalidate();
				}
				
				return false;
			}
		});
	}
}
