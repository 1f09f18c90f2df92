/*
 * Lets the user share to Facebook or Instagram for a gem reward, using a shared static screenshot
 * when one exists. onCreate sets up the Facebook SDK, the callback manager and the share dialog.
 * onCreateView wires that dialog to the buttons and to a result callback, and onActivityResult
 * forwards the results from the Facebook activity into the callback manager. A successful Facebook
 * share, or the opening of the Instagram chooser, leads to rewardsNonScreenshotReward. It grants
 * gems only when the account data says the platform is payable again, then stamps that platform's
 * time.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ZTS.ToolsSocial;
import com.tellevan.strategylibrary.core.ZTS.ZTSEmail;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * The fragment where users can share something (anything) and share it on their favourite social site, to other users
 */

public class PromoteFacebookFragment extends Fragment {
    public PromoteFacebookFragment() {

    }

    /**
     * Static, so it outlives fragment instances. When it is null, the preview and email button
     * stay hidden, the Instagram button does nothing, and the Facebook button falls back to a link
     * share.
     */
    public static Bitmap mScreenshot = null;
    /**
     * Selects which payable check and which timestamp field rewardsNonScreenshotReward uses.
     */
    enum ESocialType
    {
        FACEBOOK,
        INSTAGRAM
    }

    /**
     * Text filled into the subtext and the Facebook button: the reward constant followed by
     * "..100". For example, a constant of 20 gives "20..100".
     */
    public static String facebookprice = Defines.GEM_REWARD_FACEBOOK_SHARE + "..100";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized first. onCreate runs before onCreateView, so callbackManager and
        // shareDialog exist by the time the share callback is registered there.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        Log.e("facebook", "initialized?:" + FacebookSdk.isInitialized());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        try
        {
            // log the APK key hash, which has to be registered at facebook
            PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.tellevan.ageofworldwars",
                    PackageManager.GET_SIGNATURES);
            // Each signing signature is hashed with SHA and Base64-encoded. Any failure, such as
            // the named package not being found, is swallowed, so it cannot stop the fragment from
            // starting.
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e)
        {

        }
    }

    /**
     * Created in onCreate with this fragment as host, so share results arrive through this
     * fragment's onActivityResult.
     */
    ShareDialog shareDialog;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.promote_facebook,
                container, false);

        // subtext: the price text followed by the bonus text
        TextView txPromoteSubtext = (TextView) viewGroup.findViewById(R.id.txPromoteSubtext);
        // repStr fills the price into the string resource, and the bonus text is appended directly
        // after it.
        final String messageText = ZTSPacket.repStr(getActivity(), R.string.promote_subtext_1027, facebookprice);
        final String bonusText = Tools.tx("promote_subtext_1027_bonus");
        txPromoteSubtext.setText(messageText + bonusText);

        final Button btInstagramShare = (Button) viewGroup.findViewById(R.id.btInstagramShare);

        final Button btFbShare = (Button) viewGroup.findViewById(R.id.btFbShare);
        // The button uses the same price string as the subtext.
        btFbShare.setText(ZTSPacket.repStr(getActivity(), R.string.promote_facebook_button_1027, facebookprice));

        final Button btEmail = (Button) viewGroup.findViewById(R.id.btEmail);
        // Hidden by default; it reappears only when a screenshot exists to go with an emailed post
        // link.
        btEmail.setVisibility(View.GONE);


        if (mScreenshot != null) {
            final ImageView imgScreenShot = (ImageView) viewGroup.findViewById(R.id.imgScreenShot);
            imgScreenShot.setImageBitmap(mScreenshot);
            imgScreenShot.setVisibility(View.VISIBLE);
            btEmail.setVisibility(View.VISIBLE);
            btEmail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Template body that the user completes with their post link before sending it
                    // to the app's email address.
                    String emailReward = "Here is the link to my FB post: <paste your link here>";
                    ZTSEmail.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX + ":FACEBOOK PROMO", emailReward, null, ZTSPacket.ESendAnyEmailTypes.Message);
                }
            });
        }

        btInstagramShare.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Instagram sharing needs an image, so without a screenshot this click does
                // nothing.
                if (mScreenshot != null) {
                    shareToInstagram(mScreenshot);
                }
            }
        });

        btFbShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScreenshot != null) {
                    // With a screenshot, a photo is shared with a dynamic hashtag, or a toast
                    // appears if the photo dialog cannot be shown. Without one, a link is shared
                    // only if a link dialog can be shown; otherwise nothing happens.
                    SharePhoto photo = new SharePhoto.Builder()
                            .setBitmap(mScreenshot)
                            .build();
                    String hashtag = ToolsSocial.getDynamicHashtag(Defines.APP_PREFIX);
                    SharePhotoContent content = new SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .setShareHashtag(new ShareHashtag.Builder().setHashtag(hashtag).build())
                            .build();

                    if (ShareDialog.canShow(SharePhotoContent.class)) {
                        Log.e("facebook", "image-share now");
                        try {
                            // AUTOMATIC lets the SDK choose how to present the dialog; a thrown
                            // error is shown as a toast rather than ending the app.
                            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "Error on sharing:" + e, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Facebook app not installed", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else if (ShareDialog.canShow(ShareLinkContent.class)) {
                    Log.e("facebook", "link-share now");
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(Defines.URL_FACEBOOK_LINK))
                            .build();
                    Log.e("facebook", "Can show link dialog? " + ShareDialog.canShow(ShareLinkContent.class));
                    // The link share has no try/catch, unlike the photo share.
                    shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
                }
            }
        });

        final Button btCancel = (Button) viewGroup.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        if (true) {
            Typeface typeface = FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU);
            // All four buttons get the menu typeface, including the email button while it is
            // hidden.
            Button buttons[] = new Button[]{btFbShare, btCancel, btEmail, btInstagramShare};
            for (Button aButton : buttons)
                aButton.setTypeface(typeface);
        }

        // facebook callback creator
        {
            Log.e("facebook", "init");
            // Registered on each view creation against the static callbackManager. Success rewards
            // on the UI thread, while cancel and error only show a toast and grant nothing.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mScreenshot is read when the callback runs, so the bonus text
                            // depends on whether a screenshot is still held at that moment.
                            rewardsNonScreenshotReward(mScreenshot, ESocialType.FACEBOOK);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    Log.v("facebook", "share cancel");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.facebook_share_cancel, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // do nothing else for the dialog
                }

                @Override
                public void onError(FacebookException error) {
                    Log.v("facebook", "share exception");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.facebook_share_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        return viewGroup;
    }

    /**
     * Static, and null until the first onCreate; onActivityResult checks for that before
     * forwarding.
     */
    static CallbackManager callbackManager; // save it for facebook

    // facebook activity result -> needs to be transmitted back
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != callbackManager) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // keep the screenshot across configuration changes
        if (getActivity().isChangingConfigurations()) {

        } else {
            mScreenshot = null;
        }
    }

    /**
     * Grants gems only if the account data's payable check for this platform passes. Both
     * platforms add the Facebook share amount with the FB source, and only the matching timestamp
     * is stamped before saving. Example: a payable Facebook share adds the reward, sets
     * rateTimeFacebook to now and shows the gem message; a non-payable one shows the no-gems text.
     */
    private void rewardsNonScreenshotReward(Bitmap screenshot, ESocialType socialType) {
        String rewardMessage = Tools.tx("facebook_share_no_gems");
        AccountDataHandler accountDataHandler = new AccountDataHandler(getActivity());
        boolean earnable = socialType == ESocialType.FACEBOOK ? accountDataHandler.getAccountData().isFacebookAgainPayable():accountDataHandler.getAccountData().isInstaAgainPayable();
        if (earnable) {
            accountDataHandler.getAccountData().gemAdd(Defines.GEM_REWARD_FACEBOOK_SHARE, GemIncome.EGemSources.FB);
            if (socialType == ESocialType.FACEBOOK)
            {
                accountDataHandler.getAccountData().rateTimeFacebook = System.currentTimeMillis();
            } else
            {
                accountDataHandler.getAccountData().rateTimeInsta = System.currentTimeMillis();
            }
            accountDataHandler.saveAccountData();
            rewardMessage = ZTSPacket.repStr(getActivity(), R.string.facebook_share_gems, Defines.GEM_REWARD_FACEBOOK_SHARE);
        }

        // bonus text when a screenshot was shared
        if (screenshot != null)
            rewardMessage += Tools.tx("facebook_share_gems_bonus");

        // Single-button dialog whose OK only closes it.
        final ArtDialog dialogTY = ArtDialog.makeArtDialog(getActivity());
        dialogTY.txtTitle.setText(R.string.ZTS_Information);
        dialogTY.txtMsg.setText(rewardMessage);
        dialogTY.btCancel.setVisibility(View.GONE);
        dialogTY.btOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTY.cancel();
            }
        });
        dialogTY.show();


    }

    /**
     * Writes the bitmap as a PNG to images/share_image.png in the cache directory, overwriting any
     * earlier file. It then shares the file through a content URI with temporary read permission.
     */
    private void shareToInstagram(Bitmap bitmap)
    {

        // Save bitmap to internal storage cache
        File imagePath = new File(getActivity().getCacheDir(), "images");
        // mkdirs creates the folder on first use and leaves an existing one alone.
        imagePath.mkdirs();

        try {
            File file = new File(imagePath, "share_image.png");
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // Use FileProvider URI
            Uri uri = FileProvider.getUriForFile(
                    getActivity(),
                    getActivity().getPackageName() + ".provider",
                    file
            );
            // The authority is the package name plus ".provider". If no matching FileProvider
            // covers the file, getUriForFile throws and the catch shows the toast.
            if (uri != null)
            {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the content resolver for this URI, so it matches what
                // the provider reports for the PNG.
                shareIntent.setDataAndType(uri,getActivity().getContentResolver().getType(uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // setPackage restricts the share to the Instagram app.
                shareIntent.setPackage("com.instagram.android");
                startActivity(Intent.createChooser(shareIntent, "Share to Instagram"));
                // rewarded when the chooser opens, without knowing whether the user posted
                rewardsNonScreenshotReward(bitmap, ESocialType.INSTAGRAM);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Instagram not installed or error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareToInstagramOLD(Bitmap bitmap) {
        // Save bitmap to cache
        String fileName = "insta_share_" + System.currentTimeMillis() + ".png";
        File file = new File(getActivity().getCacheDir(), fileName);

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            // Use FileProvider URI
            Uri uri = FileProvider.getUriForFile(
                    getActivity(),
                    getActivity().getPackageName() + ".fileprovider",
                    file
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setPackage("com.instagram.android");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, "Share to Instagram"));

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Instagram not installed or error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
