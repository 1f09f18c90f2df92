/*
 * Shows HTML content in a dialog whose WebView is fed from an HTML string, an app asset, a URL or
 * a raw text resource. The static helpers build a DialogWebView with the help title and show it.
 * They use the short constructor only when no theme or layout, HTML or listener is given. In
 * onCreate the dialog inflates its layout, configures the WebView and loads a NavigationTarget
 * built from its own fields. Followed links go through shouldOverrideUrlLoading, which handles
 * mailto links, asks the optional OnWebNavigationListener for a NavigationTarget, and loads that
 * target or the URL itself. Back presses and the OK button step back through the WebView history
 * before the dialog closes.
 */
package com.tellevan.strategylibrary.docs;

import android.app.Activity;
import android.content.Context;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Tools;

/*
Use this class to show a Web dialog. You can pass:
a web url,
resource
showHelpDialog
showWebDialog
 */

public class WebDialogHandler {

    //If not already in the header - this puts some hints to mobile devices for displaying the HTML view
    public static String hackHtmlToSetSizeInheader( String s ) {
        // Null input is returned unchanged. The test is a plain substring search, so
        // name="viewport" anywhere in the string, not only inside a head element, skips the
        // prefix.
        if (s!=null) {
            if (!s.contains("name=\"viewport\"") ) {
                // The head element is prepended before the whole input, so "<p>Hi</p>" becomes the
                // viewport head followed by "<p>Hi</p>".
                s = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>"  + s;
            }
        }
        return s;
    }

    //Simple version: show a popup dialog: hloadFromFileResID is the resourceID of the file that contains the HTML.):
    public static void showHelpDialog( Activity context, int hloadFromFileResID, String  hloadFromAssetName ) {
        // Passes no params and no listener, so the overload below takes the short constructor; the
        // returned dialog is discarded.
        showHelpDialog ( context, hloadFromFileResID, hloadFromAssetName, null, null ) ;
    }

    // Advanced version: allows custom theme/layout and a navigation listener
    public static DialogWebView showHelpDialog(Activity context, int hloadFromFileResID, String  hloadFromAssetName, CustomDialogParams pCustomDialogParams, OnWebNavigationListener wnl ) {
        DialogWebView help =null;
        // The listener wnl reaches the dialog only on this branch, because the short constructor
        // below never sets onWebNavigationListener.
        if (pCustomDialogParams!=null) {
            help = new DialogWebView(context, hloadFromFileResID,hloadFromAssetName, R.string.ZTS_Help, pCustomDialogParams, null, wnl );
        } else {
            help = new DialogWebView(context, hloadFromFileResID,hloadFromAssetName, R.string.ZTS_Help );
        }
        help.show(); //NOTE: Dialog must be shown in UI-thread!
        return help;
    }




    //Show Info Dialog from an HTML-string
    public static DialogWebView  showWebDialog(Activity context, int hloadFromFileResID, String  hloadFromAssetName, CustomDialogParams pCustomDialogParams, String customHtml) {
        DialogWebView d;
        // customHtml is passed on when params or customHtml are given; otherwise the file or asset
        // source is shown.
        if (pCustomDialogParams!=null || customHtml!=null) {
            d = new DialogWebView(context, hloadFromFileResID, hloadFromAssetName, R.string.ZTS_Help, pCustomDialogParams, customHtml);
        } else {
            d = new DialogWebView(context,  hloadFromFileResID, hloadFromAssetName, R.string.ZTS_Help);
        }
        d.show();
        return d;
    }


    /**
     * Like the five-argument version, except that a listener alone is enough to select the long
     * constructor, which stores it.
     */
    public static DialogWebView  showWebDialog(Activity context, int hloadFromFileResID, String  hloadFromAssetName, CustomDialogParams pCustomDialogParams, String customHtml, OnWebNavigationListener wnl ) {
        DialogWebView d;
        // The simple constructor runs only when all three are null.
        if (wnl==null && pCustomDialogParams == null && customHtml == null) {
            d = new DialogWebView(context, hloadFromFileResID,hloadFromAssetName, R.string.ZTS_Help);
        } else {
            d = new DialogWebView(context, hloadFromFileResID,hloadFromAssetName, R.string.ZTS_Help, pCustomDialogParams, customHtml, wnl);
        }
        d.show();
        return d;
    }


