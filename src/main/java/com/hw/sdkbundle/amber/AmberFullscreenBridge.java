package com.hw.sdkbundle.amber;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amber 全屏广告（插屏 / 激励）的 MAX 原生桥。
 *
 * <p>每次 load 新建一个独立的 MAX 实例，按 {@code generation} 键控；每个实例只允许尝试展示一次。
 * MAX 回调事件以 JSON 字符串经单线程 {@link #FORWARDER} 转发给 {@link EventCallback}。
 * 全部可变状态由 {@link #LOCK} 保护。
 */
public final class AmberFullscreenBridge {

    private AmberFullscreenBridge() {}

    private static final int VERSION = 2;

    public static int getVersion() {
        return VERSION;
    }

    public static final int FORMAT_INTERSTITIAL = 0;
    public static final int FORMAT_REWARDED = 1;

    private static final String TAG = "HWAmberAds";

    /** 尚无干净期时 cleanSince 的取值。 */
    static final long INVALID_SINCE = Long.MAX_VALUE;

    private static final String STATE_DISPATCHED = "DISPATCHED";
    private static final String STATE_DISPLAYED = "DISPLAYED";
    private static final String STATE_HIDDEN = "HIDDEN";
    private static final String STATE_CLOSED_NO_HIDDEN = "CLOSED_NO_HIDDEN";
    private static final String STATE_DISPLAY_FAILED = "DISPLAY_FAILED";
    private static final String STATE_ABANDONED = "ABANDONED";

    private static final int MAX_ATTEMPT_RECORDS = 64;

    /** 一次展示尝试的记录，reconcile 按 attemptId 查询。 */
    private static final class AttemptRecord {
        final long attemptId;
        final long generation;
        /** STATE_* 常量之一。 */
        String state = STATE_DISPATCHED;
        String reason;
        /** 派发展示时的 {@link SystemClock#elapsedRealtime()}。 */
        final long dispatchedAt;
        /** 收到 Displayed 时的 {@link SystemClock#elapsedRealtime()}。 */
        long displayedAt;
        JSONObject displayed;
        JSONObject hidden;
        JSONObject failed;
        JSONObject rewarded;
        AttemptRecord(long attemptId, long generation, long dispatchedAt) {
            this.attemptId = attemptId;
            this.generation = generation;
            this.dispatchedAt = dispatchedAt;
        }
    }

    /** 接收以 JSON 字符串表示的广告事件。 */
    public interface EventCallback {
        void onEvent(String eventJson);
    }

    private static final Object LOCK = new Object();

    /** 按 generation 键控的活动实例。 */
    private static final Map<Long, Slot> SLOTS = new HashMap<>();

    /** 最近的展示尝试，按 attemptId 键控，超过 {@link #MAX_ATTEMPT_RECORDS} 时淘汰最旧的。 */
    private static final LinkedHashMap<Long, AttemptRecord> ATTEMPTS = new LinkedHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final AtomicLong TOKENS = new AtomicLong();

    /** 实例销毁与焦点监听挂载都 post 到主线程。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The forwarder thread is a daemon, so it does not keep the process alive.
     */
    private static final ExecutorService FORWARDER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HWAmberForwarder");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static WeakReference<Activity> sUnityActivity = new WeakReference<Activity>(null);

    private static boolean sIsLifecycleRegistered;

    /** Unity Activity 的前台 / 焦点状态，用于判断展示期间画面是否受干扰。 */
    private static boolean sIsUnityResumed = true;
    private static boolean sIsUnityFocused = true;
    private static WeakReference<Activity> sFocusObservedActivity = new WeakReference<Activity>(null);
    private static String sUnityActivityClass;
    /** 当前处于 resumed 状态的非 Unity Activity 数量。 */
    private static int sForeignResumedCount;
    /** 记录画面无干扰的起始时刻与最近一次干扰时刻。 */
    private static final AmberEvidencePolicy.Tracker EVIDENCE = new AmberEvidencePolicy.Tracker();

    private static volatile boolean sIsVerbose;

    public static void setVerbose(boolean enabled) {
        sIsVerbose = enabled;
        Log.i(TAG, "verbose=" + enabled);
    }

    private static void vlog(String message) {
        if (sIsVerbose) {
            Log.i(TAG, message);
        }
    }

    private static String formatName(int format) {
        return format == FORMAT_REWARDED ? "rewarded" : "interstitial";
    }

    /** 激励实例经反射构造器创建，见 {@link #prepareRewardedConstructor}。 */
    private static volatile Constructor<MaxRewardedAd> sRewardedConstructor;

    // =========================================================================================
    // 公开静态桥。
    // =========================================================================================

    /**
     * 校验 MAX Unity 插件可用、注册生命周期监听并保存该格式的事件回调。
     *
     * @return {@code "OK"} 或 {@code "ERROR:<reason>"}。
     */
    public static String initialize(Activity activity, int format, EventCallback callback) {
        if (activity == null || callback == null) {
            return "ERROR:missing_activity_or_callback";
        }
        if (!isKnownFormat(format)) {
            return "ERROR:unknown_format:" + format;
        }

        Method getAdManager;
        try {
            Class<?> pluginClass = Class.forName("com.applovin.mediation.unity.MaxUnityPlugin");
            getAdManager = pluginClass.getMethod("getAdManager");
            // 插件的 manager 须能作为收益监听器挂到实例上
            if (!MaxAdRevenueListener.class.isAssignableFrom(getAdManager.getReturnType())) {
                return "ERROR:plugin_manager_not_revenue_listener";
            }
            if (format == FORMAT_REWARDED) {
                String prepareError = prepareRewardedConstructor();
                if (prepareError != null) {
                    return prepareError;
                }
            }
        } catch (Throwable t) {
            return "ERROR:plugin_manager_unavailable:" + t.getClass().getSimpleName();
        }

        // Registration runs before any callback is stored, so a failed initialize leaves the
        // previous callbacks untouched.
        String registerError = registerLifecycleOnce(activity);
        if (registerError != null) {
            return registerError;
        }

        // The manager getter is shared by both formats. The callbacks are kept per format, and a
        // later initialize for the same format replaces the earlier one.
        sGetAdManager = getAdManager;
        if (format == FORMAT_REWARDED) {
            sRewardedCallback = callback;
        } else {
            sInterstitialCallback = callback;
        }

        synchronized (LOCK) {
            sUnityActivity = new WeakReference<Activity>(activity);
            sUnityActivityClass = activity.getClass().getName();
            // The Activity passed to initialize is assumed to be in the foreground. Evidence is
            // recomputed without recording a disturbance.
            sIsUnityResumed = true;
            updateEvidenceLocked(false);
        }
        // attachFocusObserver works on the window's view tree, so it is run on the main thread.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                attachFocusObserver(activity);
            }
        });
        return "OK";
    }

    private static volatile Method sGetAdManager;
    private static volatile EventCallback sInterstitialCallback;
    private static volatile EventCallback sRewardedCallback;

    /** 调试用故障注入，由 {@link #setDebugFaults} 设置：丢弃转发的事件名列表（逗号分隔）。 */
    private static volatile String sDebugDropForward = "";

    /** 调试用故障注入：视为丢失、不处理的回调事件名列表（逗号分隔）。 */
    private static volatile String sDebugLose = "";

    /** 调试用故障注入：跳过实际的 showAd 调用。 */
    private static volatile boolean sIsDebugSkipShow;

    /**
     * 为指定 generation 新建 MAX 全屏实例并开始加载。
     *
     * @return {@code "OK"} 或 {@code "ERROR:<reason>"}。
     */
    public static String load(final int format, final String adUnitId, final long generation, final String requestId) {
        final String result = loadInternal(format, adUnitId, generation, requestId);
        // The instance label only describes how the instance was built. It is not checked against
        // the result.
        if (sIsVerbose) vlog("load " + formatName(format) + " unit=" + adUnitId + " gen=" + generation + " req=" + requestId + " instance=" + (format == FORMAT_REWARDED ? "private_constructor" : "new") + " result=" + result);
        return result;
    }

    private static String loadInternal(final int format, final String adUnitId, final long generation, final String requestId) {
        final String unitId = adUnitId == null ? "" : adUnitId.trim();
        if (unitId.isEmpty()) {
            return "ERROR:empty_unit";
        }
        if (!isKnownFormat(format)) {
            return "ERROR:unknown_format:" + format;
        }

        Object manager;
        synchronized (LOCK) {
            // Cheap early rejection so no MAX instance is built for a generation that is already
            // taken. The check is repeated before insertion because LOCK is released while the
            // instance is created.
            if (SLOTS.containsKey(generation)) {
                return "ERROR:duplicate_generation";
            }
        }
        try {
            // getAdManager is static, hence invoke(null). A reflection failure is reported the
            // same way as a missing manager.
            manager = sGetAdManager == null ? null : sGetAdManager.invoke(null);
        } catch (Throwable t) {
            manager = null;
        }
        // attach receives the manager cast to MaxAdRevenueListener, so anything else is rejected
        // here.
        if (!(manager instanceof MaxAdRevenueListener)) {
            return "ERROR:plugin_manager_unavailable";
        }

        // 每次 load 建专属实例
        AdHandle handle;
        try {
            handle = format == FORMAT_REWARDED
                    ? createRewarded(unitId)
                    : new InterstitialHandle(new MaxInterstitialAd(unitId));
        } catch (Throwable t) {
            return "ERROR:create:" + t.getClass().getSimpleName();
        }

        Slot slot = new Slot(format, generation, requestId, unitId, handle);
        try {
            handle.attach(slot, (MaxAdRevenueListener) manager);
        } catch (Throwable t) {
            // The slot is not in SLOTS yet, so nothing else will ever release this instance.
            handle.release();
            return "ERROR:listener:" + t.getClass().getSimpleName();
        }

        synchronized (LOCK) {
            // Another load for the same generation may have been inserted while LOCK was released.
            // The instance built here is then destroyed and the existing slot is kept.
            if (SLOTS.containsKey(generation)) {
                handle.release();
                return "ERROR:duplicate_generation";
            }
            // The slot is registered before loadAd so that retire and reconcile can find the
            // instance while it is still loading.
            SLOTS.put(generation, slot);
        }

        try {
            handle.load();
        } catch (Throwable t) {
            synchronized (LOCK) {
                SLOTS.remove(generation);
                // Marking the slot retired makes its listener ignore any callback that still
                // arrives from the failed load.
                slot.isRetired = true;
            }
            handle.release();
            return "ERROR:load:" + t.getClass().getSimpleName();
        }
        return "OK";
    }

    /** 反射取得 {@link MaxRewardedAd} 的 {@code (String, AppLovinSdk, Context)} 构造器并缓存。
     *
     * @return 成功为 null，否则 {@code "ERROR:<reason>"}。
     */
    private static String prepareRewardedConstructor() {
        if (sRewardedConstructor != null) {
            return null;
        }
        try {
            // The (String, AppLovinSdk, Context) constructor lets the instance be bound to the
            // given Activity. setAccessible allows the call whatever the constructor's visibility.
            // Two concurrent callers would both cache the same constructor.
            Constructor<MaxRewardedAd> ctor = MaxRewardedAd.class.getDeclaredConstructor(
                    String.class, AppLovinSdk.class, Context.class);
            ctor.setAccessible(true);
            sRewardedConstructor = ctor;
            Log.i(TAG, "rewarded private constructor ready: " + ctor);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "rewarded private constructor unavailable: " + t);
            return "ERROR:rewarded_constructor_unavailable:" + t.getClass().getSimpleName();
        }
    }

    /** 用当前 Activity 和反射构造器创建激励实例。 */
    private static AdHandle createRewarded(String unitId) throws Exception {
        Activity activity = resolveActivity();
        Constructor<MaxRewardedAd> ctor = sRewardedConstructor;
        // With no constructor (initialize was never called for rewarded) or no Activity, this
        // throws. loadInternal reports that as ERROR:create:IllegalStateException.
        if (activity == null || ctor == null) {
            throw new IllegalStateException(activity == null ? "no_activity" : "no_constructor");
        }
        return new RewardedHandle(ctor.newInstance(unitId, AppLovinSdk.getInstance(activity), activity));
    }

    /** 仅当 token 匹配且实例尚未尝试展示时查询 isReady；查询在 {@link #LOCK} 外进行。 */
    public static boolean isReady(long generation, String adToken) {
        Slot slot;
        synchronized (LOCK) {
            slot = SLOTS.get(generation);
            if (slot == null || slot.isRetired) {
                return false;
            }
            // 已尝试展示的实例不再视为可用
            if (slot.attemptId != 0L) {
                return false;
            }
            if (slot.adToken == null || !slot.adToken.equals(adToken)) {
                return false;
            }
        }
        boolean ready;
        try {
            // isReady calls into MAX outside LOCK. The local slot reference stays usable even if
            // the slot is retired meanwhile, and an exception counts as not ready.
            ready = slot.handle.isReady();
        } catch (Throwable t) {
            ready = false;
        }
        return ready;
    }

    /**
     * 展示指定 token 对应的广告。
     *
     * @return {@code "DISPATCHED"}、{@code "REJECTED:<reason>"} 或 {@code "INDETERMINATE:show_exception:<type>"}。
     */
    public static String tryShow(final long generation, final String adToken, final long attemptId) {
        final String result = tryShowInternal(generation, adToken, attemptId);
        if (sIsVerbose) vlog("tryShow gen=" + generation + " token=" + adToken + " attempt=" + attemptId + " result=" + result);
        return result;
    }

    private static String tryShowInternal(final long generation, final String adToken, final long attemptId) {
        // This is resolved before taking LOCK because it may fall back to reflection on
        // UnityPlayer.
        Activity activity = resolveActivity();
        Slot slot;
        synchronized (LOCK) {
            slot = SLOTS.get(generation);
            if (slot == null || slot.isRetired) {
                return "REJECTED:no_instance";
            }
            if (slot.adToken == null || !slot.adToken.equals(adToken)) {
                return "REJECTED:token_mismatch";
            }
            // 每个实例只允许尝试展示一次
            if (slot.attemptId != 0L) {
                return "REJECTED:instance_already_attempted";
            }
            // attemptIds must be unique while their record is kept, up to MAX_ATTEMPT_RECORDS.
            // Slot uses 0 to mean "not attempted", so callers should pass nonzero ids.
            if (ATTEMPTS.containsKey(attemptId)) {
                return "REJECTED:duplicate_attempt";
            }
            if (activity == null) {
                return "REJECTED:no_activity";
            }
        }

        boolean ready;
        try {
            ready = slot.handle.isReady();
        } catch (Throwable t) {
            return "REJECTED:ready_check_exception";
        }
        if (!ready) {
            return "REJECTED:not_ready";
        }

        AttemptRecord record;
        synchronized (LOCK) {
            // ready 检查在锁外，此处重新核对状态
            if (slot.isRetired || slot.attemptId != 0L || slot.adToken == null || !slot.adToken.equals(adToken)) {
                return "REJECTED:state_changed";
            }
            // The record is stored and slot.attemptId is set before showAd. Callbacks fired during
            // or after the show then find the record through ATTEMPTS.get(attemptId).
            record = new AttemptRecord(attemptId, generation, SystemClock.elapsedRealtime());
            putAttemptLocked(record);
            slot.attemptId = attemptId;
        }

        // 调试：跳过实际展示
        if (sIsDebugSkipShow) {
            return "DISPATCHED";
        }
        try {
            // showAd runs outside LOCK so the listener callbacks, which all take LOCK, are not
            // held up by it.
            slot.handle.show(activity);
        } catch (Throwable t) {
            // 展示异常时结果未定，交由 reconcile 判定
            synchronized (LOCK) {
                record.reason = "show_exception:" + t.getClass().getSimpleName();
            }
            return "INDETERMINATE:show_exception:" + t.getClass().getSimpleName();
        }
        return "DISPATCHED";
    }

    /**
     * 移除指定 generation 的实例并在锁外释放。
     *
     * @return {@code "ACK"} 或 {@code "ACK:not_found"}。
     */
    public static String retire(final long generation) {
        final String result = retireInternal(generation);
        if (sIsVerbose) vlog("retire gen=" + generation + " result=" + result);
        return result;
    }

    private static String retireInternal(final long generation) {
        Slot old;
        synchronized (LOCK) {
            // Removal happens under LOCK. release only posts destroy to the main thread, so it is
            // done after unlocking.
            old = retireLocked(generation);
            if (old == null) {
                return "ACK:not_found";
            }
        }
        old.handle.release();
        return "ACK";
    }

    /**
     * 按 {@code (generation, attemptId)} 对账一次展示尝试，返回 JSON 结果（state / evidence / 相关事件 / reason）。
     */
    public static String reconcile(final long generation, final long attemptId, final long disturbQuietMillis) {
        final String result = reconcileInternal(generation, attemptId, disturbQuietMillis);
        if (sIsVerbose) vlog("reconcile gen=" + generation + " attempt=" + attemptId + " result=" + result);
        return result;
    }

    private static String reconcileInternal(final long generation, final long attemptId, final long disturbQuietMillis) {
        // 需要回收的实例在锁外释放
        Slot destroy = null;
        final String ret;
        synchronized (LOCK) {
            AttemptRecord record = ATTEMPTS.get(attemptId);
            Slot slot = SLOTS.get(generation);
            long now = SystemClock.elapsedRealtime();
            // Evidence and classification use the same now value, so the durations in the result
            // are consistent.
            String evidence = describeEvidenceLocked(now);
            // A record whose generation differs from the one asked for is treated as absent.
            boolean hasRecord = record != null && record.generation == generation;

            // Neither a record nor a slot carries this attempt. A slot that was never attempted is
            // retired so it cannot be shown after the cancel. A slot attempted under a different
            // id is left alone.
            if (!hasRecord && (slot == null || slot.attemptId != attemptId)) {
                // 没有这次尝试：尚未尝试展示的实例一并回收
                if (slot != null && slot.attemptId == 0L) {
                    destroy = retireLocked(generation);
                }
                ret = buildResult("NOT_PRESENTED_CANCELLED", "no_attempt_record;" + evidence, null, null);
            } else if (hasRecord && !STATE_DISPATCHED.equals(record.state)) {
                if (STATE_HIDDEN.equals(record.state)) {
                    ret = buildResult("HIDDEN_AFTER_DISPLAY", evidence, record, null);
                } else if (STATE_DISPLAYED.equals(record.state) || STATE_CLOSED_NO_HIDDEN.equals(record.state)) {
                    // 已展示但未收到 Hidden：画面恢复干净足够久则视为已关闭
                    boolean hiddenMissing = STATE_CLOSED_NO_HIDDEN.equals(record.state) || AmberEvidencePolicy.isDisplayGone(now, record.displayedAt, EVIDENCE.getCleanSince(), disturbQuietMillis);
                    if (hiddenMissing) {
                        // Persisted so later reconciles agree. A Hidden callback arriving
                        // afterwards still overrides it to HIDDEN.
                        record.state = STATE_CLOSED_NO_HIDDEN;
                    }
                    ret = buildResult(hiddenMissing ? "HIDDEN_MISSING" : "DISPLAYED", evidence, record, null);
                } else if (STATE_DISPLAY_FAILED.equals(record.state)) {
                    ret = buildResult("NOT_PRESENTED", evidence, record, null);
                } else {
                    ret = buildResult("ABANDONED_UNCONFIRMED", evidence, record, null);
                }
            } else {
                // 仍处于已派发状态，或记录已被淘汰
                if (!hasRecord) {
                    record = null;
                }
                long dispatchedAt = record != null ? record.dispatchedAt : 0L;
                String outcome = AmberEvidencePolicy.classifyDispatched(now, dispatchedAt, EVIDENCE.getCleanSince(), disturbQuietMillis);
                String reason = null;
                // Abandoning retires the slot, so late Displayed or Hidden callbacks are dropped.
                // The record turns ABANDONED and later reconciles take the ABANDONED_UNCONFIRMED
                // branch. Any other outcome keeps the slot.
                if ("ABANDONED_UNCONFIRMED".equals(outcome)) {
                    reason = AmberEvidencePolicy.describeSinceDispatch(dispatchedAt, EVIDENCE.getLastDisturbAt());
                    if (record != null) {
                        record.state = STATE_ABANDONED;
                        record.reason = reason;
                    }
                    destroy = retireLocked(generation);
                }

                ret = buildResult(outcome, (record == null ? "record_evicted;" : "") + evidence, record, reason);
            }
        }
        // Destroy is requested only after LOCK is released. It still runs later on the main
        // thread.
        if (destroy != null) {
            destroy.handle.release();
        }
        return ret;
    }

    /** 从 {@link #SLOTS} 移除并标记为已退役，释放由调用者在 {@link #LOCK} 外完成。须在 {@link #LOCK} 内调用。 */
    private static Slot retireLocked(long generation) {
        Slot slot = SLOTS.remove(generation);
        if (slot != null) {
            slot.isRetired = true;
        }
        return slot;
    }

    /** 只注册一次生命周期监听；失败时允许下次重试。 */
    private static String registerLifecycleOnce(Activity activity) {
        // The flag is set under LOCK before registering, so concurrent initialize calls cannot
        // register twice. It is cleared again if registration throws.
        synchronized (LOCK) {
            if (sIsLifecycleRegistered) {
                return null;
            }
            sIsLifecycleRegistered = true;
        }
        try {
            activity.getApplication().registerActivityLifecycleCallbacks(new EvidenceLifecycle());
            return null;
        } catch (Throwable t) {
            synchronized (LOCK) {
                sIsLifecycleRegistered = false;
            }
            return "ERROR:lifecycle_unavailable:" + t.getClass().getSimpleName();
        }
    }

    /** 跟踪 Unity Activity 与其他 Activity 的 resume / pause，更新 {@link #EVIDENCE}。 */
    private static final class EvidenceLifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            final boolean unityActivity;
            synchronized (LOCK) {
                unityActivity = isUnityActivityLocked(activity);
                if (unityActivity) {
                    sIsUnityResumed = true;
                    updateEvidenceLocked(false);
                } else {
                    // Any non-Unity Activity in front counts as a disturbance until it pauses.
                    sForeignResumedCount++;
                    updateEvidenceLocked(true);
                }
            }
            if (unityActivity) {
                // Lifecycle callbacks arrive on the main thread, so the observer can be attached
                // directly. It is called outside LOCK because it takes LOCK itself.
                attachFocusObserver(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            synchronized (LOCK) {
                if (isUnityActivityLocked(activity)) {
                    sIsUnityResumed = false;
                    updateEvidenceLocked(true);
                } else {
                    // Clamped at zero because an Activity resumed before registration can still
                    // report a pause.
                    if (sForeignResumedCount > 0) {
                        sForeignResumedCount--;
                    }
                    updateEvidenceLocked(false);
                }
            }
        }

        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }

    // =========================================================================================
    // Activity 解析 + 诊断。
    // =========================================================================================

    /** 按实例或类名识别 Unity Activity；须在 {@link #LOCK} 内调用。 */
    private static boolean isUnityActivityLocked(Activity activity) {
        Activity ref = sUnityActivity.get();
        if (ref == activity) {
            return true;
        }
        String className = sUnityActivityClass;
        if (className != null && className.equals(activity.getClass().getName())) {
            // A new instance of the recorded class (for example a recreated Activity) replaces the
            // weak reference. This lookup therefore changes state.
            sUnityActivity = new WeakReference<Activity>(activity);
            return true;
        }
        return false;
    }

    private static void attachFocusObserver(final Activity activity) {
        synchronized (LOCK) {
            // Skipping an Activity that is already observed avoids stacking focus listeners on the
            // same decor view.
            if (sFocusObservedActivity.get() == activity) {
                return;
            }
            sFocusObservedActivity = new WeakReference<Activity>(activity);
            // Focus is read on attach because the listener only reports later changes.
            sIsUnityFocused = activity.hasWindowFocus();
            updateEvidenceLocked(!sIsUnityFocused);
        }

        try {
            final Window window = activity.getWindow();
            final View decor = window != null ? window.getDecorView() : null;
            if (decor != null) {
                decor.getViewTreeObserver().addOnWindowFocusChangeListener(
                        new ViewTreeObserver.OnWindowFocusChangeListener() {
                            @Override
                            public void onWindowFocusChanged(boolean hasFocus) {
                                synchronized (LOCK) {
                                    // Listeners left on earlier Activities stay registered but
                                    // become no-ops once another Activity is observed.
                                    if (sFocusObservedActivity.get() != activity) {
                                        return;
                                    }
                                    sIsUnityFocused = hasFocus;
                                    updateEvidenceLocked(!hasFocus);
                                }
                            }
                        });
            }
        } catch (Throwable t) {
            Log.w(TAG, "focus observer unavailable: " + t);
        }
    }

    /** 重评 {@link #EVIDENCE}：Unity resumed、获焦且无外部 Activity 时视为干净。须在 {@link #LOCK} 内调用。 */
    private static void updateEvidenceLocked(boolean disturbed) {
        // Clean needs all three, e.g. resumed and focused with one foreign Activity resumed is
        // still disturbed. The disturbed flag is passed to the tracker unchanged.
        boolean clean = sIsUnityResumed && sIsUnityFocused && sForeignResumedCount == 0;
        long now = SystemClock.elapsedRealtime();
        EVIDENCE.update(now, clean, disturbed);
    }

    /** 诊断用的当前画面状态描述；未知的时长记为 -1。须在 {@link #LOCK} 内调用。 */
    private static String describeEvidenceLocked(long now) {
        long cleanSince = EVIDENCE.getCleanSince();
        long lastDisturbAt = EVIDENCE.getLastDisturbAt();
        // Example: now 10000, cleanSince 7500 and lastDisturbAt 9000 give cleanFor=2500 and
        // sinceDisturb=1000. lastDisturbAt 0 means no disturbance was recorded.
        return "resumed=" + sIsUnityResumed
                + ",focused=" + sIsUnityFocused
                + ",foreign=" + sForeignResumedCount
                + ",cleanFor=" + (cleanSince == INVALID_SINCE ? -1L : now - cleanSince)
                + ",sinceDisturb=" + (lastDisturbAt != 0L ? now - lastDisturbAt : -1L);
    }

    /** 记录一次尝试，超出上限时淘汰最旧的。须在 {@link #LOCK} 内调用。 */
    private static void putAttemptLocked(AttemptRecord record) {
        // LinkedHashMap keeps insertion order, so the first key is the oldest. tryShow never
        // reuses an id, so each put adds one entry and at most one is evicted. The 65th record
        // drops the first.
        ATTEMPTS.put(record.attemptId, record);
        if (ATTEMPTS.size() > MAX_ATTEMPT_RECORDS) {
            Iterator<Long> iterator = ATTEMPTS.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static JSONObject buildEventLocked(String eventName, Slot slot, MaxAd ad) {
        JSONObject event = new JSONObject();
        put(event, "event", eventName);
        put(event, "generation", slot.generation);
        put(event, "requestId", slot.requestId);
        // adToken is empty until Loaded. attemptId is 0 until a show is attempted.
        put(event, "adToken", slot.adToken == null ? "" : slot.adToken);
        put(event, "attemptId", slot.attemptId);
        // seq is global across both formats and every slot, so consumers can order events.
        put(event, "seq", SEQUENCE.incrementAndGet());
        if (ad != null) {
            put(event, "adInfo", buildAdInfo(ad));
        }
        return event;
    }

    private static JSONObject buildAdInfo(MaxAd ad) {
        JSONObject info = new JSONObject();
        put(info, "adUnitId", ad.getAdUnitId());
        put(info, "adFormat", ad.getFormat() != null ? ad.getFormat().getLabel() : "");
        put(info, "networkName", ad.getNetworkName());
        put(info, "networkPlacement", ad.getNetworkPlacement());
        put(info, "creativeId", emptyIfNull(ad.getCreativeId()));
        put(info, "placement", emptyIfNull(ad.getPlacement()));
        // Revenue and latency are sent as strings, not numbers.
        put(info, "revenue", String.valueOf(ad.getRevenue()));
        put(info, "revenuePrecision", ad.getRevenuePrecision());
        put(info, "latencyMillis", String.valueOf(ad.getRequestLatencyMillis()));
        put(info, "dspName", emptyIfNull(ad.getDspName()));
        return info;
    }

    private static void putError(JSONObject event, MaxError error) {
        if (error == null) {
            return;
        }
        put(event, "errorCode", error.getCode());
        put(event, "errorMessage", emptyIfNull(error.getMessage()));
        put(event, "mediatedNetworkErrorCode", error.getMediatedNetworkErrorCode());
        put(event, "mediatedNetworkErrorMessage", emptyIfNull(error.getMediatedNetworkErrorMessage()));
    }

    /** 组装 reconcile 的 JSON 结果；未给 reason 时沿用记录中的 reason。 */
    private static String buildResult(String state, String evidence, AttemptRecord record, String reason) {
        JSONObject result = new JSONObject();
        put(result, "state", state);
        put(result, "evidence", evidence);
        if (record != null) {
            if (record.displayed != null) {
                put(result, "displayed", record.displayed);
            }
            if (record.hidden != null) {
                put(result, "hidden", record.hidden);
            }
            if (record.failed != null) {
                put(result, "failed", record.failed);
            }
            if (record.rewarded != null) {
                put(result, "rewarded", record.rewarded);
            }
            // An explicit reason wins over the record's stored reason.
            if (reason == null) {
                reason = record.reason;
            }
        }
        if (reason != null) {
            put(result, "reason", reason);
        }
        return result.toString();
    }

    /** 设置调试用故障注入：两个列表均为逗号分隔的事件名。 */
    public static void setDebugFaults(String dropForward, String lose, boolean skipShow) {
        sDebugDropForward = dropForward == null ? "" : dropForward;
        sDebugLose = lose == null ? "" : lose;
        sIsDebugSkipShow = skipShow;
        Log.w(TAG, "debug faults drop=" + sDebugDropForward + " lose=" + sDebugLose + " skipShow=" + skipShow);
    }

    private static boolean isDebugLost(String eventName) {
        return containsToken(sDebugLose, eventName);
    }

    private static boolean containsToken(String list, String token) {
        if (list != null && !list.isEmpty()) {
            for (String item : list.split(",")) {
                // Names match exactly after trimming, so "Loaded" does not match "LoadFailed". An
                // empty list matches nothing.
                if (item.trim().equals(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 在 {@link #FORWARDER} 上把事件交给对应格式的回调。 */
    private static void forward(final int format, JSONObject event) {
        String eventName = event.optString("event");
        if (sIsVerbose) {
            JSONObject adInfo = event.optJSONObject("adInfo");
            vlog("event " + formatName(format) + " " + eventName
                    + " gen=" + event.optLong("generation")
                    + " attempt=" + event.optLong("attemptId")
                    + " seq=" + event.optLong("seq")
                    + " token=" + event.optString("adToken")
                    + (adInfo != null
                            ? " unit=" + adInfo.optString("adUnitId") + " network=" + adInfo.optString("networkName")
                                    + " revenue=" + adInfo.optString("revenue")
                            : "")
                    + (event.has("errorCode")
                            ? " errorCode=" + event.optInt("errorCode") + " " + event.optString("errorMessage")
                            : ""));
        }
        // Dropped events are still recorded in ATTEMPTS by the caller, unlike lost events, which
        // are ignored entirely.
        if (containsToken(sDebugDropForward, eventName)) {
            Log.w(TAG, "debug drop forward: " + eventName);
            return;
        }
        // The payload is serialized now, under the caller's LOCK, so later edits to records cannot
        // change what is sent.
        final String payload = event.toString();
        // Listeners call this under LOCK and the executor has one thread, so callbacks see events
        // in seq order.
        FORWARDER.execute(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the task runs, so a replacement set by initialize
                // meanwhile receives the event.
                EventCallback callback = format == FORMAT_REWARDED ? sRewardedCallback : sInterstitialCallback;
                if (callback == null) {
                    return;
                }
                try {
                    callback.onEvent(payload);
                } catch (Throwable t) {
                    Log.e(TAG, "forward failed: " + t);
                }
            }
        });
    }

    /** 优先取已记录的 Unity Activity，否则读取 {@code UnityPlayer.currentActivity}。 */
    private static Activity resolveActivity() {
        Activity activity;
        synchronized (LOCK) {
            activity = sUnityActivity.get();
        }
        if (activity != null) {
            return activity;
        }
        try {
            // This reflective read is used only when no Unity Activity is recorded. Any failure
            // yields null.
            Object current = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null);
            if (current instanceof Activity) {
                return (Activity) current;
            }
        } catch (Throwable t) {
            // 取不到时视为没有 Activity
        }
        return null;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "json put failed: " + key);
        }
    }

    /**
     * This separate long overload keeps numeric fields numeric in the JSON.
     */
    private static void put(JSONObject object, String key, long value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "json put failed: " + key);
        }
    }

    private static boolean isKnownFormat(int format) {
        return format == FORMAT_INTERSTITIAL || format == FORMAT_REWARDED;
    }

    // =========================================================================================
    // 内部类。
    // =========================================================================================

    /** 一个 MAX 实例及其状态，同时作为该实例的监听器。 */
    private static final class Slot implements MaxRewardedAdListener, MaxAdExpirationListener {
        final int format;
        final long generation;
        final String requestId;
        final String unitId;
        final AdHandle handle;
        String adToken;
        /** 本实例的展示尝试 id，0 表示尚未尝试。 */
        long attemptId;
        boolean isRetired;

        Slot(int format, long generation, String requestId, String unitId, AdHandle handle) {
            this.format = format;
            this.generation = generation;
            this.requestId = requestId;
            this.unitId = unitId;
            this.handle = handle;
        }

        private static final String EVENT_LOADED = "Loaded";

        private static final String EVENT_LOAD_FAILED = "LoadFailed";

        private static final String EVENT_DISPLAYED = "Displayed";

        private static final String EVENT_HIDDEN = "Hidden";

        private static final String EVENT_CLICKED = "Clicked";

        private static final String EVENT_DISPLAY_FAILED = "DisplayFailed";

        private static final String EVENT_REWARDED = "Rewarded";

        private static final String EVENT_EXPIRED_RELOADED = "ExpiredReloaded";

        @Override
        public void onAdLoaded(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_LOADED)) {
                    return;
                }
                // TOKENS is shared by all slots, so tokens are unique. Example: generation 7
                // receiving the third token overall gets "g7-a3".
                adToken = "g" + generation + "-a" + TOKENS.incrementAndGet();
                JSONObject event = buildEventLocked(EVENT_LOADED, this, ad);
                forward(format, event);
            }
        }

        @Override
        public void onAdLoadFailed(String unitId, MaxError error) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_LOAD_FAILED)) {
                    return;
                }
                JSONObject event = buildEventLocked(EVENT_LOAD_FAILED, this, null);
                putError(event, error);
                forward(format, event);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_DISPLAYED)) {
                    return;
                }
                JSONObject event = buildEventLocked(EVENT_DISPLAYED, this, ad);
                // Before any attempt attemptId is 0, so normally no record is found and the event
                // is only forwarded.
                AttemptRecord record = ATTEMPTS.get(attemptId);
                // Only the first Displayed is stored. A Hidden that arrived earlier is not
                // downgraded, but a prior DisplayFailed is.
                if (record != null && record.displayed == null) {
                    record.displayed = event;
                    // 记录展示时刻，供 reconcile 判断展示是否已结束
                    record.displayedAt = SystemClock.elapsedRealtime();
                    if (!STATE_HIDDEN.equals(record.state)) {
                        record.state = STATE_DISPLAYED;
                    }
                }
                forward(format, event);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_HIDDEN)) {
                    return;
                }
                JSONObject event = buildEventLocked(EVENT_HIDDEN, this, ad);
                AttemptRecord record = ATTEMPTS.get(attemptId);
                if (record != null && record.hidden == null) {
                    record.hidden = event;
                    // Hidden overrides every other state, including DISPLAY_FAILED and
                    // CLOSED_NO_HIDDEN.
                    record.state = STATE_HIDDEN;
                }
                forward(format, event);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_CLICKED)) {
                    return;
                }
                forward(format, buildEventLocked(EVENT_CLICKED, this, ad));
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_DISPLAY_FAILED)) {
                    return;
                }
                JSONObject event = buildEventLocked(EVENT_DISPLAY_FAILED, this, ad);
                putError(event, error);
                AttemptRecord record = ATTEMPTS.get(attemptId);
                if (record != null && record.failed == null) {
                    record.failed = event;
                    // 仅在尚未展示时记为展示失败
                    if (STATE_DISPATCHED.equals(record.state)) {
                        record.state = STATE_DISPLAY_FAILED;
                    }
                }
                forward(format, event);
            }
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_REWARDED)) {
                    return;
                }
                JSONObject event = buildEventLocked(EVENT_REWARDED, this, ad);
                put(event, "rewardLabel", reward != null ? emptyIfNull(reward.getLabel()) : "");
                // getAmount is widened to long. A null reward gives an empty label and 0.
                put(event, "rewardAmount", reward != null ? reward.getAmount() : 0L);
                AttemptRecord record = ATTEMPTS.get(attemptId);
                if (record != null && record.rewarded == null) {
                    record.rewarded = event;
                }
                forward(format, event);
            }
        }

        /** MAX 自动重载过期广告后轮换 token，旧 token 随事件一并发出。 */
        @Override
        public void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost(EVENT_EXPIRED_RELOADED)) {
                    return;
                }
                String oldToken = adToken;
                // The new token makes the old one fail isReady and tryShow. oldAdToken lets
                // consumers match the rotation.
                adToken = "g" + generation + "-a" + TOKENS.incrementAndGet();
                JSONObject event = buildEventLocked(EVENT_EXPIRED_RELOADED, this, newAd);
                put(event, "oldAdToken", oldToken != null ? oldToken : "");
                forward(format, event);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // 格式差异隔离于 AdHandle。
    // -----------------------------------------------------------------------------------------
    private interface AdHandle {
        void attach(Slot slot, MaxAdRevenueListener revenueListener);

        void load();

        boolean isReady();

        void show(Activity activity);

        /** 在主线程 destroy 实例。 */
        void release();
    }

    private static final class InterstitialHandle implements AdHandle {
        final MaxInterstitialAd ad;

        InterstitialHandle(MaxInterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void attach(Slot slot, MaxAdRevenueListener revenueListener) {
            ad.setListener(slot);
            ad.setExpirationListener(slot);
            // The plugin manager receives revenue events for this instance. It gets review events
            // only if it also implements MaxAdReviewListener.
            ad.setRevenueListener(revenueListener);
            if (revenueListener instanceof MaxAdReviewListener) {
                ad.setAdReviewListener((MaxAdReviewListener) revenueListener);
            }
        }

        @Override
        public void load() {
            ad.loadAd();
        }

        @Override
        public boolean isReady() {
            return ad.isReady();
        }

        @Override
        public void show(Activity activity) {
            // Placement and custom data are left null.
            ad.showAd(null, null, activity);
        }

        @Override
        public void release() {
            // destroy always runs on the main thread, so release can be called from any thread.
            // Failures are logged only.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ad.destroy();
                    } catch (Throwable t) {
                        Log.w(TAG, "destroy failed: " + t);
                    }
                }
            });
        }
    }

    private static final class RewardedHandle implements AdHandle {
        final MaxRewardedAd ad;

        RewardedHandle(MaxRewardedAd ad) {
            this.ad = ad;
        }

        @Override
        public void attach(Slot slot, MaxAdRevenueListener revenueListener) {
            ad.setListener(slot);
            ad.setExpirationListener(slot);
            ad.setRevenueListener(revenueListener);
            if (revenueListener instanceof MaxAdReviewListener) {
                ad.setAdReviewListener((MaxAdReviewListener) revenueListener);
            }
        }

        @Override
        public void load() {
            ad.loadAd();
        }

        @Override
        public boolean isReady() {
            return ad.isReady();
        }

        @Override
        public void show(Activity activity) {
            ad.showAd(null, null, activity);
        }

        @Override
        public void release() {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ad.destroy();
                    } catch (Throwable t) {
                        Log.w(TAG, "destroy failed: " + t);
                    }
                }
            });
        }
    }
}
