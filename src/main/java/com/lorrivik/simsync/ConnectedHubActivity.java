/*
 * Shows a branded waiting screen, then opens one hub section full-screen as a Trusted Web Activity
 * through a browser's Custom Tabs service. connect picks a provider package, binds its service,
 * opens a session and asks it to validate the HANDLE_ALL_URLS relationship for ORIGIN. The
 * verified callback, posted to the main thread, calls launch, and the launched activity's result
 * finishes this one. Any failure goes through fail, which ends the attempt, unbinds and shows
 * retry and browser-fallback buttons. bound, session and connection describe the one live binding,
 * and release resets them before each new attempt and on destroy.
 */
package com.lorrivik.simsync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.List;

public final class ConnectedHubActivity extends Activity {
    /**
     * Service category a browser must declare, together with the Custom Tabs connection action, to
     * be a candidate in provider.
     */
    private static final String TWA_CATEGORY = "androidx.browser.trusted.category.TrustedWebActivities";
    private static final int BACKGROUND = Color.rgb(245, 248, 244);
    private static final int INK = Color.rgb(22, 59, 59);
    private static final int GREEN = Color.rgb(23, 108, 91);
    /**
     * Puts validation results and the 15-second timeout on the main thread so they can touch
     * views; onDestroy removes everything still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CustomTabsSession session;
    private CustomTabsServiceConnection connection;
    private boolean bound;
    /**
     * True from the moment launch starts the hub until the next connect; it is saved across
     * recreation so a restored instance does not launch a second time.
     */
    private boolean launched;
    /**
     * Set in onDestroy; callbacks, launch and fail check it so nothing updates views or starts
     * activities afterwards.
     */
    private boolean destroyed;
    /**
     * connect, fail and onDestroy each increment this. Callbacks capture the value and do
     * nothing once it has moved on, so a late result from an earlier binding can neither launch
     * nor show an error.
     */
    private int attempt;
    /**
     * Hub tab to open; readSection only stores a name HubRoutes.allowed accepts, so
     * HubRoutes.section never throws for it.
     */
    private String section = "overview";
    private LinearLayout content;
    private ProgressBar progress;
    private TextView message;
    private Button retry;
    private Button fallback;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        section = readSection(getIntent());
        // A restored instance with launched true only shows the shell and skips connect, waiting
        // for onActivityResult to finish it.
        launched = state != null && state.getBoolean("launched", false);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);
        // Light-bar flags make the system icons dark so they stay visible on the light BACKGROUND.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        showShell();
        if (!launched) {
            connect();
        }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        state.putBoolean("launched", launched);
        super.onSaveInstanceState(state);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        section = readSection(intent);
        // A new intent always reconnects, even after a launch, so the newly requested section is
        // opened.
        launched = false;
        connect();
    }

    private String readSection(Intent intent) {
        String value = intent == null ? null : intent.getStringExtra("section");
        // A missing, null or unknown extra falls back to overview; for example section "admin"
        // yields "overview".
        return HubRoutes.allowed(value) ? value : "overview";
    }

    /**
     * Converts dp to pixels with rounding; for example 30 dp at density 2.75 gives 82.5, rounded
     * to 83.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private TextView label(String text, int size, int colour, boolean strong) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(dp(4), 1.0f);
        if (strong) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return view;
    }

    /**
     * Primary buttons are GREEN with white text, secondary ones white with GREEN text and a 1 dp
     * border; each is full width, 54 dp tall, with 12 dp above.
     */
    private Button button(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : GREEN);
        button.setMinHeight(dp(52));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? GREEN : Color.WHITE);
        background.setCornerRadius(dp(16));
        if (!primary) background.setStroke(dp(1), Color.rgb(217, 229, 218));
        button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Builds the screen in code as one centred column; retry and fallback start hidden and only
     * fail shows them.
     */
    private void showShell() {
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(30), dp(30), dp(30), dp(30));
        content.setBackgroundColor(BACKGROUND);
        // Padding is 30 dp plus the bar inset on each side; for example a 24 px top inset at
        // density 2 gives 60 + 24 = 84 px of top padding.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = null;
            // API 30 and later read bar and cutout insets together; older releases use the
            // system-window inset getters.
            if (Build.VERSION.SDK_INT >= 30) safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int left = dp(30) + (safe == null ? insets.getSystemWindowInsetLeft() : safe.left);
            int top = dp(30) + (safe == null ? insets.getSystemWindowInsetTop() : safe.top);
            int right = dp(30) + (safe == null ? insets.getSystemWindowInsetRight() : safe.right);
            int bottom = dp(30) + (safe == null ? insets.getSystemWindowInsetBottom() : safe.bottom);
            view.setPadding(left, top, right, bottom);
            return insets;
        });
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.crystal);
        mark.setContentDescription("SimSync crystal");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(55), dp(88));
        markParams.bottomMargin = dp(22);
        content.addView(mark, markParams);
        content.addView(label("SimSync", 34, INK, true));
        content.addView(label("Your stories, in sync.", 15, Color.rgb(96, 121, 117), false));
        progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(27), dp(27));
        progressParams.topMargin = dp(30);
        progressParams.bottomMargin = dp(18);
        content.addView(progress, progressParams);
        message = label("Getting your world ready…", 13, Color.rgb(96, 121, 117), false);
        content.addView(message);
        retry = button("Try again", true);
        retry.setOnClickListener(view -> connect());
        content.addView(retry);
        fallback = button("Open browser fallback", false);
        fallback.setOnClickListener(view -> openFallback());
        content.addView(fallback);
        TextView credit = label("Your private Hub. Your existing account.\nIndependent fan app by Example Studio.", 11, Color.rgb(110, 131, 116), false);
        LinearLayout.LayoutParams creditParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        creditParams.topMargin = dp(28);
        content.addView(credit, creditParams);
        setContentView(content);
        content.requestApplyInsets();
        retry.setVisibility(View.GONE);
        fallback.setVisibility(View.GONE);
    }

    /**
     * Returns the browser package to host the hub, or null. Candidates are services answering the
     * Custom Tabs action with TWA_CATEGORY; the default handler for ORIGIN wins as is, then
     * com.android.chrome if trustedInstallation accepts it, then the first candidate
     * trustedInstallation accepts.
     */
    private String provider() {
        PackageManager packages = getPackageManager();
        Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        service.addCategory(TWA_CATEGORY);
        List<ResolveInfo> services = packages.queryIntentServices(service, 0);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(HubRoutes.ORIGIN));
        ResolveInfo defaultBrowser = packages.resolveActivity(browser, PackageManager.MATCH_DEFAULT_ONLY);
        // When nothing resolves, browserPackage stays null and the first loop matches nothing,
        // since equals(null) is false.
        String browserPackage = defaultBrowser == null || defaultBrowser.activityInfo == null ? null : defaultBrowser.activityInfo.packageName;
        for (ResolveInfo candidate : services) if (candidate.serviceInfo != null && candidate.serviceInfo.packageName.equals(browserPackage)) return browserPackage;
        for (ResolveInfo candidate : services) if (candidate.serviceInfo != null && "com.android.chrome".equals(candidate.serviceInfo.packageName) && trustedInstallation(packages, candidate.serviceInfo.packageName)) return candidate.serviceInfo.packageName;
        for (ResolveInfo candidate : services) if (candidate.serviceInfo != null && trustedInstallation(packages, candidate.serviceInfo.packageName)) return candidate.serviceInfo.packageName;
        return null;
    }

    /**
     * True for a system app or an updated system app, or when the recorded installer is
     * com.android.vending; an unknown package or any runtime error gives false.
     */
    private boolean trustedInstallation(PackageManager packages, String packageName) {
        try {
            ApplicationInfo info = packages.getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                || "com.android.vending".equals(packages.getInstallerPackageName(packageName));
        } catch (PackageManager.NameNotFoundException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Starts a fresh attempt: drops any earlier binding, bumps attempt and captures it as current
     * so this attempt's callbacks can tell they are still live, resets the waiting UI, then binds
     * the chosen provider. The outcome arrives later through the callbacks or the timeout.
     */
    private void connect() {
        release();
        launched = false;
        attempt++;
        final int current = attempt;
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        fallback.setVisibility(View.GONE);
        message.setText("Getting your world ready…");
        String providerPackage;
        try {
            // A runtime error while querying packages is treated as having no provider.
            providerPackage = provider();
        } catch (RuntimeException failure) {
            providerPackage = null;
        }
        if (providerPackage == null) {
            fail("Install or update Chrome to use SimSync’s full-screen app. A compatible Android browser supplies its secure app engine.");
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Ignores a connection from an older attempt or after destroy.
                if (current != attempt || destroyed) return;
                client.warmup(0L);
                session = client.newSession(new CustomTabsCallback() {
                    @Override public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean verified, Bundle extras) {
                        handler.post(() -> {
                            if (current != attempt || destroyed || launched) return;
                            // Only a result for HANDLE_ALL_URLS on exactly ORIGIN counts; any
                            // other relation or origin is ignored, leaving the timeout to end the
                            // attempt.
                            if (relation == CustomTabsService.RELATION_HANDLE_ALL_URLS && HubRoutes.ORIGIN.equals(requestedOrigin.toString())) {
                                if (verified) launch();
                                else fail("SimSync couldn’t verify its secure app connection. Check your internet connection, update Chrome, then try again.");
                            }
                        });
                    }
                });
                // A null session, or a browser that will not start validation, fails at once
                // instead of waiting for the timeout.
                if (session == null || !session.validateRelationship(CustomTabsService.RELATION_HANDLE_ALL_URLS, Uri.parse(HubRoutes.ORIGIN), null)) {
                    fail("The app engine couldn’t verify SimSync. Update your browser and try again.");
                }
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                session = null;
                // A disconnect after launch or destroy is left alone; before that it ends the
                // attempt.
                if (!launched && !destroyed) fail("The app engine disconnected. Tap Try again to reconnect.");
            }
        };
        try {
            // release reads bound to decide whether to unbind; an exception counts as not bound.
            bound = CustomTabsClient.bindCustomTabsService(this, providerPackage, connection);
        } catch (RuntimeException failure) {
            bound = false;
        }
        if (!bound) {
            fail("The app engine couldn’t start. Update Chrome and try again.");
            return;
        }
        // After 15 seconds without a launch, fail increments attempt so a late verification cannot
        // launch, and then unbinds the service.
        handler.postDelayed(() -> {
            if (current == attempt && !launched && !destroyed) {
                fail("The connection is taking longer than expected. Check your connection, then try again.");
            }
        }, 15000);
    }

    /**
     * Builds the hub intent for the current section through the validated session, light scheme
     * and BACKGROUND bars; a repeated call after launch returns early.
     */
    private void launch() {
        if (session == null || destroyed || launched) return;
        Intent intent = new TrustedWebActivityIntentBuilder(Uri.parse(HubRoutes.section(section)))
            .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(BACKGROUND).setNavigationBarColor(BACKGROUND).build())
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
            .build(session)
            .getIntent();
        try {
            // Set before starting so the timeout and disconnect handlers treat the attempt as
            // done; cleared again if no activity handles the intent.
            launched = true;
            // onActivityResult matches request code 41 to finish this activity when the hub
            // closes.
            startActivityForResult(intent, 41);
        } catch (ActivityNotFoundException failure) {
            launched = false;
            fail("The app engine is unavailable. Update Chrome and try again.");
        }
    }

    /**
     * Shows the error state with the given text and both buttons; does nothing once the activity
     * is destroyed.
     */
    private void fail(String text) {
        if (destroyed) return;
        // Ends the attempt, so its timeout and late results do nothing, and releases its binding.
        attempt++;
        release();
        message.setText(text);
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        fallback.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the same section URL as a plain browsable view intent, with no binding; if no browser
     * handles it, fail asks the user to install one.
     */
    private void openFallback() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HubRoutes.section(section))).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException failure) {
            fail("Install a browser such as Chrome, then return to SimSync.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result from the hub closes this screen, so the user does not return to the spinner.
        if (request == 41) finish();
    }

    /**
     * Unbinds only after a successful bind, ignoring an IllegalArgumentException from an
     * already-gone binding, then clears all three binding fields, so repeated calls do nothing
     * more.
     */
    private void release() {
        if (bound && connection != null) {
            try { unbindService(connection); }
            catch (IllegalArgumentException failure) { /* already unbound */ }
        }
        bound = false;
        session = null;
        connection = null;
    }

    /**
     * Marks the activity destroyed and bumps attempt before clearing queued work and unbinding, so
     * any callback that still runs sees itself as stale.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        attempt++;
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }
}