    //Optional theme and layout for the dialog
    public static class CustomDialogParams {
        /**
         * Null theme falls back to Theme_DeviceDefault_Dialog in the constructors.
         */
        Integer theme;
        /**
         * Null layout falls back to R.layout.zts_dialog_webview in onCreate. A custom layout needs
         * a WebView with id helpView; btnOk is optional because addOkButton checks for null.
         */
        Integer layout;

        public CustomDialogParams( Integer theme, Integer layout ) {
            this.theme = theme;
            this.layout = layout;
        }
    }

    //Lets a caller decide what to do when a link in the WebView is followed
    public interface OnWebNavigationListener {
        /**
         * Return null to let the dialog load the url itself, new NavigationTarget(true) to swallow
         * the link, or a target with content to load instead.
         */
        NavigationTarget onWebNavigation( String url );
    }



    /*

            The webView-class

     */

    public static class DialogWebView extends ComponentDialog{

        /**
         * Static, so every dialog instance shares it and each constructor overwrites it with its
         * own context. It is used for mail links, the admin toast and reading raw resources.
         */
        private static Context mContext;
        private WebView webView;
        /**
         * loadNavigationTarget picks the first non-null of htmlString, mAssetName and url, in that
         * order, and otherwise reads mFileResID.
         */
        private String url = null;
        private int mFileResID;
        private int mTitleID; //Resource-ID of the Title String
        private String htmlString;
        private String mAssetName;
        private CustomDialogParams customDialogParams;
        public OnWebNavigationListener onWebNavigationListener;
        /**
         * Chooses which single content field the string constructor fills from showContent.
         */
        public enum EContentInputType { URL, HTML_TEXT, FILE_RES_ID, ASSETNAME };

        public DialogWebView(Context context, int loadFromFileResID, String loadFromAssetName, int titleID ) {
            // Uses the platform's default dialog theme. Params, HTML, url and listener stay null,
            // so onCreate loads the asset or raw resource into the default layout.
            super( context );
            mFileResID = loadFromFileResID;
            mTitleID = titleID;
            mAssetName = loadFromAssetName;
            mContext = context;
        }

        public DialogWebView( Context context, int loadFromFileResID, String  loadFromAsset, int titleID, CustomDialogParams pCustomDialogParams, String htmlString ) {
            this( context,  loadFromFileResID, loadFromAsset,  titleID,  pCustomDialogParams,  htmlString, null );
        }

        //Allows to set a theme and a layout
        //Alternatively pass htmlString:
        //If set, then the Content will be taken from the htmlString.
        public DialogWebView( Context context, int loadFromFileResID, String loadFromAsset, int titleID, CustomDialogParams pCustomDialogParams, String htmlString, OnWebNavigationListener  wnl ) {
            // Example: params with a layout but a null theme still get Theme_DeviceDefault_Dialog.
            super( context, ( pCustomDialogParams != null && pCustomDialogParams.theme != null ) ? pCustomDialogParams.theme : android.R.style.Theme_DeviceDefault_Dialog  );
            mFileResID = loadFromFileResID;
            mTitleID = titleID;
            this.htmlString = htmlString;
            mAssetName  = loadFromAsset;
            mContext = context;
            customDialogParams = pCustomDialogParams;
            onWebNavigationListener = wnl;
        }


