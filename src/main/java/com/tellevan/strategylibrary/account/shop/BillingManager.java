/*
 * Connects once per process to Google Play Billing, loading product details into productMap and
 * replaying owned in-app purchases after a successful setup. Purchases from onPurchasesUpdated or
 * from recovery queries all pass through handlePurchases. Consumable packs are consumed and
 * credited in onConsumeResponse. Other packs are acknowledged and credited once through
 * grantOneTimeGemsAndCheckIFAlreadyAdded, which records them in the account's paidOT list. Every
 * grant adds gems through AccountDataHandler and saves the account, and an optional
 * BillingUIListener receives toasts, dialogs and price refreshes. Callers can also track in-flight
 * product ids through the pending set.
 */
package com.tellevan.strategylibrary.account.shop;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BillingClient built here delivers both purchase updates and consume results back to this
 * same object.
 */
public class BillingManager implements PurchasesUpdatedListener, ConsumeResponseListener {

  private Context appContext;
  private BillingClient billingClient;
  private  BillingUIListener uiListener;
  /**
   * Holds the purchase passed to the latest consumeAsync call, because onConsumeResponse only
   * receives a token and reads the product id from this field.
   */
  Purchase nowConsumedPurchase;
  // Deduplication set
  private static final Set<String> processingTokens = new HashSet<>();

  /**
   * Filled and cleared only by callers through addPending and the related methods; purchase
   * handling in this class never reads it.
   */
  private final Set<String> pendingProductIds = Collections.synchronizedSet(new HashSet<>());

  private static BillingManager instance;

  private boolean isReady = false;

  /**
   * Keyed by product id and rebuilt from scratch on every successful product query; readers see an
   * empty map until the first query returns.
   */
  public final Map<String, ProductDetails> productMap = new HashMap<>(); // Cache for product details
 private final List<Runnable> pendingActions = new ArrayList<>();

  // get billing specific toast message
  public static String PURCHASE_INDICATOR_ALL = "ALL";

  /**
   * billingType receives PURCHASE_INDICATOR_ALL for general results, the product id for grant
   * outcomes, or null for pending and unknown states.
   */
  public interface BillingUIListener {
    void showToast(String message, int duration, String billingType);
    void showDialog(String message, String status,String billingType);
    void updatePrizes();
  }

  // UI listener
  public void setUIListener(BillingUIListener listener) {
    this.uiListener = listener;
  }

  /**
   * True once queryAllProducts has cached at least one product's details.
   */
  public synchronized boolean hasCachedProducts() {
    return productMap != null && productMap.size() > 0;
  }

  /**
   * Stores the application context so no Activity is retained; the first call also builds the
   * client and starts the connection.
   */
  public static synchronized BillingManager getInstance(Context context) {
    if (instance == null) {
      instance = new BillingManager(context.getApplicationContext());
    }
    return instance;
  }

  public BillingClient getBillingClient() {
    return billingClient;
  }

  /**
   * Connection starts here, so the product and purchase queries begin as soon as the singleton is
   * first requested.
   */
  private BillingManager(Context ac) {
    appContext = ac;
    initializeBillingLibrary();
  }

  /**
   * The message reaches the screen only through uiListener; with no listener set it is silently
   * dropped.
   */
  public void safeMakeToast(final Context context, final String msg, final int iLength, final String purchaseView){
    if (uiListener != null) {
      uiListener.showToast(msg, iLength, purchaseView);
    }
  }

