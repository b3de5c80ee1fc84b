package com.selvirel.carmayor.tmpcheck;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.AppTestBase;
import com.selvirel.carmayor.view.*;
import com.selvirel.carmayor.view.custom.TakePhotoPopupWindow;
import com.selvirel.carmayor.view.near.*;
import com.selvirel.carmayor.view.order.*;
import com.selvirel.carmayor.view.preson.*;
import com.selvirel.carmayor.view.product.*;
import com.selvirel.carmayorb.R;

import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Throwaway check of helper layout1 (deleted after use). */
public class Layout1ScreensCheckTest extends AppTestBase {
	List<String> errors = new ArrayList<>();

	void open(String name, Callable<Fragment> make) {
		try {
			Fragment f = make.call();
			activity.getSupportFragmentManager().beginTransaction().add(R.id.container, f).addToBackStack(null).commit();
			idleFor(500);
			final View pc = f.getView() == null ? null : f.getView().findViewById(R.id.progressContainer);
			if (pc != null) {
				try { waitFor(() -> pc.getVisibility() != View.VISIBLE); } catch (Throwable t) { errors.add(name + ": still loading"); }
				idleFor(500);
			}
			if (f.getView() == null) errors.add(name + ": no view");
			else System.out.println("LAYOUT1 SCREEN " + name + ":\n" + texts(f.getView()).replace('\n', '|'));
			activity.getSupportFragmentManager().popBackStack();
			idleFor(300);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			errors.add(name + ": " + t);
		}
	}

	@Test
	public void screens() throws Exception {
		startApp(false);
		System.out.println("LAYOUT1 SCREEN main:\n" + texts(activity.findViewById(R.id.container)).replace('\n', '|'));
		open("login-ui", () -> new LoginFragment());
		LoginFragment login = new LoginFragment();
		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, login).addToBackStack(null).commit();
		idleFor(500);
		((EditText) login.getView().findViewById(R.id.editText1)).setText("13900000005");
		((EditText) login.getView().findViewById(R.id.editText2)).setText("123456");
		((Button) login.getView().findViewById(R.id.btnLogin)).performClick();
		waitFor(() -> App.getInstance().getUserService().isLogin());
		idleFor(1000);
		System.out.println("LAYOUT1 logged in");
		open("register", () -> { RegisterFragment f = new RegisterFragment(); Bundle b = new Bundle(); b.putString("type", ""); b.putBoolean("showRequirement", true); f.setArguments(b); return f; });
		open("findpwd", () -> new FindMobilepwdFragment());
		open("webview", () -> new ServiceProtocolFragment());
		open("city", () -> new CityFragment());
		open("productlist", () -> ProductListFragment.newInstance("3"));
		open("productdetail", () -> new ProductDetailFragment("3", "1"));
		open("distributorinfo", () -> DistributorInfoFragment.newInstance("3"));
		open("memberinfo", () -> MemberInfoFragment.newInstance("6"));
		open("order", () -> new OrderFragment());
		open("orderdetail", () -> OrderDetailFragment.newInstance(0, 0, "1"));
		open("preson", () -> new PresonFragment());
		open("aboutus", () -> new AboutUsFragment());
		open("help", () -> new HelpFragment());
		open("config", () -> ConfigFragment.newInstance(() -> {}));
		open("safe", () -> new SafeFragment());
		open("note", () -> new NoteFragment());
		open("alterpwd", () -> new AlterPwdFragment());
		open("boundphone", () -> new BoundPhoneFragment());
		open("nearmember", () -> new NearMemberFragment());
		try {
			SlidePopWin p = new SlidePopWin(activity, v -> {});
			p.setTop(View.VISIBLE, "发起群聊");
			p.showAtLocation((View) activity.findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
			idleFor(200);
			System.out.println("LAYOUT1 POP " + texts(p.getContentView()).replace('\n', '|'));
			p.dismiss();
			new TakePhotoPopupWindow(activity, v -> {});
			new ShoppingSuccessPwdDialog(activity, "密码", n -> {}).show();
			idleFor(200);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			errors.add("popups: " + t);
		}
		for (String e : errors) System.out.println("LAYOUT1 ERR " + e);
		System.out.println("LAYOUT1 errors: " + errors.size());
	}
}
