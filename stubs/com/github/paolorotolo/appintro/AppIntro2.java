// Stand-in for AppIntro (served only on the old support library): the members this project calls, written from its callers, on androidx.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * An intro screen: the slides added in init() are pages of a ViewPager, with a Next button that
 * moves to the next slide and, on the last slide, a Done button. The views are built in code.
 */
public abstract class AppIntro2 extends AppCompatActivity {
    private static final String STATE_PAGER_ID = "appintro_pager_id";

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button nextButton;
    private Button doneButton;

    /** Called from onCreate, once the views exist: add the slides here. */
    public abstract void init(Bundle savedInstanceState);

    /** Called after another slide became the current one. */
    public abstract void onSlideChanged();

    /** Called when Next is pressed, before the next slide is shown. */
    public abstract void onNextPressed();

    /** Called when Done is pressed on the last slide. */
    public abstract void onDonePressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored activity gets its old pager id back, so the slide fragments the
        // FragmentManager restores find their container again.
        int pagerId = savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGER_ID, View.NO_ID) : View.NO_ID;
        pager = new ViewPager(this);
        pager.setId(pagerId != View.NO_ID ? pagerId : View.generateViewId());
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
                onSlideChanged();
            }
        });

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setGravity(Gravity.END);
        nextButton = addButton(buttonBar, "Next", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextPressed();
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
        doneButton = addButton(buttonBar, "Done", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDonePressed();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        init(savedInstanceState);
        updateButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGER_ID, pager.getId());
    }

    /** Appends a slide after the ones already added. */
    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    private Button addButton(LinearLayout bar, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    /** Next on every slide but the last, Done on the last one (or when there is none). */
    private void updateButtons() {
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}
