/*
 * Shows a dialog grid of in-app gem packs and runs a one-time purchase through the Play Billing
 * client. refreshView builds one card for each visible entry of
 * Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER and stores each card's price TextView in
 * buttonPrizeTextMap, so updateUIPrices can fill in prices from BillingManager's product cache.
 * Tapping a card queries that product's details, marks it pending in the shared BillingManager,
 * shows a progress overlay and then launches the billing flow. Results come back through the
 * BillingUIListener registered in onCreateView. It clears the pending marker, hides the overlay
 * once nothing is pending and may rebuild the grid. onDestroyView unregisters it again.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.gridlayout.widget.GridLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.BillingManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GemSourcesInApp extends DialogFragment {


    /**
     * Progress overlay that covers the grid while a purchase is pending. It is looked up again on
     * each refreshView, so it stays null until the first one, and showProgressbarOverlay does
     * nothing before then.
     */
    View pbPurchaseOverlay;

    /**
     * Maps each shown product ID to its card's price TextView. refreshView clears and refills it,
     * and updateUIPrices reads it. Packs left out of the grid have no entry, so their prices are
     * never written.
     */
    private Map<String, TextView> buttonPrizeTextMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posts the toast to the UI thread so it can be raised from inside billing callbacks. The cont
     * argument is not used; the application context shows the toast.
     */
    public void safeMakeToast(Context cont, String msg, int length) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ZTSApplication.getContext(), msg, length).show();
            }
        });
    }

    /**
     * Starts a purchase in two asynchronous steps: query the product's details, then launch the
     * billing flow with the first result. The product is marked pending before the query so the
     * overlay appears at once. A failure in either step removes that marker again, while a
     * successful launch leaves it for the BillingUIListener callbacks to clear.
     */
    private void initiateInAppPayment(final String productID) {
        Log.e("Bill", "initiateInAppPayment");
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        Log.e("Bill", "initiateInAppPayment query");
        final BillingClient bc = BillingManager.getInstance(ZTSApplication.getContext()).getBillingClient();
        // At this point nothing has been marked pending yet, so returning here needs no cleanup.
        if (bc == null) {
            safeMakeToast(getActivity(), "Billing client not available", Toast.LENGTH_LONG);
            return;
        }

        purchaseAddPendingAndShowProgress(productID);
        bc.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                Log.e("Bill", "query");

                // A null result is treated like an empty list. Only the first returned product is
                // used, which matches the single-entry query built above.
                List<ProductDetails> detailsList = queryProductDetailsResult != null ? queryProductDetailsResult.getProductDetailsList() : null;
                boolean queryResult = false;
                if (detailsList != null && detailsList.size() > 0) {
                    Log.e("Bill", "call product");
                    queryResult = initiateInAppPaymentInternal2(detailsList.get(0));
                } else {
                    Log.e("Bill", "query err:" + Lang.getString(R.string.gemsources_entrance_bt_donateGPInApp_error) + " - " + "Product can not be queried from Market");
                    safeMakeToast(
                            getActivity(),
                            Lang.getString(R.string.gemsources_entrance_bt_donateGPInApp_error) + " - " + "Product can not be queried from Market", Toast.LENGTH_LONG
                    );
                }

                if (!queryResult) {
                    //in case of error, reset pending marker
                    purchaseRemovePendingAndHideProgress(productID,true);
                }
            }
        });
    }

    private void purchaseAddPendingAndShowProgress(String key) {
        BillingManager.getInstance(ZTSApplication.getContext()).addPending(key);
        showProgressbarOverlay(true);
    }

    /**
     * Removes one pending purchase, or all of them for PURCHASE_INDICATOR_ALL. It hides the
     * overlay only when no purchase at all remains pending and withProgressBar is true. Callers
     * pass false when the fragment is no longer added, so its views are left untouched.
     */
    private void purchaseRemovePendingAndHideProgress(String key,boolean withProgressBar) {
        Log.e("BILLING", "Remove pending token:" + key);
        BillingManager bill = BillingManager.getInstance(ZTSApplication.getContext());
        //the "all" indicator clears every pending purchase
        if (Tools.cmpString(BillingManager.PURCHASE_INDICATOR_ALL, key)) {
            bill.clearAllPending();
        } else {
            bill.removePending(key);
        }
        if (!bill.isAnyPurchasePending() && withProgressBar) {
            showProgressbarOverlay(false);
        }
    }

    /**
     * Builds single-product flow parameters from the queried details and asks the client to launch
     * the purchase screen. Returns true only for an OK response code. Any other code is shown in
     * an error dialog posted to the UI thread, with the code appended to the localized error text,
     * and the caller then clears the pending marker.
     */
    private boolean initiateInAppPaymentInternal2(ProductDetails productDetails) {
        Log.e("Bill", "initiateInAppPaymentInternal2");
        BillingFlowParams.ProductDetailsParams.Builder paramBuild = BillingFlowParams.ProductDetailsParams.newBuilder();
        Log.e("Bill", "initiateInAppPaymentInternal2-1");
        paramBuild = paramBuild.setProductDetails(productDetails);
        Log.e("Bill", "initiateInAppPaymentInternal2-2");
        Log.e("Bill", "initiateInAppPaymentInternal2-3");
        BillingFlowParams.ProductDetailsParams productParams = paramBuild.build();
        Log.e("Bill", "initiateInAppPaymentInternal2-4");
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList2 = ImmutableList.of(productParams);

        Log.e("Bill", "initiateInAppPaymentInternal2 launch");
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList2)
                .build();
        Log.e("Bill", "initiateInAppPaymentInternal3 launch");
        final BillingClient bc = BillingManager.getInstance(ZTSApplication.getContext()).getBillingClient();
        BillingResult billingResult = bc.launchBillingFlow(getActivity(), billingFlowParams);
        Log.e("Bill", "after launch");
        final String err;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.e("Bill", "response ok");
            err = null;
        } else {
            err =
                    Lang.getString(R.string.gemsources_entrance_bt_donateGPInApp_error)
                            + ", launchBillingFlow code:" + billingResult.getResponseCode();
        }
        Log.e("Bill", "after launch error?:" + err);
        if (err != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final VisualPack.ArtDialog builderError = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    builderError.txtTitle.setText(R.string.ZTS_Information);
                    builderError.txtMsg.setText(err);
                    builderError.btCancel.setVisibility(View.GONE);
                    builderError.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builderError.cancel();
                        }
                    });
                    builderError.show();
                }
            });
        }
        return (err == null);
    }

    /**
     * Copies formatted one-time prices from BillingManager's productMap into the price fields, in
     * the configured product order. A product missing from either map is skipped, so its field
     * keeps the "..." placeholder set by refreshView.
     */
    public void updateUIPrices() {

        for (Defines.IAPBaseData showData : Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER) {
            TextView txt = buttonPrizeTextMap.get(showData.productID);
            ProductDetails d = BillingManager.getInstance(ZTSApplication.getContext()).productMap.get(showData.productID);
            if (txt != null && d != null) {
                String cost = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
                txt.setText(cost);
            }
        }
    }
    private Activity pub_requireActivity() {
        return getActivity();
    }
    /**
     * Inflates the shop and builds the pack grid without touching the overlay. It then registers
     * this fragment as BillingManager's UI listener, which onDestroyView clears again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.gemsources_in_app, container, false);

        final Button btClose;


        btClose = (Button) rootView.findViewById(R.id.btClose);

        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        refreshView(inflater, rootView,false);

        Log.e("SHOP", "Queryallproducts start");

        final BillingManager billing = BillingManager.getInstance(ZTSApplication.getContext());
        billing.setUIListener(new BillingManager.BillingUIListener() {
            @Override
            public void showToast(String message, int len, String tokenId) {
                // Even when detached, the pending marker is still cleared, but with
                // withProgressBar false so no view is touched.
                if (!isAdded()) {
                    // Do not continue if fragment is not added to activity
                    purchaseRemovePendingAndHideProgress(tokenId,false);
                    return;
                }
                pub_requireActivity().runOnUiThread(() -> {
                    Toast.makeText(ZTSApplication.getContext(), message, len).show();
                });
                // An empty tokenId leaves the pending state unchanged; only the toast is shown.
                if (!Tools.isStrEmpty(tokenId))
                    purchaseRemovePendingAndHideProgress(tokenId,true);
            }


            @Override
            public void showDialog(String title, String message, String tokenId) {
                if (!isAdded()) {
                    // Do not continue if fragment is not added to activity
                    purchaseRemovePendingAndHideProgress(tokenId,false);
                    return;
                }
                pub_requireActivity().runOnUiThread(() -> {

                    final VisualPack.ArtDialog builderError = VisualPack.ArtDialog.makeArtDialog(pub_requireActivity());
                    builderError.txtTitle.setText(title);
                    builderError.txtMsg.setText(message);
                builderError.btCancel.setVisibility(View.GONE);
                builderError.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builderError.cancel();
                    }
                });
                builderError.show();

                // After a purchase result the grid is rebuilt with withProgressBar true. A
                // one-time pack that is now owned drops out, prices are refilled from the cache,
                // and the overlay comes back if other purchases are still pending.
                if (!Tools.isStrEmpty(tokenId)) {
                    purchaseRemovePendingAndHideProgress(tokenId,true);
                    refreshView(inflater, rootView,true);
                }
                });
            }

            @Override
            public void updatePrizes() {
                updateUIPrices();
            }
        });
        // With cached products the prices can be filled in now, and the overlay is restored if a
        // purchase is still pending. Without a cache the cards keep their "..." placeholder until
        // updatePrizes fires.
        if (billing.hasCachedProducts()) {
            Log.e("BILLING", "Price updating only as we already have data");
            updateUIPrices();
            if (billing.isAnyPurchasePending()) {
                showProgressbarOverlay(true);
            }
        }


        return rootView;
    }

    /**
     * Rebuilds the grid from scratch on each call: first it finds the reference rate, then it
     * inflates one card per visible pack. withProgressBar true also refills prices and restores
     * the overlay; the first call from onCreateView leaves that to its own code.
     */
    private void refreshView(LayoutInflater inflater, View rootView, boolean withProgressBar) {
        GridLayout gl = (GridLayout) rootView.findViewById(R.id.gemGrid);
        pbPurchaseOverlay = rootView.findViewById(R.id.pbPurchaseOverlay);

        gl.removeAllViews();
        // highest price per gem, used as the base rate for the bonus banner
        float gemsPerMoneyBestOfferGems = 0;
        String bestProductID = "";
        // Picks the pack with the largest basePrizeUSD per gem. Example: a price of 1 for 100 gems
        // gives 0.01, and 5 for 600 gems gives about 0.0083, so the first pack becomes
        // bestProductID with a rate of 0.01.
        for (Defines.IAPBaseData showDataPrescan : Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER) {
            if (((float) showDataPrescan.basePrizeUSD / (float) showDataPrescan.gemsToGive) > gemsPerMoneyBestOfferGems) {
                gemsPerMoneyBestOfferGems = ((float) showDataPrescan.basePrizeUSD / (float) showDataPrescan.gemsToGive);
                bestProductID = showDataPrescan.productID;
            }
        }
        buttonPrizeTextMap.clear();
        for (Defines.IAPBaseData showData : Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER) {
            // Consumable packs are always listed. Other packs are listed only while the account
            // does not own them.
            if (Defines.isConsumable(showData.productID) || (!(new AccountDataHandler()).getAccountData().isOTOwned(showData.productID))) {
                View item = inflater.inflate(R.layout.gemsources_item, gl, false);
                final TextView txAmount = (TextView) item.findViewById(R.id.txGemAmount);
                final TextView txExtraBanner = (TextView) item.findViewById(R.id.txExtraBanner);
                final TextView txLockReason = (TextView) item.findViewById(R.id.txLockReason);
                final TextView txPrice = (TextView) item.findViewById(R.id.txPrice);
                final FrameLayout clickMe = (FrameLayout) item.findViewById(R.id.clickMeGemPack);
                final ImageView imgDecor = (ImageView) item.findViewById(R.id.imgDecor);
                final TextView txExtraBanner2 = (TextView) item.findViewById(R.id.txExtraBanner2);
                final TextView txLabel = (TextView) item.findViewById(R.id.txLabel);

                int amount = showData.gemsToGive;
                // Counts the gems the price would buy at the reference rate; the rest is shown as
                // a bonus. Continuing the example, the 5-for-600 pack gives round(5 / 0.01) = 500
                // base and 100 extra, shown as "500+100".
                int baseAmount = Math.round(((float) showData.basePrizeUSD / gemsPerMoneyBestOfferGems));
                int extraAmount = amount - baseAmount;

                boolean locked = false;
                int gemsReq = 0;
                int gemsCur = 0;
                // Gem-threshold packs get the gold card. They stay locked until the purchased gem
                // sum is strictly greater than valueNr, so a sum equal to it, e.g. 1000 of 1000,
                // still locks the pack.
                if (showData.condition != null && showData.condition.conditionType == Defines.EIAPConditionType.AFTER_NR_GEMS_PURCHASED) {
                    clickMe.setBackgroundResource(R.drawable.bg_shop_card_gold);
                    gemsReq = showData.condition.valueNr;
                    float gemsPurchasedSum = (new AccountDataHandler()).getAccountData().getPurchasedGemsSum();
                    locked = gemsPurchasedSum <= showData.condition.valueNr;
                    gemsCur = Math.round(gemsPurchasedSum);
                } else    if (showData.condition != null && showData.condition.conditionType == Defines.EIAPConditionType.TILL_NR_HOURS_AFTER_INSTALL) {
                    // Time-limited packs are shown only while isInTime and
                    // DONATE_SHOW_STARTER_PACK are both true. Otherwise continue skips the card,
                    // so it gets no price field either.
                    if (showData.isInTime() && Defines.DONATE_SHOW_STARTER_PACK) {
                        txExtraBanner2.setVisibility(View.VISIBLE);
                        txExtraBanner2.setText(getGemsourcesInAppPaymentStarterTimeLeftString(showData));
                        clickMe.setBackgroundResource(R.drawable.bg_shop_card_starter);
                    } else {
                        continue;
                    }
                }
                String amountStr = String.valueOf(amount);
                txAmount.setText(amountStr);
                // The reference pack has no bonus, so its banner is hidden. Its text is still set
                // below but never shown.
                if (Tools.cmpString(bestProductID, showData.productID)) {
                    txExtraBanner.setVisibility(View.GONE);
                }
                txExtraBanner.setText(baseAmount + "+" + extraAmount);
                //placeholder until the prices are loaded
                txPrice.setText("...");
                if (showData.labelType == Defines.EIAPLabelType.POPULAR) {
                    txLabel.setVisibility(View.VISIBLE);
                } else {
                    txLabel.setVisibility(View.GONE);
                }


                // A result of -1 leaves the layout's default decor image in place.
                int drawable = Tools.getDrawableIdByName(showData.decorImageFileName);
                if (drawable != -1) {
                    imgDecor.setImageResource(drawable);
                }

                // The lock reason shows the required gem count followed by the localized gems
                // name.
                if (locked) {
                    txLockReason.setVisibility(View.VISIBLE);
                    txLockReason.setText("\uD83D\uDD12" + gemsReq + " " + Tools.tx(("general_gems_name")));
                } else {
                    txLockReason.setVisibility(View.GONE);
                }

                // Copies into effectively final locals so the click lambda can capture them.
                final boolean finalLocked = locked;
                final int finalGemsCur = gemsCur;
                clickMe.setOnClickListener(view -> {
                    if (!finalLocked) {
                        initiateInAppPayment(showData.productID);
                    } else {
                        final VisualPack.ArtDialog builderError = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        builderError.txtTitle.setText(R.string.ZTS_Information);
                        // A locked pack explains the threshold and shows progress as
                        // current/required, e.g. "(750/1000)".
                        builderError.txtMsg.setText(showData.condition.valueNr + " " + Tools.tx("gemsources_in_app_payment_vip_limited") + "\n(" + finalGemsCur + "/" + showData.condition.valueNr + ")");
                        builderError.btCancel.setVisibility(View.GONE);
                        builderError.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builderError.cancel();
                            }
                        });
                        builderError.show();
                    }
                });

                buttonPrizeTextMap.put(showData.productID, txPrice);
                ToolsForAndroid.viewPressEffect(item);
                gl.addView(item);
            }
        }

        if (withProgressBar) {
            updateUIPrices();
            if (BillingManager.getInstance(ZTSApplication.getContext()).isAnyPurchasePending()) {
                showProgressbarOverlay(true);
            }
        }
    }

    private void showProgressbarOverlay(boolean show) {
        if (pbPurchaseOverlay != null) {
            if (show) {
                pbPurchaseOverlay.setVisibility(View.VISIBLE);
            } else {
                pbPurchaseOverlay.setVisibility(View.GONE);
            }
        }
    }

    public static String getGemsourcesInAppPaymentStarterTimeLeftString(Defines.IAPBaseData showData) {
        return showData.getTimeLeftString();
    }

    /**
     * Uses a transparent-themed Dialog whose window background is black at alpha 130 of 255. A
     * touch outside the dialog cancels it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog builder = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.gemsources_in_app, null);


        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(130);
        builder.getWindow().setBackgroundDrawable(colorDrawable);
        builder.getWindow().setContentView(dialogView);

        WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        builder.setCanceledOnTouchOutside(true);
        return builder;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Unregisters the listener so that billing callbacks arriving after the view is gone no longer
     * reach this fragment's views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final BillingManager billing = BillingManager.getInstance(ZTSApplication.getContext());
        billing.setUIListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
