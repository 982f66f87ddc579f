/*
 * Nested types model the parts of an ad: files to download, slot contents and layouts, crop areas
 * for each format, tracking, and measurement. isReady reads only the saved flags, so it depends on
 * storage setting them after each file is saved. deliveryTypes, resources and trackingUrls start
 * non-null; the other references start null.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad as the ad server describes it. JsonParserFactory fills the fields from the JSON keys of
 * the same names; rawJson keeps that JSON for storage.
 */
final class AdResponse {
    enum AdAction {
        IMPRESSION,
        PAUSE,
        RESUME
    }

    enum EventTiming {
        Impression
    }

    /**
     * The movie file of an ad.
     */
    static final class AdPart {
        String url;
        String extension;
        /**
         * Local file path; AdFetcher copies the movie's path into deliveryTypes.adDelivery when it
         * picks this ad.
         */
        String path;
        /**
         * isReady reads this flag and nothing else about the file.
         */
        boolean saved;
    }

    /**
     * An image file of an ad; the snapshot, the images of layers and popups are these.
     */
    static final class ResourceFile {
        /**
         * The key findResource matches with equals.
         */
        String name;
        String url;
        String extension;
        String path;
        boolean saved;
    }

    static final class DeliveryTypes {
        /**
         * Set by AdFetcher.selectToShow to the chosen ad's movie path.
         */
        String adDelivery;
        String contentDelivery;
    }

    static final class Placement {
        String slotId;
        /**
         * Matches a Content's id.
         */
        int contentId;
    }

    static final class ThreadRequirement {
        Object value;
    }

    static final class Measurement {
        enum Trigger {
            IMPRESSION
        }

        static final class Condition {
            Trigger trigger;
        }

        Condition condition;
        /**
         * getMeasurementParams returns this map only when triggered.
         */
        Map<String, String> params;
    }

    static final class TrackedEvent {
        EventTiming timing;
    }

    static final class EventTracking {
        TrackedEvent start;
    }

    static final class FormatAds {
        static final class CropArea {
            int left;
            int top;
            int width;
            int height;

            @Override
            public boolean equals(Object obj) {
                // Two areas are equal when all four ints match. hashCode uses the same four
                // fields, so equal areas hash alike.
                if (!(obj instanceof CropArea)) return false;
                CropArea area = (CropArea) obj;
                return left == area.left && top == area.top && width == area.width && height == area.height;
            }

            @Override
            public int hashCode() {
                // Multiplies by 31 after each field. For left 1, top 2, width 3 and height 4:
                // 1*31+2=33, 33*31+3=1026, 1026*31+4=31810. Large values wrap around in int
                // arithmetic.
                return ((left * 31 + top) * 31 + width) * 31 + height;
            }
        }

        static final class FormatAd {
            CropArea cropArea;
        }

        /**
         * One entry for each ad format; setContentView passes this whole object to
         * SizedAd.getCropArea.
         */
        FormatAd interstitialLandscape;
        FormatAd interstitialPortrait;
        FormatAd inFeed;
        FormatAd bounce;
        FormatAd w320H180;
        FormatAd w300H250;
    }

    /**
     * How an interstitial is shown in each orientation.
     */
    static class AdConfig {
        enum ActionType {
            NONE,
            REDIRECT,
            OPEN_URL,
            PLAY_IN_FULLSCREEN,
            TOGGLE_SOUND,
            PAUSE_RESUME,
            REPLAY,
            CLOSE
        }

        enum PromptType {
            HTML_PROMPT
        }

        static final class AnimationConfig {
            int duration;
        }

        static final class ActionConfig {
            ActionType actionType;
            int delay;
        }

        static final class PopupConfig {
            String image;
            String normalImage;
            String pressedImage;
            String normalColor;
            String pressedColor;
            String text;
        }

        static final class PortraitConfig {
            Object portraitAsset;
            PopupConfig popup;
            ActionConfig closeAction;
            AnimationConfig animation;
        }

        static final class LandscapeConfig {
            AnimationConfig animation;
        }

        static final class PromptConfig {
            PromptType type;
            String html;
        }

        PortraitConfig portraitConfig;
        LandscapeConfig landscapeConfig;
        PromptConfig promptConfig;
    }

    /**
     * What a slot shows of the ad; the placements name it by id.
     */
    static final class Content extends AdConfig {
        enum ElementType {
            MOVIE,
            IMAGE,
            HTML,
            COUNTDOWN,
            PROGRESS_IMAGES
        }

        static final class Action {
            ActionType type;
            String url;
        }

        static final class CountdownStyle {
            String backgroundColor;
            String progressColor;
            String remainingColor;
            String textColor;
        }

        static final class ProgressImages {
            ResourceFile backgroundImage;
            ResourceFile progressImage;
        }

        static final class Element {
            ElementType type;
            ResourceFile image;
            String html;
            CountdownStyle countdown;
            ProgressImages progressImages;
            Action action;
        }

        static final class Layer {
            int x;
            int y;
            int width;
            int height;
            Element element;
        }

        static final class CustomLayout {
            int width;
            int height;
            List<Layer> layers;
        }

        /**
         * Placement.contentId refers to this id, and AdController sends the id of the content
         * found for its slot as content_id.
         */
        int id;
        CustomLayout customLayout;
        Object inFeed;
        Object bounce;
        Object w320h180;
        Object w300h250;
        Object videoReward;
    }

    String id;
    String adUrl;
    String adParameter;
    long expireTime;
    boolean disabled;
    double scale;
    int duration;
    /**
     * AdFetcher.countStarted adds this to the current time to get the next time the ad is allowed;
     * zero or less means no cap.
     */
    long frequencyInterval;
    /**
     * The metaData key under which the next allowed time is stored, so ads with the same key share
     * one cap.
     */
    String frequencyKey;
    CountTiming countTiming;
    Object condition;
    List<String> allowedSlotIds;
    List<String> excludedSlotIds;
    List<Content> contents;
    List<Placement> placements;
    AdSize adSize;
    AdPart movie;
    /**
     * Starts as an empty list, so an ad without resources needs only its movie saved to be ready.
     */
    List<ResourceFile> resources = new ArrayList<>();
    ResourceFile snapshot;
    DeliveryTypes deliveryTypes = new DeliveryTypes();
    FormatAds formatAds;
    /**
     * An action with no entry gives null, which notifyAdAction skips without queuing anything.
     */
    Map<AdAction, List<String>> trackingUrls = new HashMap<>();
    Measurement measurement;
    EventTracking eventTracking;
    ThreadRequirement threadRequirement;
    int mediaPlaying;
    String rawJson;

    List<AdPart> getAdParts() {
        // Always a one-element list holding movie, so isReady checks the movie through the same
        // loop.
        return Collections.singletonList(movie);
    }

    List<ResourceFile> getResourceFiles() {
        return resources;
    }

    ResourceFile findResource(String name) {
        // Linear search by name; with duplicate names the first match wins, and it returns null
        // when none match.
        for (ResourceFile resource : resources) {
            if (resource.name.equals(name)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * True once the movie and every resource are saved.
     */
    boolean isReady() {
        for (AdPart part : getAdParts()) {
            if (!part.saved) return false;
        }
        for (ResourceFile resource : resources) {
            if (!resource.saved) return false;
        }
        return true;
    }
}
