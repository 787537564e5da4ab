/*
 * Records one playback of an audio or video item and reports it through AsyncDataUploader under a
 * playId built from the install id and the start time. The first non-negative position report
 * posts the play instance to play/track. After that, each report whose position lies in a
 * different segment from the last logged one appends that segment to segmentLog and posts the
 * whole exposed state to play/position, and play or pause events go to play/event. Nothing is sent
 * while the callback URL is null, and no upload has retries.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;

import java.util.ArrayList;

public class PlayTrackingData {
    public static final String EVENT_PLAY = "play";
    public static final String EVENT_PAUSE = "pause";

    @Expose
    public String playId;

    @Expose
    public long segmentLength;

    /**
     * Segment indexes in the order they were entered; seeking back logs a segment again, e.g. 0,
     * 1, 0.
     */
    @Expose
    public ArrayList<Integer> segmentLog;

    @Expose
    public boolean isOffline;

    /**
     * Set by the media constructors and cleared once posted, so it is sent at most once; it is not
     * exposed, so after fromJson it is null and never posted.
     */
    private PlayInstance playInstance = null;

    private String callbackUrl = null;

    /**
     * For Gson, which fills only the exposed fields.
     */
    public PlayTrackingData() {
    }

    public PlayTrackingData(AudioTrack audioTrack) {
        initialize();
        this.playInstance.sapId = audioTrack.getSapId();
        this.playInstance.url = audioTrack.getAudioUrlString();
        this.playInstance.format = "audio";
    }

    public PlayTrackingData(VideoHandler video) {
        initialize();
        this.playInstance.sapId = video.getSapId();
        this.playInstance.url = video.getFeedUri().toString();
        this.playInstance.format = "video";
    }

    public static PlayTrackingData fromJson(String json) {
        return (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create().fromJson(json,
                PlayTrackingData.class);
    }

    /**
     * Fetched once and cached; while ApiManager returns null it is asked again on every call.
     */
    private String getCallbackUrl() {
        if (this.callbackUrl == null) {
            this.callbackUrl = ApiManager.getInstance().getCallbackUrl();
        }
        return this.callbackUrl;
    }

    private void initialize() {
        String deviceId = AppUtil.getInstallId();
        this.playId = deviceId + "." + System.currentTimeMillis();
        // Segment size in the same units as position: with 300000, position 650000 lies in segment
        // 2.
        this.segmentLength = 300000;
        this.segmentLog = new ArrayList<Integer>();
        this.playInstance = new PlayInstance();
        this.playInstance.playId = this.playId;
    }

    private void trackPlayInstance() {
        String playPath = getCallbackUrl();
        if (playPath != null) {
            // The format puts nothing between the base URL and the path.
            String endPoint = String.format("%splay/track", playPath);
            // A plain Gson here, since PlayInstance has no @Expose fields; sapId is written as
            // sapid.
            Gson gson = (new GsonBuilder()).create();
            String body = gson.toJson(this.playInstance);
            // Keyed so the upload can be queued offline; the key differs from that of position
            // updates, which use the bare playId.
            String key = String.format("NewPlay.%s", playId);
            AsyncDataUploader.upload(endPoint, body, key, 0);
        }
    }

    public String toJson() {
        return (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }

    public void trackEvent(String eventType, long position) {
        String playPath = getCallbackUrl();
        if (playPath != null) {
            String endPoint = String.format("%splay/event", playPath);
            String body = String
                    .format("{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", this.playId,
                            eventType, position);
            // Events carry no key, so offline they are dropped rather than queued.
            AsyncDataUploader.upload(endPoint, body, null, 0);
        }
    }

    public void trackPlayPosition(long position) {
        String playPath = getCallbackUrl();
        if (position >= 0 && playPath != null) {
            if (this.playInstance != null) {
                trackPlayInstance();
                this.playInstance = null;
            }
            int currentSegment = (int) (position / this.segmentLength);
            int segmentIndex = this.segmentLog.size() - 1;
            if (this.segmentLog.size() == 0 ||
                    currentSegment != this.segmentLog.get(segmentIndex)) {
                this.segmentLog.add(currentSegment);
                this.isOffline = !NetUtil.isOnline();
                String endPoint = String.format("%splay/position", playPath);
                String body = this.toJson();
                // Keyed by playId: offline, a newer position report replaces the queued one, which
                // loses nothing because each body carries the full segmentLog.
                AsyncDataUploader.upload(endPoint, body, this.playId, 0);
            }
        }
    }

    private class PlayInstance {
        public String playId;
        @SerializedName("sapid")
        public String sapId;
        public String format;
        public String url;
    }
}