        public  DialogWebView( Context context, String showContent, EContentInputType pEContentInputType,  int titleID, CustomDialogParams pCustomDialogParams, OnWebNavigationListener  wnl ) {
            super( context, ( pCustomDialogParams != null && pCustomDialogParams.theme != null ) ? pCustomDialogParams.theme : android.R.style.Theme_DeviceDefault_Dialog  );
            mFileResID = 0;
            htmlString = null;
            mAssetName = null;
            // A null content type makes the switch throw a NullPointerException. Every other field
            // keeps the empty value set just above.
            switch ( pEContentInputType ) {
                case URL : this.url = showContent; break;
                case HTML_TEXT: this.htmlString = showContent; break;
                // Integer.valueOf throws NumberFormatException unless showContent is a decimal
                // integer; "42" becomes 42.
                case FILE_RES_ID: this.mFileResID = Integer.valueOf( showContent ); break;
                case ASSETNAME: this.mAssetName = showContent; break;
            }
            mTitleID = titleID;
            mContext = context;
            customDialogParams = pCustomDialogParams;
            onWebNavigationListener = wnl;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (customDialogParams != null && customDialogParams.layout != null) {
                setContentView(customDialogParams.layout);
            } else {
                setContentView(R.layout.zts_dialog_webview);
            }

            // Registered with the dialog as lifecycle owner, so the callback is removed together
            // with the dialog.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // If the WebView can navigate back, do so.
                    // Else: disable this callback and forward the back press
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // Disabling first stops the dispatcher from handing the press straight
                        // back to this callback. The press then reaches the dialog's default back
                        // handling. Re-enabling afterwards makes the next press check the WebView
                        // history again.
                        this.setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        this.setEnabled(true);
                    }

                }

            });

            // A string resource id; every static helper passes R.string.ZTS_Help.
            setTitle(mTitleID);

            // Must come after setContentView, since the view is looked up in the inflated layout
            // and is used without a null check.
            webView = findViewById(R.id.helpView);
            final WebSettings settings = webView.getSettings();


            settings.setJavaScriptEnabled(true); //explicitly allow Javascript in WebViews
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"); //Desired User-Agent

            settings.setCacheMode(WebSettings.LOAD_DEFAULT); // Load and rebuild Cache as needed

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // For loading mix of "https" and "http" (http images and media inside https pages)

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);

            // Admins and modders may tweak the WebView display via runtime parameters
            if (AccountFragment.isUserAdmin() || AccountFragment.isUserModder() ) {
                String custometMsg = "";
                if (Defines.RuntimeParameters.contains("HTML_DEFAULT_ZOOM_MEDI=ON" )) { settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM); custometMsg+=" z-med"; }
                if (Defines.RuntimeParameters.contains("HTML_DEFAULT_ZOOM_CLOSE=ON" )) { settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE); custometMsg+=" z-close";  }
                if (Defines.RuntimeParameters.contains("HTML_DEFAULT_ZOOM_FAR=ON" )) { settings.setDefaultZoom(WebSettings.ZoomDensity.FAR); custometMsg+=" z-far"; }

                if ( Defines.RuntimeParameters.contains("HTML_LAY_ALG_AUTOSIZE=ON" ) ) { settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING); custometMsg+=" lay-auto"; }
                if ( Defines.RuntimeParameters.contains("HTML_LAY_ALG_NORMAL=ON" ) ) { settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL); custometMsg+=" lay-nor";  }

                if (Defines.RuntimeParameters.contains("HTML_SET_SCALE_1=ON" )) {  webView.setInitialScale(1) ; custometMsg+=" setscale" ; }
                if (Defines.RuntimeParameters.contains("HTML_SET_SCALE_0=ON" )) {  webView.setInitialScale(0); custometMsg+=" setscale" ; }

                if (Defines.RuntimeParameters.contains("HTML_OVERVIEW=ON" )) {  webView.getSettings().setLoadWithOverviewMode(true); custometMsg+=" overview" ; }
                if (Defines.RuntimeParameters.contains("HTML_OVERVIEW_TO_OFF=ON" )) {  webView.getSettings().setLoadWithOverviewMode(false); custometMsg+=" overviewOFF" ; }
                if (Defines.RuntimeParameters.contains("HTML_WIDEVIEW=ON" )) {  webView.getSettings().setUseWideViewPort(true); custometMsg+=" wideview" ; }
                if (Defines.RuntimeParameters.contains("HTML_WIDEVIEW_TO_OFF=ON" )) { webView.getSettings().setUseWideViewPort(false); custometMsg+=" wideviewOFF" ; }
                // Lists the applied tags, for example "custom: z-far overview"; nothing is shown
                // when no parameter matched.
                if (!Tools.isStrEmpty( custometMsg ) ) { Toast.makeText(mContext, "custom:" + custometMsg ,Toast.LENGTH_SHORT).show(); }
            }

            // Combined with setBuiltInZoomControls(true), pinch zoom keeps working while the
            // on-screen zoom buttons stay hidden.
            settings.setDisplayZoomControls(false); //Block builtin zoomControls

            addOkButton();

            webView.setBackgroundColor(0x00000000); //Transparent background

            // Stays visible until the first page load finishes, then is hidden for good.
            final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.v("HTMLVIEW", "should override?:" + url);
                    // The recipient parsed from the mailto link goes to ZTSPacket.sendAnyEmail
                    // with two empty strings. Returning true keeps the WebView on its current
                    // page.
                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        ZTSPacket.sendAnyEmail( mContext, new String[] { mt.getTo() } ,"", "");
                        return true;
                    }
                    Log.v("HTMLVIEW", "override1?:" + url);


                    // nt stays null when there is no listener or the listener returns null; both
                    // cases fall through to loading the url directly.
                    NavigationTarget nt = null;
                    if (onWebNavigationListener != null) {
                        nt = onWebNavigationListener.onWebNavigation( url );
                    }
                    if ( nt!=null) {
                        // Returning true without loading anything keeps the current page on
                        // screen.
                        if ( nt.doClose ) { //Is close the desired target?
                            Log.v("HTMLVIEW", "asked to Close!" );
                            return true;
                        } else {
                            Log.v("HTMLVIEW", "nt not null!:" + nt.htmlString);
                            // The listener's target replaces the clicked url, using the same
                            // precedence as the first load.
                            loadNavigationTarget(view, nt);
                        }
                    } else {
                        // Loaded in this WebView, so followed links open inside the dialog instead
                        // of a separate app.
                        webViewLoadUrl(view, url);
                    }
                    // Every branch returns true, so the WebView never performs its own default
                    // navigation.
                    return true; // then it is not handled by default action
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    //remove ProgressBar - as page has finished loading
                    progress.setVisibility(View.GONE);
                }

            });

            // Built from the fields the constructor filled, with doClose false, so the first load
            // uses the same precedence as later navigation.
            NavigationTarget nt = new NavigationTarget(htmlString, mAssetName, url, mFileResID);
            loadNavigationTarget(webView, nt);
        }

        private void addOkButton() {
            View okBtn = findViewById(R.id.btnOk);
            if ( okBtn != null ) {
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts like back: it steps through history first and dismisses only when
                        // no earlier page remains.
                        if ( webView.canGoBack() ) {
                            webView.goBack();
                        } else {
                            DialogWebView.this.dismiss();
                        }
                    }
                } );
            }
        }


        /**
         * The first non-null source wins; a target carrying both HTML and an asset name shows the
         * HTML.
         */
        public  void loadNavigationTarget(WebView view, final NavigationTarget nt ) {
            if (nt.htmlString != null) {
                String newHtml = nt.htmlString;
                // An empty string skips the viewport prefix and loads as an empty page.
                if (!Tools.isStrEmpty(newHtml)) {
                    newHtml = hackHtmlToSetSizeInheader(newHtml);
                }
                // The asset base URL lets relative links and images in the string resolve to files
                // in the app's assets.
                view.loadDataWithBaseURL( "file:///android_asset/", newHtml, "text/html", "UTF-8", null);
            } else if (nt.mAssetName != null  ) {
                webViewLoadUrl(view, "file:///android_asset/" + nt.mAssetName );
            } else if (nt.newURLString != null  ) {
                webViewLoadUrl(view, nt.newURLString);
            } else {
                // Raw resource is read as UTF-8
                String newHtml = ZTSPacket.Files.readRawTextFile( mContext, nt.mFileResID );
                // Unlike the HTML-string branch, no asset base URL is given here, so relative
                // references in the resource do not resolve to assets.
                view.loadDataWithBaseURL(null, newHtml, "text/html", "utf-8", null);
            }
        }

        /**
         * Single place where loadUrl is called for asset paths, direct URLs and followed links.
         */
        private void webViewLoadUrl( WebView view, String url ) {
            view.loadUrl( url );
        }
    }


    //What the WebView should show next, or whether it should close
    public static class NavigationTarget {
        /**
         * When true, shouldOverrideUrlLoading consumes the link and loads nothing; all content
         * fields are ignored.
         */
        private boolean doClose;
        private int mFileResID;
        private String mAssetName;
        private String htmlString;
        private String newURLString;

        /**
         * Content target with doClose false; loadNavigationTarget uses only the first non-null
         * source.
         */
        public NavigationTarget( String htmlString, String mAssetName, String newURLString, int mFileResID ) {
            doClose = false;
            this.mFileResID = mFileResID;
            this.mAssetName = mAssetName;
            this.htmlString = htmlString;
            this.newURLString = newURLString;
        }

        /**
         * Leaves every content field null or zero, so it is meant for close requests.
         */
        public NavigationTarget( boolean doClose ) {
            this.doClose = doClose;
        }
    }

}
