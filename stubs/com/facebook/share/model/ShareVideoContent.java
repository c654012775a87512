// Stand-in for the Facebook SDK's ShareVideoContent.
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    private final ShareVideo video;
    private final ShareHashtag shareHashtag;

    private ShareVideoContent(Builder builder) {
        this.video = builder.video;
        this.shareHashtag = builder.shareHashtag;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }

    /**
     * Only video and hashtag here; the SDK's builder also takes title, description and preview
     * photo.
     */
    public static class Builder {
        private ShareVideo video;
        private ShareHashtag shareHashtag;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
