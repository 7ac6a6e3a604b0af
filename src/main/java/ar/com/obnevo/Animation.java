/*
 * Displays an animated banner screen. It shows the layout, replaces the window background with a
 * color resource on Honeycomb and later, and starts the image's background drawable if that
 * drawable can animate.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Animation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_anomation_plan);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_gris_transp)));
		}

		ImageView ok = (ImageView) findViewById(R.id.imageClose);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		ImageView imageAnimation = (ImageView) findViewById(R.id.imageGif);
		imageAnimation.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// The drawable is set as a background and then read back. The instanceof check keeps
		// start() from being called on a background that cannot animate.
		imageAnimation.setBackgroundResource(R.drawable.animation_banner);
		Drawable drawable = imageAnimation.getBackground();
		if(drawable instanceof Animatable){
			((Animatable) drawable).start();
		}
	}

}
