/*
 * A compat button with click sounds turned off that darkens its background while pressed. The
 * touch listener applies a lighting filter on ACTION_DOWN and clears it on every other action. It
 * returns false, so normal click handling still runs.
 */
package net.torbeza.tour.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CommonButton extends AppCompatButton {

	private Context context;

	public CommonButton(Context context) {
		super(context);
		this.context = context;
        initButton();
	}

    public CommonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initButton();
    }

    public CommonButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initButton();
    }

    private void initButton() {
		setSoundEffectsEnabled(false);
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The filter multiplies each colour channel by 0x89/0xFF, about 54 percent,
					// and adds black. mutate keeps the change off drawables shared with other
					// views.
					v.getBackground().mutate().setColorFilter(new LightingColorFilter(0x898989, Color.parseColor ("#000000")));
					v.invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().mutate().setColorFilter(null);
					v.invalidate();
				} else {
					v.getBackground().mutate().setColorFilter(null);
					v.invalidate();
				}
				
				return false;
			}
		});
	}
}
