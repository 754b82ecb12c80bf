/*
 * Stand-in browser, for the tests only: a plain Custom Tabs provider in place of Chrome, a host
 * program that is not rebuilt here. It takes sessions and answers relationship validation through
 * the session's callback, verified only for an origin that it has been told to trust.
 */
package browser;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandInBrowserService extends CustomTabsService {
    /** The origins that this browser verifies; any other is unverified. */
    public static final Set<String> trustedOrigins = new HashSet<>();

    @Override protected boolean warmup(long flags) { return true; }

    @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }

    /**
     * Answers at once, before returning, and verifies only an origin whose string is in
     * trustedOrigins; Chrome instead checks the origin's published Digital Asset Links and answers
     * later.
     */
    @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        session.getCallback().onRelationshipValidationResult(relation, origin, trustedOrigins.contains(origin.toString()), null);
        return true;
    }

    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) { return false; }

    @Override protected Bundle extraCommand(String commandName, Bundle args) { return null; }

    @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }

    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) { return false; }

    @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return CustomTabsService.RESULT_FAILURE_DISALLOWED; }

    @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
}
