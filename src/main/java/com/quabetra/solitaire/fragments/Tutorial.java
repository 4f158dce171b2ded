/*
 * Shows five tutorial pages in a ViewPager inside a non-cancelable dialog that spans the display
 * width and the display height less 100 dp. Tapping a page advances to the next one; tapping the
 * last page dismisses the dialog. Through reflection, the pager's page turns are slowed to a fixed
 * 1000 ms with FixedSpeedScroller. The adapter identifies each page by the string tag of its
 * position, and the same string serves as the pager's page key. On dismissal, the first run marks
 * several preferences as shown and applies the default card appearance, and later runs
 * reinitialize the card hints instead.
 */
package com.quabetra.solitaire.fragments;

import com.quabetra.solitaire.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;

import java.lang.reflect.Field;

public class Tutorial extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    /**
     * Kept as a field so the adapter's click handler can move the pager to the next page.
     */
    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_tutorial, container);
        pager = rootView.findViewById(R.id.tutorial_pager);
        pager.setAdapter(new WelcomePagerAdapter());

        //set the pager's custom speed scroller
        try {
            // Reflection swaps the pager's private scroller for one with a fixed 1000 ms duration,
            // reusing the pager's own interpolator. If either lookup fails, the pager keeps its
            // default scrolling.
            @SuppressLint("SoonBlockedPrivateApi") Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            @SuppressLint("SoonBlockedPrivateApi") Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolator.setAccessible(true);

            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), (Interpolator) sInterpolator.get(null));
            mScroller.set(pager, scroller);
        } catch (Exception e) {
            //just ignore
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The first dismissal marks the welcome, what's-new and autoplay flags as done and sets
        // the initial card look. After that, "welcome-shown" is true and only the else branch
        // runs.
        if (!Utils.getBooleanPreference("welcome-shown", false)) {
            Utils.setBooleanPreference("welcome-shown", true);
            Utils.setBooleanPreference("whatsnew-shown-60", true);
            Utils.setBooleanPreference("prefAutoplayHint", true);
            Utils.setBooleanPreference("prefAutoplayToWin", true);
            // apply the default card appearance
            Preferences.setCardSet(6);
            Preferences.setCardBack(1);
            Preferences.setCardBackColorIndex(1);
            Preferences.setBackgroundColorIndex(0);
        } else {
            // On later runs the preferences are left alone and card hints are rebuilt.
            QuabetraApp.initializeCardHints();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dlg = getDialog();
        // The enter and exit animation is set on the window before its layout is sized.
        dlg.getWindow().getAttributes().windowAnimations = R.style.TutorialAnimation;
        int windowWidth = getDisplayWidth();
        int windowHeight = getDisplayHeight();
        // The window is shortened by 100 dp from the display height, while the width stays at the
        // full display width.
        windowHeight -= Utils.dpToPixels(100.0);
        dlg.getWindow().setLayout(windowWidth, windowHeight);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dlg.setCanceledOnTouchOutside(false);
        // Neither back nor an outside tap closes the tutorial, so the only way out here is the
        // last page's tap.
        dlg.setCancelable(false);
    }

    /**
     * A Scroller in which both startScroll overloads pass 1000 ms to the superclass, whatever
     * duration the pager asks for. Every page animation therefore takes one second.
     */
    static public class FixedSpeedScroller extends Scroller {
        private final int duration;

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
            duration = 1000;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 1000);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Use fixed duration
            super.startScroll(startX, startY, dx, dy, 1000);
        }
    }

    /**
     * Adapter whose page keys are the strings "0" to "4". instantiateItem tags the inflated view
     * with its key and returns that key; isViewFromObject compares a view's tag with the key;
     * destroyItem finds the view by the same tag.
     */
    class WelcomePagerAdapter extends PagerAdapter {
        protected int primaryPosition = -1;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is a string rather than the view, so the page is found by tag. If the view
            // is already gone, nothing happens.
            View v = container.findViewWithTag(this.getPageTitle(position));
            if (v != null) {
                container.removeView(v);
            }
        }

        @Override
        public int getCount() {
            // Positions 0 to 4, matching the switch cases and the last-page check in
            // onNextClicked.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Integer.toString(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String tag = getPageTitle(position).toString();
            View rootView;
            switch (position) {
                // Any position outside 0 to 4 falls through to page 0, so rootView is always
                // assigned.
                default:
                case 0:
                    rootView = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_page0, null);
                    break;
                case 1:
                    rootView = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_page1, null);
                    break;
                case 2:
                    rootView = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_page2, null);
                    break;
                case 3:
                    rootView = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_page3, null);
                    break;
                case 4:
                    rootView = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_page4, null);
                    break;
            }

            // Each page is tappable as a whole and passes its own position to onNextClicked.
            rootView.setOnClickListener(view -> onNextClicked(position, view));
            container.addView(rootView);
            rootView.setTag(tag);
            return tag;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Untagged views never match a key.
            Object tag = view.getTag();
            if (tag != null) {
                return tag.equals(o);
            }
            return false;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager currently treats as primary. It starts at -1 before any
            // page is set.
            if (position != primaryPosition) {
                primaryPosition = position;
            }
        }

        private void onNextClicked(int position, View view) {
            // Position 4 is the last of the five pages.
            if (position == 4) {
                dismiss();
                return;
            }
            // Smooth scrolling goes through the installed FixedSpeedScroller, so the turn takes
            // one second.
            pager.setCurrentItem(position + 1, true);
        }

    }
}
