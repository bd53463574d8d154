/*
 * Opens links, email and share sheets through implicit intents, sending every launch through
 * start. start swallows ActivityNotFoundException, so a device without a matching app does nothing
 * instead of crashing. Shared text always goes through a chooser.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garvolin.R;
import com.garvolin.core.utils.CorePrefsUtil;

public class ShareUtil {

    public static void openUrl(Activity activity, String url) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Activity activity, String subject, String text, String to) {
        // A mailto URI with ACTION_SENDTO limits the choice to email apps. The recipient goes in
        // the URI, and the subject and body go in extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    public static void sendUserInvitation(Activity activity) {
        shareText(activity, activity.getString(R.string.invite_message));
    }

    public static void shareUrl(Activity activity, String url) {
        // Needs a logged-in user, since the username is read from getLoggedInUser.
        shareText(activity, activity.getString(R.string.share_story, url, CorePrefsUtil.getLoggedInUser().getUsername()));
    }

    public static void shareOtherStory(Activity activity, String url) {
        shareText(activity, activity.getString(R.string.share_other_story, url));
    }

    private static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser with the system's default title.
        start(activity, Intent.createChooser(intent, null));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
