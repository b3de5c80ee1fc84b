package com.selvirel.carmayor.tmpcheck;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Throwaway check of helper layout1 (deleted after use). */
@RunWith(RobolectricTestRunner.class)
public class Layout1InflateCheckTest {
	@Test
	public void check() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String pkg = "com.selvirel.carmayorb";
		Map<String, View> inflated = new HashMap<>();
		List<String> errors = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("/tmp/build-layout1/gen/checks.txt"))) {
			if (line.isEmpty()) continue;
			String[] p = line.split("\\|");
			List<String> lays = new ArrayList<>(Arrays.asList(p[1].split(",")));
			lays.add("custom_fade_pop");
			int id = a.getResources().getIdentifier(p[2], "id", pkg);
			Class<?> type = Class.forName(p[3]);
			boolean found = false;
			String got = "none";
			for (String l : lays) {
				View root = inflated.get(l);
				if (root == null && !inflated.containsKey(l)) {
					int lid = a.getResources().getIdentifier(l, "layout", pkg);
					try {
						root = LayoutInflater.from(a).inflate(lid, new FrameLayout(a), false);
					} catch (Throwable t) {
						errors.add("inflate " + l + ": " + t);
					}
					inflated.put(l, root);
				}
				View v = root == null ? null : root.findViewById(id);
				if (v != null) {
					got = v.getClass().getName();
					if (type.isInstance(v)) found = true;
				}
			}
			if (!found) errors.add(line + " -> " + got);
		}
		System.out.println("LAYOUT1 inflated: " + inflated.keySet());
		for (String e : errors) System.out.println("LAYOUT1 ERR " + e);
		System.out.println("LAYOUT1 errors: " + errors.size());
	}
}
