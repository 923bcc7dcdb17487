/*
 * Builds the ordered list of contact buttons for a connect screen. Email entries come first, one
 * per configured address, then website, promotions, Twitter, Facebook, Pinterest, YouTube, Sina
 * Weibo, Instagram and LinkedIn, each added only when SocialEngagement reports its value as
 * present. Each entry is a SocialInteraction that holds a Runnable calling the matching
 * SocialEngagement action with the stored Context, plus a colour, title and icon resolved at build
 * time. DataLocalization supplies the per-address email button title and subject line.
 */
package com.norsazo.cooper.connect;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class SocialInteractions {

    private final SocialEngagement socialEngagement;
    /**
     * Used to resolve colours, strings and drawables while building, and later inside each
     * Runnable to launch activities, so it lives as long as any interaction created here.
     */
    private final Context context;
    private final DataLocalization dataLocalization;

    public SocialInteractions(Context context, SocialEngagement socialEngagement,
        DataLocalization dataLocalization) {
        // All three collaborators are checked up front, so the Runnables never meet null; a null
        // argument throws NullPointerException with the given message.
        this.context = Preconditions.checkNotNull(context, "Context cannot be null");
        this.socialEngagement =
            Preconditions.checkNotNull(socialEngagement, "SocialEngagement cannot be null");
        this.dataLocalization =
            Preconditions.checkNotNull(dataLocalization, "DataLocalization cannot be null");
    }

    /**
     * The order of the additions below is the display order. For example, two email addresses plus
     * a website and Twitter give four entries: email, email, website, Twitter.
     */
    public List<SocialInteraction> getSocialInteractions() {
        // A new mutable list on each call, so callers may change it without affecting later calls.
        List<SocialInteraction> socialInteractions = Lists.newArrayList();

        socialInteractions.addAll(getEmailInteractions());

        // Each builder returns null when its channel is not configured; the null checks keep nulls
        // out of the list.
        SocialInteraction websiteInteraction = getWebsiteInteraction();
        if (websiteInteraction != null) {
            socialInteractions.add(websiteInteraction);
        }

        SocialInteraction promotionInteraction = getPromotionsWebsiteInteraction();
        if (promotionInteraction != null) {
            socialInteractions.add(promotionInteraction);
        }

        SocialInteraction twitterInteraction = getTwitterInteraction();
        if (twitterInteraction != null) {
            socialInteractions.add(twitterInteraction);
        }

        SocialInteraction facebookInteraction = getFacebookInteraction();
        if (facebookInteraction != null) {
            socialInteractions.add(facebookInteraction);
        }

        SocialInteraction pinterestInteraction = getPinterestInteraction();
        if (pinterestInteraction != null) {
            socialInteractions.add(pinterestInteraction);
        }

        SocialInteraction youtubeInteraction = getYoutubeInteraction();
        if (youtubeInteraction != null) {
            socialInteractions.add(youtubeInteraction);
        }

        SocialInteraction sinaWeiboInteraction = getSinaWeiboInteraction();
        if (sinaWeiboInteraction != null) {
            socialInteractions.add(sinaWeiboInteraction);
        }

        SocialInteraction instagramInteraction = getInstagramInteraction();
        if (instagramInteraction != null) {
            socialInteractions.add(instagramInteraction);
        }

        SocialInteraction linkedinInteraction = getLinkedinInteraction();
        if (linkedinInteraction != null) {
            socialInteractions.add(linkedinInteraction);
        }

        return socialInteractions;
    }

    /**
     * One entry per address, in resource order; a repeated address gives a repeated button, and an
     * empty array adds nothing.
     */
    private List<SocialInteraction> getEmailInteractions() {
        List<SocialInteraction> emailInteractions = Lists.newArrayList();
        // emailAddress is final so the anonymous Runnable can capture it; each Runnable keeps its
        // own address.
        for (final String emailAddress : socialEngagement.getEmailAddresses()) {
            SocialInteraction emailInteraction = new SocialInteraction(new Runnable() {
                @Override
                public void run() {
                    // The subject is localized when the button is pressed, while the button title
                    // below is fixed when the list is built.
                    socialEngagement.startEmail(context, emailAddress,
                        dataLocalization.getLocalizedEmailSubjectLine(emailAddress));
                }
            }, context.getResources().getColor(R.color.connect_feedback_button),
                dataLocalization.getLocalizedEmailButtonTitle(emailAddress),
                context.getResources().getDrawable(R.drawable.ic_connect_email));
            emailInteractions.add(emailInteraction);
        }
        return emailInteractions;
    }

    /**
     * Returns null when no website is configured so getSocialInteractions can skip it; each
     * builder below follows this shape with its own check, action, colour, title and icon.
     */
    private SocialInteraction getWebsiteInteraction() {
        if (!socialEngagement.hasWebsiteAddress()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    // The press goes through SocialEngagement, which tracks the event and then
                    // starts the browser intent.
                    socialEngagement.visitWebsite(context);
                }
            },
            context.getResources().getColor(R.color.connect_website_button),
            context.getString(R.string.connect_visit_website),
            context.getResources().getDrawable(R.drawable.ic_social_web)
        );
    }

    private SocialInteraction getPromotionsWebsiteInteraction() {
        if (!socialEngagement.hasPromotionsWebsiteAddress()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    socialEngagement.visitPromotionsWebsite(context);
                }
            },
            context.getResources().getColor(R.color.connect_promotions_website_button),
            context.getString(R.string.connect_visit_promotions),
            context.getResources().getDrawable(R.drawable.ic_social_promotions)
        );
    }

    private SocialInteraction getTwitterInteraction() {
        if (!socialEngagement.hasTwitterAccount()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    // followOnTwitter tries the Twitter app first and opens the web profile if
                    // that attempt throws.
                    socialEngagement.followOnTwitter(context);
                }
            },
            context.getResources().getColor(R.color.connect_twitter_button),
            context.getString(R.string.connect_twitter),
            context.getResources().getDrawable(R.drawable.ic_social_twitter)
        );
    }

    private SocialInteraction getFacebookInteraction() {
        if (!socialEngagement.hasFacebookAccount()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    // likeOnFacebook looks up the Facebook package before choosing the app or the
                    // web page.
                    socialEngagement.likeOnFacebook(context);
                }
            },
            context.getResources().getColor(R.color.connect_facebook_button),
            context.getString(R.string.connect_facebook),
            context.getResources().getDrawable(R.drawable.ic_social_facebook)
        );
    }

    private SocialInteraction getPinterestInteraction() {
        if (!socialEngagement.hasPinterestAccount()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    socialEngagement.findOnPinterest(context);
                }
            },
            context.getResources().getColor(R.color.connect_pinterest_button),
            context.getString(R.string.connect_pinterest),
            context.getResources().getDrawable(R.drawable.ic_social_pinterest)
        );
    }

    private SocialInteraction getYoutubeInteraction() {
        if (!socialEngagement.hasYoutubeAccount()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    // watchOnYoutube uses the YouTube app when it can resolve a user intent,
                    // otherwise the web page.
                    socialEngagement.watchOnYoutube(context);
                }
            },
            context.getResources().getColor(R.color.connect_youtube_button),
            context.getString(R.string.connect_youtube),
            context.getResources().getDrawable(R.drawable.ic_social_youtube)
        );
    }

    private SocialInteraction getSinaWeiboInteraction() {
        if (!socialEngagement.hasSinaWeiboAccount()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    socialEngagement.likeOnSinaWeibo(context);
                }
            },
            context.getResources().getColor(R.color.connect_sinaweibo_button),
            context.getString(R.string.connect_sinaweibo),
            context.getResources().getDrawable(R.drawable.ic_social_sinaweibo)
        );
    }

    private SocialInteraction getInstagramInteraction() {
        if (!socialEngagement.hasInstagramAccount()) {
            return null;
        }
        return new SocialInteraction(
            new Runnable() {
                @Override
                public void run() {
                    socialEngagement.followOnInstagram(context);
                }
            },
            context.getResources().getColor(R.color.connect_instagram_button),
            context.getString(R.string.connect_instagram),
            context.getResources().getDrawable(R.drawable.ic_social_instagram)
        );
    }

    private SocialInteraction getLinkedinInteraction() {
        if (!socialEngagement.hasLinkedinAccount()) {
            return null;
        }
        return new SocialInteraction(
                new Runnable() {
                    @Override
                    public void run() {
                        socialEngagement.followOnLinkedin(context);
                    }
                },
                ContextCompat.getColor(context,(R.color.connect_linkedin_button)),
                context.getString(R.string.connect_linkedin),
                ContextCompat.getDrawable(context,(R.drawable.ic_social_linkedin))
        );
    }

    /**
     * Holds one button: the press action is required, while the colour, title and icon are stored
     * as given without checks.
     */
    public static class SocialInteraction {
        private final Runnable onClickRunnable;
        /**
         * A resolved colour value, not a resource id, since callers pass the result of getColor.
         */
        private final int interactionColour;
        private final String title;
        private final Drawable icon;

        public SocialInteraction(Runnable onClickRunnable, int interactionColour,
            String title, Drawable icon) {
            // A null Runnable throws NullPointerException here, at construction, rather than when
            // the button is pressed.
            this.onClickRunnable =
                Preconditions.checkNotNull(onClickRunnable, "On click runnable should not be null");
            this.interactionColour = interactionColour;
            this.title = title;
            this.icon = icon;
        }

        public Runnable getOnClickRunnable() {
            return onClickRunnable;
        }

        public int getInteractionColour() {
            return interactionColour;
        }

        public String getInteractionTitle() {
            return title;
        }

        public Drawable getInteractionIcon() {
            return icon;
        }
    }


}
