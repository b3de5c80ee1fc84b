/*
 * Offers three promotion kinds, car, insurance and maintenance, and each one opens
 * SelectReqBrandListFragment with its own index. Users whose role is not User.Role_Client see the
 * same three rows with different labels and a different title, while the click targets stay the
 * same.
 */
package com.selvirel.carmayor.view.preson;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.view.BaseFragment;

public class BrandTypeFragment extends BaseFragment {

    private TextView txtTitle;
    private LinearLayout mCar;
    private TextView txtBatch;
    private LinearLayout mInsurance;
    private TextView txtInsurance;
    private LinearLayout mMantance;
    private TextView txtMantance;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_brand_type;
    }

    @Override
    protected void init() {
        super.init();
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtBatch = (TextView) findViewById(R.id.txtBatch);
        txtInsurance = (TextView) findViewById(R.id.txtInsurance);
        txtMantance = (TextView) findViewById(R.id.txtMantance);
        mCar = (LinearLayout) findViewById(R.id.carBrand);
        mCar.setOnClickListener(this);
        mInsurance = (LinearLayout) findViewById(R.id.insuranceBrand);
        mInsurance.setOnClickListener(this);
        mMantance = (LinearLayout) findViewById(R.id.mantanceBrand);
        mMantance.setOnClickListener(this);
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        // Reads the current user each time listeners are registered, so the labels follow the role
        // of whoever is signed in at that moment.
        User user = App.getInstance().getUserService().getCurrentUser();
        // Only the texts change by role. The views found in init and their click handling are
        // shared by all roles.
        if (User.Role_Client != user.mRole) {
            txtBatch.setText("我要卖车");
            txtInsurance.setText("我要卖车险");
            txtMantance.setText("我要卖保养");
            txtTitle.setText("促销类型");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // The index passed to newInstance is the only thing that tells the three rows apart: 0 for
        // car, 1 for insurance, 2 for maintenance.
        switch (id) {
            case R.id.carBrand:
                jumpTo(SelectReqBrandListFragment.newInstance(0));
                break;
            case R.id.insuranceBrand:
                jumpTo(SelectReqBrandListFragment.newInstance(1));
                break;
            case R.id.mantanceBrand:
                jumpTo(SelectReqBrandListFragment.newInstance(2));
                break;
        }
    }
}
