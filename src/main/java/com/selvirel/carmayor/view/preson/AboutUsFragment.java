/*
 * Inflates the about screen and gives its SmartImageView an aspect ratio from its own measured
 * size, width divided by height, so a 300 by 150 measurement gives a ratio of 2.
 */
package com.selvirel.carmayor.view.preson;

import android.view.View;
import android.view.ViewGroup;

import com.selvirel.carmayor.R;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.custom.SmartImageView;

public class AboutUsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_preson_about_us;
    }

    @Override
    protected void init() {
        super.init();
        SmartImageView sv = (SmartImageView) findViewById(R.id.imageView);
        sv.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sv.setRatio((float) sv.getMeasuredWidth() / sv.getMeasuredHeight());
    }

}