  /**
   * Replays every in-app purchase Play reports as owned, so purchases left unconsumed or
   * unacknowledged by an earlier session are finished and credited now.
   */
  private  void queryExistingPurchases() {
    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
    billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
      // Handle any unacknowledged purchases here
      Log.e("BILLING","Recovered purchases");
      handlePurchases(purchases);
    });
  }

  // Request and load product details after connection established
  public void initializeBillingLibrary() {
    // Enabling pending one-time purchases is what allows PENDING purchase states to reach
    // handlePurchases.
    PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build();
     billingClient = BillingClient.newBuilder(ZTSApplication.getContext())
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this)
            .build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Log.e("BILLING","Billing setup finished");
        // Products and owned purchases load only after an OK setup; any other result leaves
        // productMap empty.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          Log.e("BILLING","Billing setup finished OK");
          // The BillingClient is ready. You can query purchases here.
          queryAllProducts();
          queryExistingPurchases();
        }
      }
      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // Check response codes and provide feedback to the user
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      // A purchase has been successfully made
      Log.e("BILLING","Update: OK");
      handlePurchases(purchases);
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // Item was already owned: provide informational feedback
      safeMakeToast(ZTSApplication.getContext(),"Purchase already owned",Toast.LENGTH_LONG,PURCHASE_INDICATOR_ALL);
      Log.e("BILLING",  "Purchase already owned");

      // query the owned purchases to recover gems
      QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
      // For an already-owned item, the owned list is fed back through handlePurchases, so a
      // consumable stuck unconsumed gets consumed and its gems credited.
      billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Log.e("BILLING","Purchase already owned : handle call");
        handlePurchases(list);
        }
      });

    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // The user cancelled the purchase: inform the user
      safeMakeToast(ZTSApplication.getContext(),"Purchase Canceled",Toast.LENGTH_LONG,PURCHASE_INDICATOR_ALL);
      Log.e("BILLING","Purchase Canceled");
    } else {
      // Handle other error responses
      safeMakeToast(ZTSApplication.getContext(),"Error "+billingResult.getDebugMessage(),Toast.LENGTH_LONG,PURCHASE_INDICATOR_ALL);
      Log.e("BILLING","Purchase some error");
    }
  }

   /**
    * Only the first product id of each purchase is used; a null list is logged and ignored.
    */
   void handlePurchases(List<Purchase> purchases) {
    if (purchases == null) {
      Log.e("BILLING", "Handle purchases - no purchase");
      return;
    }
    for (Purchase purchase : purchases) {
      // Check if the purchase was successful
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        // Grant entitlement to the user and then consume the purchase for consumables
        List<String> sku = purchase.getProducts();
        if (Defines.isConsumable(sku.get(0))) { // if more skus in later stage modify...
          // Gems for consumables are not granted here but later in onConsumeResponse, after Play
          // confirms the consume.
          if (!purchase.isAcknowledged()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // Must be set before consumeAsync so the callback can find which pack is being
            // consumed.
            nowConsumedPurchase = purchase;
            billingClient.consumeAsync(consumeParams, this);
            Log.e("BILLING","Consume Async");
          } else {
            // already consumed
            Log.e("BILLING","Already consumed");
          }
        } else {
          // A non-consumable is credited after a successful acknowledge, or directly if already
          // acknowledged. The paidOT check then stops replays on each connection from adding gems
          // twice.
          AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
          if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, abillingResult -> {
              if (abillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // recheck if already added
                grantOneTimeGemsAndCheckIFAlreadyAdded(sku.get(0));
              }
            });
          } else {
            // already acknowledged
            // recheck if already added
            grantOneTimeGemsAndCheckIFAlreadyAdded(sku.get(0));
          }
        }
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        // purchase is pending
        safeMakeToast(ZTSApplication.getContext(),"Purchase is Pending. Please complete Transaction",Toast.LENGTH_SHORT,null);
        // Pending and unknown purchases are never credited, only reported to the user.
        Log.e("BILLING","Purchase is Pending. Please complete Transaction");
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
        // purchase is unspecified
        safeMakeToast(ZTSApplication.getContext(),"Purchase Status Unknown",Toast.LENGTH_SHORT,null);
        Log.e("BILLING","Purchase Status Unknown");
      }
    }
  }

  // onConsumeResponse
  @Override
  public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
    Log.e("BILLING","consume start");
    // Returns without granting when no consume was started in this process.
    if (nowConsumedPurchase == null){
      return;
    }
    String sku = nowConsumedPurchase.getSkus().get(0);

    AccountDataHandler adh =  new AccountDataHandler(ZTSApplication.getContext());
    // Check if purchaseToken has already been processed
    synchronized (processingTokens) {
      if (processingTokens.contains(purchaseToken)) {
        Log.e("BILLING", "Duplicate callback ignored for token: " + purchaseToken);
        return; // Already handled
      }
      processingTokens.add(purchaseToken);
    }

    grantGemsAndNotify(adh, sku);
  }


  /**
   * Synchronized so two concurrent callbacks for the same sku cannot both pass the ownership
   * check. For example, if an acknowledged pack is replayed twice, the first call adds it to
   * paidOT and the second finds it owned and does nothing.
   */
  private synchronized  void grantOneTimeGemsAndCheckIFAlreadyAdded(String sku) {
    AccountDataHandler adh =  new AccountDataHandler(ZTSApplication.getContext());
    if(!adh.getAccountData().isOTOwned(sku)){
      if (grantGemsAndNotify(adh, sku)) {
        // now we saved it if ok
        if (adh.getAccountData().paidOT == null) {
          adh.getAccountData().paidOT = new ArrayList<>();
        }
        // paidOT is extended only when the grant succeeded, so a pack unknown to Defines is not
        // marked owned and will be retried on a later replay.
        adh.getAccountData().paidOT.add(sku);  // BillingMAnager updates AccountData!!!
        adh.saveAccountData();
        Log.e("BILLING","saving sku:"+sku);
      }
    }
  }

  /**
   * Returns false, with a toast and no account change, when the pack has no gem amount; otherwise
   * it credits, saves and shows a dialog.
   */
  private boolean grantGemsAndNotify(AccountDataHandler adh, String sku) {
    String msg;
    boolean added = true;
    Integer gems = Defines.getGemForPack(sku);
    if (gems != null) {
      // If the pack maps to 100 gems, 100 gems are added under the DONATE source and the account
      // is saved before the success dialog is built.
      adh.getAccountData().gemAdd(gems, GemIncome.EGemSources.DONATE);
      adh.saveAccountData();
      Log.e("BILLING","consume end, gems:"+gems+" sku:"+sku);
      msg = ZTSPacket.repStr(ZTSApplication.getContext(), R.string.gemsources_entrance_bt_donateGPInApp_success, gems.intValue());
      if (uiListener != null) {
        uiListener.showDialog(Tools.tx("ZTS_Information"), msg,sku);
      }
      } else {
      // not added
      Log.e("BILLING","COULD NOT GIVE GEM"+" sku:"+sku);
      safeMakeToast(ZTSApplication.getContext(), "Missing package! Contact the Dev!", Toast.LENGTH_LONG, sku);
        added = false;
    }
    return added;
  }


  /**
   * Fetches product details from Google Play and updates internal state.
   */
  public void queryAllProducts() {
    Log.e("BILLING","queryAllProducts");
    // Cached prices are pushed to the UI right away, but the query below still runs and refreshes
    // them.
    if(hasCachedProducts()){
      Log.e("BILLING","already have product - > update");
      if (uiListener != null) {
        uiListener.updatePrizes();
      }
    }

    // Requests one INAPP product for each entry of Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER.
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (Defines.IAPBaseData item : Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER) {
      productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(item.productID).setProductType(BillingClient.ProductType.INAPP).build());
    }

    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

    // Resolves to the same client as the field, because the singleton is the only instance.
    BillingClient billingClient = BillingManager.getInstance(ZTSApplication.getContext()).getBillingClient();

    billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
      // Process the result.
      Log.e("BILLING","query arrived: code:"+billingResult.getResponseCode());
      if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK && productDetailsResult != null) {
        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
        // cache
        if(productDetailsList==null){
          return;
        }
        Log.e("BILLING","query arrived phase 2");
        // Clearing before refilling drops products that Play no longer returns.
        productMap.clear();
        for (ProductDetails pd : productDetailsList) {
          productMap.put(pd.getProductId(), pd);
        }
        if (uiListener != null) {
          uiListener.updatePrizes();
        }
      }
    });

  }
  public void addPending(String productId) {
    pendingProductIds.add(productId);
  }

  public void removePending(String productId) {
    pendingProductIds.remove(productId);
  }

  public boolean isAnyPurchasePending() {
    return !pendingProductIds.isEmpty();
  }

  public boolean isProductPending(String productId) {
    return pendingProductIds.contains(productId);
  }

  // Clear all pending states
  public void clearAllPending() {
    pendingProductIds.clear();
  }

}
