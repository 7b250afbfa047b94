/*
 * Stand-in for com.google.android.gms.appindexing.Action (Google's app-indexing library, not
 * served by any registry reachable here): the description of a user action on an app page that
 * AppIndexApi.start/end report. Google's app-indexing service can't run here, so the action is
 * only kept, never sent.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    /**
     * schema.org type of viewing a page.
     */
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    /**
     * @param type   Action type, e.g. TYPE_VIEW.
     * @param name   Title of the page the action is on.
     * @param webUrl Web address of the same content.
     * @param appUri The page's deep link, "android-app://package/scheme/host/path".
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

}
