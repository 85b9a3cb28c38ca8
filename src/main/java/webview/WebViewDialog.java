/*
 * A full-screen dialog fragment that shows a web page. show packs the chosen options into the
 * arguments Bundle and shows the dialog under a fixed tag. Before that, it dismisses any earlier
 * dialog under the same tag. onCreateView rebuilds the whole view from those arguments, so the
 * settings also hold when the fragment is recreated.
 */
package webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import java.util.HashMap;
import java.util.Map;

import dialogs.FragmentHelper;
import screens.SimpleViews;

/** A web page in a full-screen dialog, loaded with the given request headers. */
public class WebViewDialog extends FragmentHelper {

    /**
     * These keys are shared by show and onCreateView. "zoomable" and "javascript_off" are written
     * as literals in both places and must stay identical.
     */
    static final String KEY_ID = "id";
    static final String KEY_URL = "url";
    static final String KEY_TITLE = "title";
    static final String KEY_SHOW_TITLE = "show_title";
    static final String KEY_HEADERS = "headers";
    static final String KEY_CLOSE_ON_EXTERNAL = "close_on_external";

    /**
     * @param id              item the page belongs to (-1 for none)
     * @param url             page to load
     * @param showTitle       show the title bar
     * @param title           title text
     * @param headers         request headers (e.g. Authorization)
     * @param closeOnExternal leave links to other hosts to the browser
     */
    public static void show(int id, String url, boolean showTitle, String title, Object unusedData, int requestCode,
                            boolean shareable, int mode, boolean fullScreen, boolean zoomable, boolean javascriptOff,
                            Object unusedCallback, HashMap<String, String> headers, boolean closeOnExternal,
                            FragmentManager fragmentManager) {
        // The tag is the class's toString, which is the same on every call, so dismissByTag is
        // given the tag of any earlier WebViewDialog.
        String tag = WebViewDialog.class.toString();
        dismissByTag(fragmentManager, tag);
        WebViewDialog dialog = new WebViewDialog();
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putString(KEY_URL, url);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_SHOW_TITLE, showTitle);
        // Null headers are stored as an empty map, so onCreateView always finds a map. HashMap is
        // Serializable, as putSerializable requires.
        args.putSerializable(KEY_HEADERS, headers == null ? new HashMap<String, String>() : headers);
        args.putBoolean(KEY_CLOSE_ON_EXTERNAL, closeOnExternal);
        args.putBoolean("zoomable", zoomable);
        args.putBoolean("javascript_off", javascriptOff);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout column = SimpleViews.column(requireContext());
        String title = args.getString(KEY_TITLE, "");
        if (args.getBoolean(KEY_SHOW_TITLE) && title != null && !title.isEmpty()) {
            SimpleViews.title(column, title);
        }
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        WebView webView = new WebView(requireContext());
        // JavaScript is on unless javascript_off was set. A missing key reads as false.
        webView.getSettings().setJavaScriptEnabled(!args.getBoolean("javascript_off"));
        webView.getSettings().setBuiltInZoomControls(args.getBoolean("zoomable"));
        // The value is read once here, so the client below uses the value the dialog was created
        // with.
        boolean closeOnExternal = args.getBoolean(KEY_CLOSE_ON_EXTERNAL);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                android.net.Uri target = request.getUrl();
                // The comparison host comes from the page first loaded, not the page currently
                // shown. String.valueOf turns a missing url into a string with no host, so parsing
                // never sees null.
                android.net.Uri start = android.net.Uri.parse(String.valueOf(args.getString(KEY_URL)));
                // A link goes outside only when it has a host that differs from the start page's
                // host. A link to another host opens elsewhere, while one on the same host loads
                // in place. With closeOnExternal off, every link loads in the web view.
                if (closeOnExternal && target.getHost() != null && !target.getHost().equals(start.getHost())) {
                    try {
                        // If no app can open the link, returning false lets the web view load it
                        // itself.
                        startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, target));
                    } catch (android.content.ActivityNotFoundException e) {
                        return false;
                    }
                    // true tells the WebView not to load the link, because another app now handles
                    // it.
                    return true;
                }
                return false;
            }
        });
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // show always stores a String-to-String map here. A null still falls back to an empty map
        // below.
        Map<String, String> headers = (Map<String, String>) args.getSerializable(KEY_HEADERS);
        String url = args.getString(KEY_URL);
        if (url != null) {
            // The headers apply to this first load. Later navigations inside the page are loaded
            // by the WebView without them.
            webView.loadUrl(url, headers == null ? new HashMap<>() : headers);
        }
        return column;
    }
}
