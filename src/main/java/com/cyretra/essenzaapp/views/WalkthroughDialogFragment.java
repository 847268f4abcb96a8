/*
 * Dialog that pages through the help tutorial entries in the payload's app settings, using a
 * JazzyViewPager with a circle page indicator. With no payload, onCreateView exits at once.
 * Otherwise it sets up the pager, then the buttons, then the adapter; setupPagerAdapter shows or
 * hides the next button, so the buttons must be found first. Next moves forward one page or, on
 * the last page, exits. Exit always leaves, notifying exitListener when it is set before
 * dismissing the dialog. A page listener hides next on the last page and restyles exit as the
 * primary button.
 */
package com.cyretra.essenzaapp.views;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyretra.essenzaapp.data.models.viewmodels.IWalkthroughDialogExitListener;
import com.cyretra.essenzaapp.data.models.viewmodels.WalkthroughPagerAdapter;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.ColorUtility;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import edu.ua.membership.R;

public class WalkthroughDialogFragment extends BaseDialogFragment {
    JazzyViewPager pager;
    WalkthroughPagerAdapter pagerAdapter;
    Button nextButton;
    Button exitButton;
    /**
     * Package-private; exitWalkthrough calls it only when it is non-null.
     */
    IWalkthroughDialogExitListener exitListener;
    CirclePageIndicator pageIndicator;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_walkthrough_dialog, container, false);

        if(!PayloadRepository.hasPayload()) {
            // Exits before any view lookup, so on this path the pager, indicator and buttons stay
            // null.
            exitWalkthrough();
            return rootView;
        }

        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator);

        setupPager(rootView);
        setupButtons(rootView);
        setupPagerAdapter();

        // The indicator is bound after the pager has its adapter, so it sees the page count.
        pageIndicator.setViewPager(pager);

        // Page changes are observed through the indicator, which is bound to the pager and passes
        // its events on to the listener set here.
        setupPageListener();

        applyColors();
        return rootView;
    }

    private void applyColors() {
        rootView.setBackgroundColor(ColorUtility.getHelpDialogBackgroundColor());
        pageIndicator.setFillColor(ColorUtility.getHelpBulletsSelectedColor());
        pageIndicator.setPageColor(ColorUtility.getHelpBulletsColor());
    }

    private void setupPager(View rootView) {
        pager = (JazzyViewPager) rootView.findViewById(R.id.walkthrough_pager);
        pager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
        // Keeps up to two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);
    }

    private void setupPagerAdapter() {
        ArrayList<String> helpTutorialConfiguration = PayloadRepository.getPayload().getAppSettings().getHelpTutorialConfiguration();

        // A single entry hides both the indicator and next, leaving only exit. With 3 entries,
        // next shows on pages 0 and 1, and the page listener hides it on page 2.
        if(helpTutorialConfiguration.size() == 1) {
            pageIndicator.setVisibility(View.GONE);
            hideNextButton();
        } else {
            showNextButton();
        }

        pagerAdapter = new WalkthroughPagerAdapter(getChildFragmentManager(), helpTutorialConfiguration, pager);
        pager.setAdapter(pagerAdapter);
    }

    private void setupButtons(View rootView) {
        nextButton = (Button)rootView.findViewById(R.id.walkthrough_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, index count - 1 (e.g. 2 of 3), next exits; on other pages it
                // advances through the indicator so the indicator and pager stay in step.
                if(pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                    exitWalkthrough();
                } else {
                    pageIndicator.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        exitButton = (Button)rootView.findViewById(R.id.walkthrough_exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWalkthrough();
            }
        });
    }

    private void exitWalkthrough() {
        if(exitListener != null) {
            exitListener.onExit();
        }

        // Relies on the fragment being shown as a dialog, because getDialog() supplies what gets
        // dismissed.
        getDialog().dismiss();
    }

    private void setupPageListener() {
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reaching the last page hides next; moving back from it shows next again and
                // restores its colors.
                if (position == pager.getAdapter().getCount() - 1) {
                    hideNextButton();
                } else {
                    showNextButton();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * While next is visible it gets the primary colors and exit gets the secondary ones;
     * hideNextButton gives the primary colors to exit instead.
     */
    private void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);

        exitButton.setBackgroundColor(ColorUtility.getHelpSecondaryButtonBackgroundColor());
        exitButton.setTextColor(ColorUtility.getHelpSecondaryButtonForegroundColor());

        nextButton.setBackgroundColor(ColorUtility.getHelpPrimaryButtonBackgroundColor());
        nextButton.setTextColor(ColorUtility.getHelpPrimaryButtonForegroundColor());
    }

    private void hideNextButton() {
        nextButton.setVisibility(View.GONE);
        exitButton.setBackgroundColor(ColorUtility.getHelpPrimaryButtonBackgroundColor());
        exitButton.setTextColor(ColorUtility.getHelpPrimaryButtonForegroundColor());
    }
}
