/*
 * Checks how AspectRatioImageView sizes itself in measure, from its drawable's intrinsic shape
 * and, when the flags ask for it, from a width share of a named ancestor. Each test builds the
 * view from an attribute set, measures it with explicit specs and reads the measured size. The
 * last test attaches the view under a running activity whose ancestors lack the named id.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Built without setup, this activity only serves as a context for the views, and no lifecycle
	 * runs.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/**
	 * Every view gets a 200x100 drawable, so its intrinsic aspect is 2:1 and a width of w leads to
	 * a height of w / 2.
	 */
	private AspectRatioImageView view(String flags, String widthRatio, String ratioParent) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioFlags, flags)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.ratioParent, ratioParent)
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void heightFollowsWidthFromTheDrawable() {
		AspectRatioImageView view = view("1", "1.0", "@android:id/content");
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// A width of 300 at the drawable's 2:1 gives 300 / 2 = 150, which is well inside the 1000
		// allowed.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void fitsBothWithinTheAncestorCap() {
		FrameLayout ancestor = new FrameLayout(activity);
		// This id matches the ratioParent value passed below, so this frame is the ancestor the
		// cap is taken from.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = view("3", "0.25", "@android:id/content");
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// The cap is 400 * 0.25 = 100 wide, so the 200x100 drawable scales by 0.5.
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdThatNoAncestorCarriesLeavesTheSizeUncapped() {
		// setup runs the lifecycle, so setContentView places the view in a real window hierarchy,
		// and none of its ancestors carries the list id.
		Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view("1", "0.5", "@android:id/list");
		shown.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// With no ancestor found, the 0.5 ratio has no effect and the height still follows the
		// drawable: 300 / 2 = 150.
		assertEquals(150, view.getMeasuredHeight());
	}
}
