/*
 * Shows a full-screen interstitial ad for one slot over an Android activity, in a portrait or
 * landscape format. loadAd picks the next ad, checks its per-format config, derives pixel sizes
 * from the screen and ad dimensions, and hands a SizedAd to an AdController subclass. show2 then
 * locks the orientation, builds a dialog holding a touch-blocking layer and the reused ad
 * container, optionally animates it in, and starts playback. The controller subclass tears those
 * views down in close and restores the saved orientation. It also adds or removes a portrait popup
 * as playback progresses, pauses or resumes.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class InterstitialAdImpl implements FiveAdInterface {
    /**
     * Class.toString yields "class " followed by the fully qualified name, and this prefix starts
     * the error messages below.
     */
    private static final String LOG_TAG = InterstitialAdImpl.class.toString();
    /**
     * Selects which config, portrait or landscape, loadAd and show2 require, and which screen
     * orientation show2 insists on.
     */
    private final FiveAdFormat format;
    private final AdComponents adComponents;
    private final Activity activity;
    private final AdController controller;
    /**
     * Created once and reused across shows: it holds the ad view, the portrait base image and the
     * popup, and show2 attaches it into each new dialogContainer.
     */
    private final FrameLayout adContainer;
    @Nullable
    private FrameLayout dialogContainer;
    @Nullable
    private RelativeLayout touchBlocker;
    @Nullable
    private AdView adView;
    @Nullable
    private Dialog dialog;
    @Nullable
    private FrameLayout popupContainer;

    @Nullable
    private FiveAdListener listener = null;

    /**
     * Unspecified until show2() saves the activity's orientation, so close() before any show2()
     * requests an unspecified orientation.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Builds the text-on-image popup shown under a landscape movie in the portrait format. It
     * returns null when the format is not portrait, sized is null, the slot has no popup config,
     * the movie is not landscape, or the chosen image resource is absent. clickable selects the
     * pressed image and color and attaches a click handler.
     */
    @Nullable
    private FrameLayout buildPopupLayout(boolean clickable, @Nullable SizedAd sized) {
        if (this.format != FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            return null;
        }
        if (sized == null) {
            return null;
        }
        AdResponse.AdConfig config = SlotContentFinder.find(sized.ad, this.getSlotId());
        if (config == null || config.portraitConfig == null || config.portraitConfig.popup == null) {
            return null;
        }
        if (!sized.ad.adSize.isLandscape()) {
            // 縦動画はpopupを出さない。
            return null;
        }
        AdResponse.AdConfig.PopupConfig popup = config.portraitConfig.popup;
        FrameLayout popupContainer = new FrameLayout(this.activity);

        // 背景画像
        ImageView popupImage = new ImageView(this.activity);
        AdResponse.ResourceFile popupImageResource = sized.ad.findResource(
                clickable ? popup.pressedImage : popup.normalImage);

        if (popupImageResource == null) {
            return null;
        }

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the image
        // view then shows nothing.
        Bitmap bitmap = BitmapFactory.decodeFile(popupImageResource.path);
        popupImage.setImageBitmap(bitmap);
        popupContainer.addView(popupImage);

        // popupテキスト
        TextView popupText = new TextView(this.activity);
        popupText.setText(popup.text);
        // The pressed or normal color string is chosen to match the image picked above.
        popupText.setTextColor(ViewUtil.parseColor(clickable ? popup.pressedColor : popup.normalColor));
        // The size is in pixels. Example: text size 100 at scale 1080/660≈1.636 gives
        // 100*1.636*0.4≈65px.
        popupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MovieSizes.getTextSize(sized.ad.adSize) * MovieSizes.getScale(sized) * 0.4));
        popupText.setIncludeFontPadding(false);
        popupText.setGravity(Gravity.CENTER);
        popupContainer.addView(popupText);

        // タッチ領域
        if (clickable) {
            popupImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Reports the click with the ad view's current position, or 0 when no ad view
                    // exists.
                    InterstitialAdImpl.this.controller.onClick(
                            InterstitialAdImpl.this.adView != null ?
                                    InterstitialAdImpl.this.adView.getPosition() : 0);
                }
            });
        }

        // Width in base-image units before scaling: 300 for the small landscape kinds and 600 for
        // the large ones. Any other kind throws.
        int popupWidth = 600;
        switch (sized.ad.adSize.kind) {
        case W320_H180:
        case W300_H250:
            popupWidth = 300;
            break;
        case W640_H360:
        case W600_H500:
            break;
        default:
            throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // Width and height are both scaled by ad unit width over base width. For W640_H360 at unit
        // width 1080 the scale is about 1.636, giving about 981x163 px.
        FrameLayout.LayoutParams popupContainerParam = new FrameLayout.LayoutParams(
                (int)(popupWidth * MovieSizes.getScale(sized)),
                (int)(MovieSizes.getTextSize(sized.ad.adSize) * MovieSizes.getScale(sized)));
        // Gap between the movie's bottom edge and the popup, in base units, per landscape kind.
        int popupTopMargin;
        switch (sized.ad.adSize.kind) {
        case W320_H180:
        case W600_H500:
            popupTopMargin = 20;
            break;
        case W640_H360:
            popupTopMargin = 40;
            break;
        case W300_H250:
            popupTopMargin = 10;
            break;
        default:
            throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // Keeps the default of 10 for W300_H250, which breaks out without assigning.
        int popupBottomMargin = 10;
        switch (sized.ad.adSize.kind) {
        case W320_H180:
            popupBottomMargin = 30;
            break;
        case W640_H360:
            popupBottomMargin = 60;
            break;
        case W300_H250:
            break;
        case W600_H500:
            popupBottomMargin = 20;
            break;
        default:
            throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // getSideMargin supplies the left and right margins. The top margin places the popup below
        // the movie: top offset plus movie height plus the per-size gap, all scaled.
        popupContainerParam.setMargins(
                (int)(MovieSizes.getSideMargin(sized.ad.adSize) * MovieSizes.getScale(sized)),
                (int)((MovieSizes.getTopOffset(sized.ad.adSize) + sized.ad.adSize.height + popupTopMargin) * MovieSizes.getScale(sized)),
                (int)(MovieSizes.getSideMargin(sized.ad.adSize) * MovieSizes.getScale(sized)),
                (int)(popupBottomMargin * MovieSizes.getScale(sized)));
        // For W640_H360 at scale 1.636, the top margin works out to (120+360+40)*1.636 ≈ 850 px
        // and each side margin to 30*1.636 ≈ 49 px.
        popupContainerParam.gravity = Gravity.CENTER_HORIZONTAL;
        popupContainer.setLayoutParams(popupContainerParam);
        return popupContainer;
    }

    @Override
    public String getSlotId() {
        return this.controller.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.controller.soundEnabled.get();
    }

    /**
     * Creates the ad container and an anonymous AdController subclass whose overrides tie
     * controller events to this object's views. Nothing is displayed until show2 runs.
     */
    InterstitialAdImpl(FiveAdFormat format, Activity activity, String slotId, AdComponents adComponents) {
        this.format = format;
        this.adComponents = adComponents;

        this.activity = activity;

        this.adContainer = new FrameLayout(this.activity);

        this.controller = new AdController(this.activity, slotId, this.adContainer,
                adComponents.adFetcher,
                adComponents.adDownloader,
                adComponents.adManager,
                adComponents.networkError,
                adComponents.reloading) {
            // The base handler runs first. The close that may follow removes every view, so the ad
            // leaves the screen right after the click.
            @Override
            public final void onClick(int duration) {
                super.onClick(duration);
                // test用appIdのときは表からすぐに消さない。
                if (!InterstitialAdImpl.this.adComponents.config.appId.equals("TEST_APP_ID_1") &&
                        !InterstitialAdImpl.this.adComponents.config.appId.equals("TEST_APP_ID_2")) {
                    this.close(duration);
                }
            }

            @Override
            public final void onError(FiveAdListener.ErrorCode errorCode, @Nullable Integer duration, @Nullable String message) {
                super.onError(errorCode, duration, message);
                // When none of the four shown-view fields is set, the error only reaches the base
                // handler. This happens for errors raised in loadAd before show2 runs. Otherwise
                // the ad is closed at position 0.
                if (InterstitialAdImpl.this.touchBlocker == null &&
                        InterstitialAdImpl.this.adView == null &&
                        InterstitialAdImpl.this.dialogContainer == null &&
                        InterstitialAdImpl.this.dialog == null) {
                    return;
                }
                this.close(0);
            }

            // Undoes show2 step by step: drops the touch blocker, releases the ad view, empties
            // and detaches the containers, dismisses the dialog, and requests the orientation
            // saved by show2. It then runs the base close. Each field is nulled after teardown.
            @Override
            public final void close(int duration) {
                ViewUtil.removeFromParent(InterstitialAdImpl.this.touchBlocker);
                InterstitialAdImpl.this.touchBlocker = null;
                if (InterstitialAdImpl.this.adView != null) {
                    InterstitialAdImpl.this.adView.release();
                    InterstitialAdImpl.this.adView = null;
                }
                // Emptying adContainer removes the base image, popup and ad view, so the next
                // show2 can start from an empty container.
                InterstitialAdImpl.this.adContainer.removeAllViews();
                if (InterstitialAdImpl.this.dialogContainer != null) {
                    // Detaching adContainer from its dialogContainer lets a later show2 add it to
                    // a new container. Android rejects adding a view that still has a parent.
                    InterstitialAdImpl.this.dialogContainer.removeAllViews();
                    ViewUtil.removeFromParent(InterstitialAdImpl.this.dialogContainer);
                    InterstitialAdImpl.this.dialogContainer = null;
                }
                if (InterstitialAdImpl.this.dialog != null) {
                    InterstitialAdImpl.this.dialog.dismiss();
                    InterstitialAdImpl.this.dialog = null;
                }
                // 元の方向に戻す。
                InterstitialAdImpl.this.activity.setRequestedOrientation(InterstitialAdImpl.this.savedOrientation);
                super.close(duration);
            }

            // Adds the clickable popup once playback passes the close action's delay, and only for
            // a REDIRECT close action. For example, with delay 5 the popup is added at the first
            // progress event whose duration is 6 or more. It does nothing when the config,
            // portrait config or close action is null.
            @Override
            public final void onProgress(int duration) {
                super.onProgress(duration);
                AdResponse.AdConfig config = InterstitialAdImpl.this.controller.getConfig();
                if (config == null) {
                    return;
                }
                if (config.portraitConfig == null) {
                    return;
                }
                if (config.portraitConfig.closeAction == null) {
                    return;
                }

                AdResponse.AdConfig.ActionConfig close = config.portraitConfig.closeAction;
                if (close.actionType == AdResponse.AdConfig.ActionType.REDIRECT &&
                        duration > close.delay) {
                    // popupは一度だけ追加する。
                    if (InterstitialAdImpl.this.popupContainer == null) {
                        InterstitialAdImpl.this.popupContainer =
                                InterstitialAdImpl.this.buildPopupLayout(true, this.getSizedAd());
                        // buildPopupLayout can return null, for example in the landscape format.
                        // The field then stays null, so every later progress event tries again.
                        if (InterstitialAdImpl.this.popupContainer != null) {
                            InterstitialAdImpl.this.adContainer.addView(
                                    InterstitialAdImpl.this.popupContainer);
                        }
                    }
                }
            }

            // On pause the clickable popup is added whatever the close action, before the base
            // pause handling runs.
            @Override
            public final void onPause(int duration) {
                if (InterstitialAdImpl.this.popupContainer == null) {
                    InterstitialAdImpl.this.popupContainer =
                            InterstitialAdImpl.this.buildPopupLayout(true, this.getSizedAd());
                    if (InterstitialAdImpl.this.popupContainer != null) {
                        InterstitialAdImpl.this.adContainer.addView(
                                InterstitialAdImpl.this.popupContainer);
                    }
                }
                super.onPause(duration);
            }

            // Removes the popup and clears the field, so a later progress or pause event can add
            // it again.
            @Override
            public final void onResume(int duration) {
                ViewUtil.removeFromParent(InterstitialAdImpl.this.popupContainer);
                InterstitialAdImpl.this.popupContainer = null;
                super.onResume(duration);
            }
        };
    }

    /**
     * Picks, checks and sizes the next ad for this slot, then passes it to controller.setAd. Every
     * failure reports through controller.onError with position 0 and returns without setting an
     * ad. It returns at once when the controller says it cannot start.
     */
    @Override
    public void loadAd() {
        if(!this.controller.canStart()) {
            return;
        }
        // Retrieve next ad
        Either<FiveAdListener.ErrorCode, AdResponse> selected =
                this.adComponents.adFetcher.selectToShow(
                        this.format, this.getSlotId());

        // The left side of the Either carries the error code from selection.
        if (selected.isLeft()) {
            this.controller.onError(selected.left, 0, null);
            return;
        }

        AdResponse adResponse = selected.right;
        if (adResponse == null) {
            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    LOG_TAG + ": selectToShow(" + this.format + ", " + this.getSlotId() + ") chose ad, but config is corrupted." + adResponse);
            return;
        }

        AdResponse.AdConfig config = SlotContentFinder.find(
                adResponse, this.getSlotId());
        if (config == null) {
            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    LOG_TAG + ": selectToShow(" + this.format + ", " + this.getSlotId() + ") chose ad, but config is corrupted." + adResponse);
            return;
        }

        // The portrait format needs portraitConfig. A landscape movie in portrait also needs popup
        // config, because it is shown with a popup under it.
        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            if (config.portraitConfig == null) {
                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        LOG_TAG + ": selectToShow(" + this.format + ", " + this.getSlotId() + ") chose ad, but config.interstitialPortraitConfig is empty." + adResponse);
                return;
            }
            if (adResponse.adSize.isLandscape() &&
                    config.portraitConfig.popup == null) {
                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        LOG_TAG + ": selectToShow(" + this.format + ", " + this.getSlotId() + ") chose ad, but config.interstitialPortraitConfig.popupInterstitialConfig is empty." + adResponse);
                return;
            }
        }

        // The landscape format needs landscapeConfig. The popup check does not apply here.
        if (this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            if (config.landscapeConfig == null) {
                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        LOG_TAG + ": selectToShow(" + this.format + ", " + this.getSlotId() + ") chose ad, but config.interstitialLandscapeConfig is empty." + adResponse);
                return;
            }
        }

        NetworkChecker networkChecker = this.adComponents.networkChecker;

        // SizedAdの作成。
        /// Step 1. determine the screen size for the format
        int currentScreenOrientation = networkChecker.getOrientation();
        int width, height;
        // Undefined means the checker could not tell the orientation. Sizing cannot proceed
        // without it.
        if (currentScreenOrientation == Configuration.ORIENTATION_UNDEFINED) {
            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    LOG_TAG + ": cannot determine current screen orientation.");
            return;
        }
        // 画面の向いとフォーマットの向きが異なる場合の対策
        if (currentScreenOrientation == Orientation.PORTRAIT && this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE ||
            currentScreenOrientation == Orientation.LANDSCAPE && this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            // Swaps the sides so width and height describe the screen as it will be after rotating
            // to the format's orientation. For example, a 1920x1080 landscape screen with the
            // portrait format gives width 1080 and height 1920.
            width = networkChecker.getScreenHeight();
            height = networkChecker.getScreenWidth();
        } else {
            width = networkChecker.getScreenWidth();
            height = networkChecker.getScreenHeight();
        }
        // Keeps the unscaled screen bounds for the size check after scaling.
        int screenWidth = width, screenHeight = height;
        int adW, adH;
        /// Step 2. determine the ad unit size
        // portraitPopupの場合、adViewのサイズはbase画像の幅で決定する。
        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                adResponse.adSize.isLandscape()) {
            // For a landscape movie in portrait, the ad unit takes the base-image frame rather
            // than the movie size. That frame is 330x360 for the small kinds and 660x720 for the
            // large ones.
            adW = MovieSizes.getBaseWidth(adResponse.adSize);
            AdSize adSize = adResponse.adSize;
            switch (adSize.kind) {
            case W640_H360:
            case W600_H500:
                adH = 720;
                break;
            case W320_H180:
            case W300_H250:
                adH = 360;
                break;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
            }
        } else {
            adW = adResponse.adSize.width;
            adH = adResponse.adSize.height;
        }
        // フルスクリーンにフィットする方を選ぶ。
        if (adW * height > adH * width) {
            // 画面を横いっぱいに広げる。
            width = (int)(width * adResponse.scale);
            // Cross-multiplying compares aspect ratios without division. For a 660x720 frame on a
            // 1080x1920 screen, 660*1920 > 720*1080, so width fills: with scale 1.0, width is 1080
            // and height is 1080*720/660 = 1178 after truncation.
            height = width * adH / adW;
        } else {
            // 画面を縦いっぱいに広げる。
            height = (int)(height * adResponse.scale);
            // For example, a 300x250 ad on a 1920x1080 screen gives 300*1080 < 250*1920, so height
            // fills: with scale 1.0, height is 1080 and width is 1080*300/250 = 1296.
            width = height * adW / adH;
        }
        // A scale above 1.0 can push the size past the bounds saved earlier, and such an ad is
        // rejected with an error.
        if (height > screenHeight || width > screenWidth) {
            // これは有りえないはずだけど、、
            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    LOG_TAG + ": ad is larger than screen");
            return;
        }

        int selectedLeft = 0, selectedTop = 0;
        int selectedWidth, selectedHeight;

        /// Step 3. adjust the ad unit size by popup size
        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                adResponse.adSize.isLandscape()) {
            // portraitPopupの場合、base画像のサイズを基準に画像のサイズと配置を決定させる。
            double scale = width / (double)MovieSizes.getBaseWidth(adResponse.adSize);
            // scale converts base-image units to pixels. With width 1080 and base 660, scale is
            // about 1.636, so W640_H360 gets left 16, top 120*1.636 = 196, and a selected area of
            // 1047x589.
            switch (adResponse.adSize.kind) {
                case W640_H360:
                    selectedLeft = (int)(10 * scale);
                    break;
                case W320_H180:
                    selectedLeft = (int)(5 * scale);
                    break;
                case W300_H250:
                    selectedLeft = (int)(15 * scale);
                    break;
                case W600_H500:
                    selectedLeft = (int)(30 * scale);
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
            selectedTop = (int)(MovieSizes.getTopOffset(adResponse.adSize) * scale);
            selectedWidth = (int)(adResponse.adSize.width * scale);
            selectedHeight = (int)(adResponse.adSize.height * scale);
        } else {
            // In every other case the selected area is the whole ad unit, at origin 0,0.
            selectedWidth = width;
            selectedHeight = height;
        }

        /// Step 4. finally determine the real layout of the movie in the screen
        int movieW = adResponse.adSize.width, movieH = adResponse.adSize.height;
        // The display origin stays at 0,0, so the movie is not offset inside the selected area
        // here.
        int displayLeft = 0, displayTop = 0;
        int displayWidth, displayHeight;
        // アスペクト比を維持したままselectedW, selectedH枠内に収まる最大サイズが、
        // displayW, displayHになる。
        if (movieW * selectedHeight > selectedWidth * movieH) {
            // 上下余白。左右いっぱいに広げる。
            displayWidth = selectedWidth;
            // Integer division truncates. For a 1047x589 selected area and a 640x360 movie,
            // 640*589 = 376960 exceeds 1047*360 = 376920, so width fills and height is
            // 1047*360/640 = 588.
            displayHeight = selectedWidth * movieH / movieW;
        } else {
            // 左右余白
            displayHeight = selectedHeight;
            displayWidth = selectedHeight * movieW / movieH;
        }

        // Bundles the ad unit size, the selected area within it, and the movie's display size and
        // area. show2 later reads this back through controller.getSizedAd.
        SizedAd sizedAd = new SizedAd(adResponse, this.format,
                new SizedAd.SizePx(width, height),
                new SizedAd.AreaPx(selectedLeft, selectedTop, selectedWidth, selectedHeight),
                new SizedAd.SizePx(displayWidth, displayHeight),
                new SizedAd.AreaPx(displayLeft, displayTop, displayWidth, displayHeight));
        this.controller.setAd(sizedAd);
    }

    @Override
    public void enableSound(boolean soundEnabled) {
        this.controller.setSoundEnabled(soundEnabled);
    }

    @Override
    public String getAdParameter() {
        return this.controller.getAdParameter();
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    public FiveAdState getState() {
        return this.controller.getState();
    }

    @Override
    public void setListener(@Nullable FiveAdListener listener) {
        this.listener = listener;
        // The controller always receives a notifier, even when listener is null.
        this.controller.setListener(new AdEventNotifier(this, this.listener));
    }

    /**
     * Show ad if exists at the moment.
     *
     * @return whether view is created and shown
     */
    public final boolean show2() {
        // Requires the LOADED state and a sized ad, and returns false otherwise without reporting
        // an error.
        if (this.getState() != FiveAdState.LOADED) {
            return false;
        }
        SizedAd sized = this.controller.getSizedAd();
        if (sized == null) {
            return false;
        }

        // An orientation that does not match the format returns false without calling onError.
        // Missing configs are reported as internal errors.
        int orientation = this.adComponents.networkChecker.getOrientation();
        AdResponse.AdConfig config = this.controller.getConfig();
        if (config == null) {
            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    LOG_TAG + ": config == null in show()");
            return false;
        }
        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            if (orientation != Orientation.PORTRAIT) {
                return false;
            }
            if (config.portraitConfig == null) {
                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        LOG_TAG + " " + this.format + ": config.interstitialPortraitConfig == null in show()");
                return false;
            }
            if (sized.ad.adSize.isLandscape() && config.portraitConfig.popup == null) {
                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        LOG_TAG + " " + this.format + ": sized.ad.movieSize.isLandscape() && config.interstitialPortraitConfig.popupInterstitialConfig == null in show()");
                return false;
            }
        }
        if (this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            if (orientation != Orientation.LANDSCAPE) {
                return false;
            }
            if (config.landscapeConfig == null) {
                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        LOG_TAG + " " + this.format + ": config.interstitialLandscapeConfig == null in show()");
                return false;
            }
        }

        // lock orientation to the current rotation
        this.savedOrientation = this.activity.getRequestedOrientation();
        int orientationForThisAd;
        WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        // Maps the display's current rotation to the matching fixed orientation, so the screen
        // stays as it is while the ad shows. ROTATION_0, and any other value, gives portrait.
        switch (windowManager.getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            orientationForThisAd = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case Surface.ROTATION_270:
            orientationForThisAd = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
        case Surface.ROTATION_180:
            orientationForThisAd = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        default: // Surface.ROTATION_0
            orientationForThisAd = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        }
        this.activity.setRequestedOrientation(orientationForThisAd);

        // ここから表示開始。

        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                sized.ad.adSize.isLandscape()) {
            // Landscape movie in the portrait format: the base image fills the ad unit and the
            // popup sits below the movie. Both go into adContainer before the dialog exists.
            AdResponse.AdConfig.ActionConfig closeAction =
                    config.portraitConfig.closeAction;
            AdResponse.AdConfig.PopupConfig popup =
                    config.portraitConfig.popup;

            // 背景画像
            ImageView popupImage = new ImageView(this.activity);
            AdResponse.ResourceFile popupImageResource = sized.ad.findResource(popup.image);

            // Each failure path here requests the saved orientation again before returning false.
            if (popupImageResource == null) {
                this.activity.setRequestedOrientation(this.savedOrientation);
                return false;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(popupImageResource.path);
            popupImage.setImageBitmap(bitmap);
            this.adContainer.addView(popupImage,
                    new FrameLayout.LayoutParams(
                            sized.adUnitSize.width,
                            sized.adUnitSize.height));

            // popupしたあとのview
            FrameLayout popupLayout = this.buildPopupLayout(
                    (closeAction != null &&
                    closeAction.actionType == AdResponse.AdConfig.ActionType.REDIRECT &&
                    closeAction.delay == 0), sized);
            // The popup starts in its clickable form only for a REDIRECT close action with delay
            // 0; otherwise onProgress or onPause add the clickable form later. If it cannot be
            // built, the base image is removed and the orientation lock undone.
            if (popupLayout == null) {
                this.adContainer.removeView(popupImage);
                this.activity.setRequestedOrientation(this.savedOrientation);
                return false;
            }
            this.adContainer.addView(popupLayout);
        }

        // The activity's window flags are copied onto the dialog window below, so that window
        // keeps the activity's window settings.
        int windowFlags = this.activity.getWindow().getAttributes().flags;

        // Returning true from every touch consumes taps that land outside the ad, so they reach
        // nothing beneath the ad.
        this.touchBlocker = new RelativeLayout(this.activity) {
            @Override
            public final boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };

        // Back press closes through the controller with the current playback position, instead of
        // the dialog's default dismiss.
        this.dialog = new Dialog(this.activity) {
            @Override
            public final void onBackPressed() {
                InterstitialAdImpl.this.controller.close(
                        (InterstitialAdImpl.this.adView != null) ?
                                InterstitialAdImpl.this.adView.getPosition() : 0);
            }
        };
        this.dialogContainer = new FrameLayout(this.activity);
        // The dialog container serves as the anchor only for an HTML prompt in the portrait format
        // when the ad size has a prompt; otherwise the anchor is null.
        FrameLayout anchor =
                (config.promptConfig != null &&
                        config.promptConfig.type == AdResponse.AdConfig.PromptType.HTML_PROMPT &&
                        this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                        sized.ad.adSize.hasPrompt()) ? this.dialogContainer : null;
        this.adView = new AdView(this.activity, sized, anchor, this.adContainer, this.controller);
        this.adView.setBackgroundColor(Color.BLACK);
        this.touchBlocker.setBackgroundColor(ViewUtil.backgroundColor);
        this.dialogContainer.addView(this.touchBlocker,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must stay.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(this.dialogContainer);
        Window dialogWindow = this.dialog.getWindow();
        dialogWindow.addFlags(windowFlags);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A full-size, transparent, undimmed window, so only the touch blocker's background color
        // shows around the ad.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0f;
        dialogWindow.setAttributes(lp);

        this.dialog.show();

        // adContainer is added after the dialog is shown, centered and sized to the ad unit
        // computed in loadAd.
        FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(
                sized.adUnitSize.width, sized.adUnitSize.height);
        containerParam.gravity = Gravity.CENTER;
        this.dialogContainer.addView(this.adContainer, containerParam);

        // create animation
        Animation anim = null;
        AdResponse.AdConfig.AnimationConfig animConfig = null;
        // Earlier checks in this method return when the current format's config is null, so this
        // dereference has a value.
        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            animConfig = config.portraitConfig.animation;
        }
        if (this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            animConfig = config.landscapeConfig.animation;
        }
        if (animConfig != null) {
            anim = ViewUtil.createAnimation(animConfig);
        }
        // With an animation, playback starts only when it ends, and only if the ad view was not
        // released by a close in the meantime. Without one, playback starts at once.
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) { }
                @Override
                public final void onAnimationEnd(Animation animation) {
                    if (InterstitialAdImpl.this.adView != null) {
                        InterstitialAdImpl.this.controller.show(InterstitialAdImpl.this.adView);
                    }
                }
                @Override
                public final void onAnimationRepeat(Animation animation) { }
            });
            this.adContainer.startAnimation(anim);
        } else {
            // immediate transition
            if (this.adView != null) {
                this.controller.show(this.adView);
            }
        }

        return true;
    }

    /**
     * Per-kind layout constants in base-image units for the landscape movie kinds. Every method
     * throws IllegalArgumentException for any other kind.
     */
    static final class MovieSizes {

        static int getBaseWidth(AdSize movieSize) {
            switch (movieSize.kind) {
                case W320_H180:
                case W300_H250:
                    return 330;
                case W640_H360:
                case W600_H500:
                    return 660;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getTopOffset(AdSize movieSize) {
            switch (movieSize.kind) {
                case W320_H180:
                    return 60;
                case W640_H360:
                    return 120;
                case W300_H250:
                    return 40;
                case W600_H500:
                    return 80;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getSideMargin(AdSize movieSize) {
            switch (movieSize.kind) {
                case W320_H180:
                    return 15;
                case W640_H360:
                    return 30;
                case W300_H250:
                    return 15;
                case W600_H500:
                    return 30;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getTextSize(AdSize movieSize) {
            switch (movieSize.kind) {
                case W320_H180:
                    return 50;
                case W640_H360:
                    return 100;
                case W300_H250:
                    return 50;
                case W600_H500:
                    return 100;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Pixels per base unit: the ad unit width divided by the base width. For example, 1080/660
         * ≈ 1.636.
         */
        static double getScale(SizedAd sized) {
            return (double) sized.adUnitSize.width / getBaseWidth(sized.ad.adSize);
        }
    }
}
