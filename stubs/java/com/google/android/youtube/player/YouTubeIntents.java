/*
 * Stand-in for com.google.android.youtube.player.YouTubeIntents (the YouTube Android Player API,
 * which no registry serves). Only the members SocialEngagement calls: the user intent goes to the
 * YouTube app where the device has it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static boolean canResolveUserIntent(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent createUserIntent(Context context, String userName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/" + userName))
                .setPackage(YOUTUBE_PACKAGE);
    }
}
