// Stand-in for the Xiaomi PatchWall launcher's HistoryVideo (a device library, not served): one
// entry of the launcher's "continue watching" history.
package com.mitv.patchwall.support.media;

public class HistoryVideo {
    final String mediaId;
    final String appLink;
    final String age;
    final String title;
    final String verticalPoster;
    final String horizontalPoster;
    final String episodeId;
    final int cp;
    final long position;
    final long duration;

    private HistoryVideo(Builder b) {
        mediaId = b.mediaId;
        appLink = b.appLink;
        age = b.age;
        title = b.title;
        verticalPoster = b.verticalPoster;
        horizontalPoster = b.horizontalPoster;
        episodeId = b.episodeId;
        cp = b.cp;
        position = b.position;
        duration = b.duration;
    }

    public static class Builder {
        private final String mediaId;
        private final String appLink;
        private final String age;
        private String title;
        private String verticalPoster;
        private String horizontalPoster;
        private String episodeId;
        private int cp;
        private long position;
        private long duration;

        public Builder(String mediaId, String appLink, String age) {
            this.mediaId = mediaId;
            this.appLink = appLink;
            this.age = age;
        }

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setVerticalPoster(String uri) { verticalPoster = uri; return this; }
        public Builder setHorizontalPoster(String uri) { horizontalPoster = uri; return this; }
        public Builder setEpisodeId(String episodeId) { this.episodeId = episodeId; return this; }
        public Builder setCP(int cp) { this.cp = cp; return this; }
        public Builder setPosition(long position) { this.position = position; return this; }
        public Builder setDuration(long duration) { this.duration = duration; return this; }

        public HistoryVideo build() {
            return new HistoryVideo(this);
        }
    }
}
