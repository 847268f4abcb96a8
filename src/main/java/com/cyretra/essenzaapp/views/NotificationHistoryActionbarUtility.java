/*
 * Updates the notification history action item in a menu from the state of PayloadRepository.
 * While the device is refreshing, only a spinner shows; otherwise the icon shows with an
 * unread-count badge. Badge and spinner colors come from ColorUtility, and the spinner tint
 * switches to the foreground color once a payload exists. The menu must contain
 * action_notification_history with an action view holding all four child views, since each is
 * looked up and used without a check.
 */
package com.cyretra.essenzaapp.views;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.ColorUtility;
import com.cyretra.essenzaapp.util.DebugLog;

import edu.ua.membership.R;

public class NotificationHistoryActionbarUtility {
    public static void updateBadge(Menu menu) {

        boolean isRefreshing = PayloadRepository.isDeviceRefreshing();
        DebugLog.logDebug("NotificationHistoryActionbarUtility", "In initView: isRefreshingDevice: " + isRefreshing);

        final View badgeView = menu.findItem(R.id.action_notification_history).getActionView();
        ProgressBar loadingBar = (ProgressBar) badgeView.findViewById(R.id.actionbar_notification_history_loading);
        View icon = badgeView.findViewById(R.id.actionbar_notification_history_icon);
        final TextView numberBadgeText = (TextView) badgeView.findViewById(R.id.actionbar_notification_history_badge);
        final View numberBadge = badgeView.findViewById(R.id.actionbar_notification_history_badge_container);
        numberBadge.setBackgroundColor(ColorUtility.getNewBadgeBackgroundColor());
        numberBadgeText.setTextColor(ColorUtility.getNewBadgeForegroundColor());

        // if we are loading data, show loading indicator
        int iconColor = PayloadRepository.hasPayload()
                ? ColorUtility.getActivityIndicatorForegroundColor()
                : ColorUtility.getActivityIndicatorColor();

        loadingBar.getIndeterminateDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Stays 0 when there is no payload, which hides the badge.
        int count = 0;

        if(isRefreshing) {
            loadingBar.setVisibility(View.VISIBLE);
            numberBadge.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            if(PayloadRepository.hasPayload()) {
                count = PayloadRepository.getPayload().getDevice().getUnreadNotificationCount();
            }

            // For example, 3 unread notifications show a badge reading 3; with 0, the text is
            // still set but the badge container is hidden.
            final boolean mustDisplayNumberBadge = count > 0;

            numberBadgeText.setText(Integer.toString(count));
            numberBadge.setVisibility(mustDisplayNumberBadge? View.VISIBLE: View.GONE);
        }
    }
}
