/*
 * Shows a single help image and sizes its view from the image's own proportions.
 */
package com.selvirel.carmayor.view;

import android.view.ViewGroup.LayoutParams;

import com.selvirel.carmayor.R;
import com.selvirel.carmayor.view.custom.SmartImageView;

public class HelpFragment extends BaseFragment {

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_preson_about_us;
	}

	@Override
	protected int getTitleResID() {
		return R.string.fun_carmayor;
	}

	@Override
	protected void init() {
		super.init();
		SmartImageView imageView = (SmartImageView) findViewById(R.id.imageView);
		imageView.setImageResource(R.drawable.fun);
		
		imageView.measure(LayoutParams.WRAP_CONTENT,
				  LayoutParams.WRAP_CONTENT);
		// Measured width over height (for example 720/1440 = 0.5) goes to setRatio; it is taken
		// after the drawable is set so it reflects that image.
		imageView.setRatio((float)imageView.getMeasuredWidth() / imageView.getMeasuredHeight());
	}

}
