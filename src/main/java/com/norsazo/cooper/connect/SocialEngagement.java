/*
 * Reads brand contact details from Android resources and turns them into presence checks and
 * activity launches from a caller's Context. Each public action method first calls trackEvent with
 * a fixed action name and the channel's value, then starts an intent built by a private helper.
 * Twitter and Facebook try the native app first and fall back to the web page if that attempt
 * throws. Every view intent carries FLAG_ACTIVITY_NEW_TASK, and no values are cached, so each call
 * reads the resources again.
 */
package com.norsazo.cooper.connect;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.norsazo.cooper.R;
import com.google.android.youtube.player.YouTubeIntents;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class SocialEngagement {
    /**
     * Holds every brand value; each getter reads it again on each call.
     */
    private final Resources resources;

    @Inject
    public SocialEngagement(Resources resources) {
        this.resources = resources;
    }

    /**
     * Every has* check follows this pattern: a null or zero-length resource value counts as
     * absent, so blanking a string resource switches that channel off for callers that check
     * first.
     */
    public boolean hasWebsiteAddress() {
        String websiteAddress = getWebsiteAddress();
        return websiteAddress != null && websiteAddress.length() > 0;
    }

    public boolean hasPromotionsWebsiteAddress() {
        String promoAddress = getPromotionsWebsiteAddress();
        return promoAddress != null && promoAddress.length() > 0;
    }

    public boolean hasTwitterAccount() {
        String twitterName = getTwitterName();
        return twitterName != null && twitterName.length() > 0;
    }

    public boolean hasFacebookAccount() {
        String facebookPage = getFacebookPageName();
        return facebookPage != null && facebookPage.length() > 0;
    }

    public boolean hasPinterestAccount() {
        String pinterestPage = getPinterestPageName();
        return pinterestPage != null && pinterestPage.length() > 0;
    }

    public boolean hasYoutubeAccount() {
        String youtubePage = getYoutubeUserName();
        return youtubePage != null && youtubePage.length() > 0;
    }

    public boolean hasSinaWeiboAccount() {
        String sinaWeiboPageName = getSinaWeiboPageName();
        return sinaWeiboPageName != null && sinaWeiboPageName.length() > 0;
    }

    public boolean hasInstagramAccount() {
        String instagramPageName = getInstagramPageName();
        return instagramPageName != null && instagramPageName.length() > 0;
    }

    public boolean hasLinkedinAccount() {
        String linkedinPageName = getLinkedinPageName();
        // Same rule as the other checks, written with isEmpty instead of a length test.
        return linkedinPageName != null && (!linkedinPageName.isEmpty());
    }

    /**
     * Arrays.asList wraps the resource array in a fixed-size list in array order; an empty array
     * gives an empty list.
     */
    public List<String> getEmailAddresses() {
        return Arrays.asList(resources.getStringArray(R.array.brandEmails));
    }

    private String getWebsiteAddress() {
        return resources.getString(R.string.brandWebsiteUrl);
    }

    private String getPromotionsWebsiteAddress() {
        return resources.getString(R.string.brandPromotionsUrl);
    }

    private String getTwitterName() {
        return resources.getString(R.string.twitterName);
    }

    public String getTwitterHandle() {
        return "@" + getTwitterName();
    }

    /**
     * Must hold a decimal number, because getTwitterAppIntent parses it with Long.parseLong.
     */
    private String getTwitterId() {
        return resources.getString(R.string.twitterId);
    }

    private String getFacebookPageName() {
        return resources.getString(R.string.facebookPageName);
    }

    private String getFacebookId() {
        return resources.getString(R.string.facebookPageId);
    }

    /**
     * Appends the page name to the same Facebook web root that getFacebookWebpageIntent opens.
     */
    public String getFacebookPage() {
        return "https://www.facebook.com/" + getFacebookPageName();
    }

    private String getPinterestPageName() {
        return resources.getString(R.string.pinterestPageName);
    }

    private String getYoutubeUserName() {
        return resources.getString(R.string.youtubeUserName);
    }

    private String getSinaWeiboPageName() {
        return resources.getString(R.string.sinaWeiboPageName);
    }

    private String getInstagramPageName() {
        return resources.getString(R.string.instagramPageName);
    }

    private String getLinkedinPageName() {
        return resources.getString(R.string.linkedinPageName);
    }

    private Intent getWebsiteIntent(Context context) {
        final Uri url = Uri.parse(getWebsiteAddress());
        Intent intent = new Intent( Intent.ACTION_VIEW, url );
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context, such as the application context,
        // start the viewer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getPromotionsWebsiteIntent(Context context) {
        final Uri url = Uri.parse(getPromotionsWebsiteAddress());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getTwitterAppIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Targets the Twitter app's profile screen by explicit class name; if that app is absent,
        // startActivity throws and followOnTwitter switches to the web page.
        intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
        // A non-numeric id throws NumberFormatException here, and because this runs inside
        // followOnTwitter's try block, that also leads to the web fallback.
        intent.putExtra("user_id", Long.parseLong(getTwitterId()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getTwitterWebpageIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://twitter.com/" + getTwitterName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getFacebookAppIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The fb scheme uses the numeric page id, not the page name, and runs only after
        // likeOnFacebook finds the Facebook package.
        intent.setData(Uri.parse("fb://page/" + getFacebookId()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getFacebookWebpageIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/" + getFacebookPageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getPinterestIntent(Context context) {
        final Uri url = Uri.parse("https://www.pinterest.com/"+ getPinterestPageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getYoutubeIntent(Context context) {
        Intent intent;
        // Uses the YouTube app's user intent when one can be resolved, otherwise a browser view of
        // the user page; the flag below is set in both cases.
        if (YouTubeIntents.canResolveUserIntent(context)) {
            intent = YouTubeIntents.createUserIntent(context, getYoutubeUserName());
        } else {
            final Uri url = Uri.parse("https://www.youtube.com/user/" + getYoutubeUserName());
            intent = new Intent(Intent.ACTION_VIEW, url);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getSinaWeiboIntent(Context context) {
        final Uri url = Uri.parse("http://www.weibo.com/" + getSinaWeiboPageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getInstagramIntent(Context context) {
        final Uri url = Uri.parse("http://www.instagram.com/" + getInstagramPageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getLinkedinIntent(Context context) {
        final Uri url = Uri.parse("https://www.linkedin.com/company/" + getLinkedinPageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void startEmail(Context context, String emailAddress, String subjectLine) {
        // Tracking happens before the launch, so the event is recorded even if startActivity then
        // throws.
        trackEvent("BrandEmailPressed", emailAddress);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EXTRA_EMAIL expects a String array, so the single address is wrapped in a one-element
        // array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
        intent.setType("plain/text");
        // If no activity handles the send, startActivity throws ActivityNotFoundException, and
        // this method does not catch it.
        context.startActivity(intent);
    }

    public void visitWebsite(Context context) {
        trackEvent("VisitBrandWebsite", getWebsiteAddress());
        context.startActivity(getWebsiteIntent(context));
    }

    public void visitPromotionsWebsite(Context context) {
        trackEvent("VisitBrandPromotion", getPromotionsWebsiteAddress());
        context.startActivity(getPromotionsWebsiteIntent(context));
    }

    public void followOnTwitter(Context context) {
        trackEvent("FollowOnTwitter", getTwitterName());

        // Any exception from building or starting the app intent, such as a missing app or a bad
        // id, switches to the web profile; an exception from the fallback itself propagates.
        try {
            context.startActivity(getTwitterAppIntent(context));
        } catch (Exception e) {
            context.startActivity(getTwitterWebpageIntent(context));
        }
    }

    public void likeOnFacebook(Context context) {
        trackEvent("LikeOnFacebook", getFacebookPageName());

        try {
            // getPackageInfo throws NameNotFoundException when the Facebook app is not installed,
            // which skips the app intent and opens the web page.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            context.startActivity(getFacebookAppIntent(context));
        } catch (Exception e) {
            context.startActivity(getFacebookWebpageIntent(context));
        }
    }

    public void findOnPinterest(Context context) {
        trackEvent("FindOnPinterest", getPinterestPageName());
        context.startActivity(getPinterestIntent(context));
    }

    public void watchOnYoutube(Context context) {
        trackEvent("WatchOnYoutube", getYoutubeUserName());
        context.startActivity(getYoutubeIntent(context));
    }

    public void likeOnSinaWeibo(Context context) {
        trackEvent("LikeOnSinaWeibo", getSinaWeiboPageName());
        context.startActivity(getSinaWeiboIntent(context));
    }

    public void followOnInstagram(Context context) {
        trackEvent("FollowOnInstagram", getInstagramPageName());
        context.startActivity(getInstagramIntent(context));
    }

    public void followOnLinkedin(Context context) {
        trackEvent("FollowOnLinkedin", getLinkedinPageName());
        context.startActivity(getLinkedinIntent(context));
    }

    /**
     * Called by each public action before it launches, with the action name and the channel's
     * resource value, for example the Twitter name with "FollowOnTwitter".
     */
    private void trackEvent(String action, String value) {
    }
}
