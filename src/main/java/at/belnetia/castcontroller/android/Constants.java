/*
 * Holds app-wide settings as public static fields: limits, preference and intent keys, store
 * links, and JavaScript snippets that return a link, a video source or iframe sources when run in
 * a page. The fields are not final, so any code can reassign them at runtime.
 */
package at.belnetia.castcontroller.android;

public class Constants {
    public static Boolean isAmazonFree = false;
    public static Boolean isAmazonUnderground = false;
    public static String URL = "http://homepage.example/";
    /**
     * Built from URL when the class initializes; reassigning URL later does not change
     * STARTPAGE_URL.
     */
    public static String STARTPAGE_URL = Constants.URL+"#getstarted";
    public static int MAX_ADLOAD_FAILED = 10;
    public static int MAX_HISTORY_LENGTH = 25;
    public static int MAX_PLAYLIST_LENGTH = 40;
    public static String UNLOCK_PRO = "unlock_pro";
    public static String amazonLinkParams = "p=at.belnetia.castcontroller.pro&showAll=1";
    /**
     * Both store links embed amazonLinkParams as it stood at class load.
     */
    public static String LINK_UNDERGROUND_INAPP = "amzn://apps/android?"+Constants.amazonLinkParams;
    public static String LINK_UNDERGROUND_WEB = "http://www.amazon.com/gp/mas/dl/android?"+Constants.amazonLinkParams;
    public static String SP_KEY_PLAYAVAILABILITY = "playNotAvailableCount";
    public static int MAX_PLAYAVAILABILITY_NOTIFS = 4;

    /**
     * Returns the href of the first anchor inside the page's first tbody, or '' when there is no
     * tbody, no anchor, or an empty or missing href.
     */
    public static String URL_GETTER_JS = "(function() { var tbody = document.getElementsByTagName('tbody')[0]; var link = tbody ? tbody.getElementsByTagName('a')[0] : undefined; if (typeof link != 'undefined') { var url = ''; url = link.getAttribute('href'); if (url != '' && url != null) { return url; } else { return ''; } } else { return ''; } })();";
    /**
     * Tries the first video element's src, then the first source element's src. A found value is
     * assigned to a new anchor's href and read back, which makes it an absolute URL; otherwise it
     * returns ''.
     */
    public static String JS_GET_VIDEO = "(function() { var video = document.getElementsByTagName('video');" +
            " var src = document.getElementsByTagName('source'); if (typeof video[0] != 'undefined') { var attr =" +
            " ''; attr = video[0].getAttribute('src'); if (attr != '' && attr != null) { var a =" +
            " document.createElement('a'); a.href = attr; return a.href;" +
            " } else { if (typeof src[0] != 'undefined') { attr = src[0].getAttribute('src'); if (attr != '' &&" +
            " attr != null) {" +
            " var a = document.createElement('a'); a.href = attr; return a.href; } else { return ''; } }" +
            " else { return ''; } } } else" +
            " { return ''; } })(); ";
    /**
     * Collects each iframe's src, made absolute through an anchor's href. The for-in visits more
     * keys than there are iframes, so lookups past the last index throw inside the try and are
     * skipped.
     */
    public static String JS_GET_IFRAME_URLS = "(function() { var iframes = document.getElementsByTagName('iframe');" +
            " var srcs = []; if (typeof iframes != 'undefined') { i = 0; for (var ifr in iframes)"+
            " { try { var attr = \"\" + iframes[i].getAttribute('src');" +
            " var a = document.createElement('a'); a.href = attr; srcs.push(a.href); i++" +
            " } catch (err) {} } return srcs; } })();";

    public static int MAX_TRIES_GETTING_URL = 2;

    public static String YT_URL = "youtube.com";
    public static String YT_URL_SHORT = "youtu.be";

    public static int NOTIFICATION_ID = 7;
    public static String INTENT_KEY = "ActionName";
    public static String INTENT_VAL_PLAY = "play";
    public static String INTENT_VAL_PAUSE = "pause";
    public static String INTENT_VAL_FORWARD = "forward";
    public static String INTENT_VAL_REWIND = "rewind";
    public static String INTENT_VAL_STOP = "stop";
    public static String INTENT_VAL_OPEN = "open";
}
