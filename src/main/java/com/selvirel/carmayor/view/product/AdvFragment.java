/*
 * Shows one advertisement image. When the fragment holds an AdvModel, onCreateView builds a
 * SmartImageView scaled with FIT_XY, starts the app's image loader on the model's URL and sets a
 * 1.5 ratio on the view.
 */
package com.selvirel.carmayor.view.product;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.AdvModel;
import com.selvirel.carmayor.view.custom.SmartImageView;

public class AdvFragment extends Fragment {

    private int mID;
    private AdvModel mAdvModel;

    public static AdvFragment create(int imgID) {
        return new AdvFragment(imgID);
    }

    public static AdvFragment create(AdvModel model) {
        return new AdvFragment(model);
    }

    public AdvFragment() {

    }

    public AdvFragment(int imgID) {
        mID = imgID;
    }

    public AdvFragment(AdvModel model) {
        mAdvModel = model;
    }

    /**
     * Returns the model given to the model constructor, or null for a fragment built any other
     * way.
     */
    public AdvModel getAdvModel() {
        return mAdvModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        SmartImageView result;
        // Built without a model (the no-argument or int constructor), the fragment creates no view
        // and shows nothing.
        if (mAdvModel == null) {
            result = null;
        }
        else {
            result = new SmartImageView(container.getContext());
            result.setScaleType(ImageView.ScaleType.FIT_XY);
            App.getInstance().getImageLoaderService().load(result, mAdvModel.mUrl);
            result.setRatio(1.5f);

        }
        return result;
    }
}
