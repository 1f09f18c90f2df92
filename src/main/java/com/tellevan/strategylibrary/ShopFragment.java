/*
 * Shows a paged shop grid in which each page holds four item columns (lists) of up to six slots,
 * and lets the user inspect and buy items with gems. onCreateView inflates the layout, wires the
 * buttons, draws the grid through refreshView and then refunds items that have left the downloaded
 * shop config. refreshView builds a fresh AccountDataHandler, reads the gem count, and for each
 * column on the current page draws one slot per item. Each slot gets a click listener that opens a
 * dialog with buy or details actions. The fields mPage and showOwneds hold the paging and
 * owned-filter state shared by the paging helpers, and any method that touches views needs
 * rootView from onCreateView.
 */
package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemSpend;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;

public class ShopFragment extends Fragment {

    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Toggle for the owned-item filter; btOwnedsRedraw shows its check-mark icon in full color
     * while owned items are shown and in grayscale while they are hidden.
     */
    ImageButton btOwneds;
    /**
     * Inflated layout that every findViewById lookup in this class goes through, so refreshView
     * and the other view helpers must not run before onCreateView has set it.
     */
    View rootView;

    /**
     * Per-item snapshot of ownership and of the sample unit used for the slot image and the dialog
     * texts. It is rebuilt for each slot on every refresh, and click listeners capture it, so a
     * dialog reflects the state at the last refresh.
     */
    class RefreshViewParams{
        /**
         * Owned count from getShopitemOwnedAmount; any value above zero counts as owned and also
         * sets how many count bars are drawn under the image.
         */
        int userAlreadyHasIt = 0;
        /**
         * Whether the user ever had the item; it also reveals the next item in the same column.
         */
        boolean userHadIt = false;
        /**
         * Stays 0 when no sample unit was resolved, and the hidden-slot placeholder and locked
         * title then fall back to the effect category.
         */
        int unitTypeToShowDetailedData = 0;
        Unit unitSampleToShowDetailedData = null;
        boolean unitTypeToShowIsAStructure = false;
        boolean unitTypeToShowIsATech = false;
        /**
         * Set from the sample's IS_TOJAS action; it swaps in the easter egg title and text and
         * suppresses buying.
         */
        boolean isUnitEasterEgg=false;
        boolean reSellable=false;
        boolean isUserAlreadyHasIt() { return userAlreadyHasIt > 0;}
    }

    public ShopFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Static, so it is shared by every instance and must be set before onCreateView runs. XP mode
     * only changes the background, and only when Defines.HAS_SHOP_XP is on.
     */
    public static EMode shopMode = EMode.SHOP;
    public enum EMode { SHOP,XP }

    /**
     * Zero-based page index; columns mPage*4 through mPage*4+3 belong to it, and the page label
     * shows mPage+1.
     */
    int mPage=0;
    /**
     * Highest slot number in a column; layout slot ids are numbered 1 through maxRows.
     */
    int maxRows = 6;
    /**
     * When false, owned non-resellable items are drawn as a bare check mark, and paging skips
     * pages whose items are all owned.
     */
    boolean showOwneds=true;

    /**
     * Valid page indexes run from 0 to this count minus one.
     */
    private int getPageCnt(){
        return ShopItems.getNumberOfPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shop_fragment, container, false);
        // In XP mode only the background changes; the grid is filled the same way as in SHOP mode.
        if (Defines.HAS_SHOP_XP && shopMode==EMode.XP) {
            View llBg = rootView.findViewById(R.id.llBg);
            if (llBg!=null) llBg.setBackgroundResource(R.drawable.shopables_r6_b);
        }

        TextView workingTextView;

        workingTextView = ((TextView) rootView.findViewById(R.id.textTitle));
        workingTextView.setTypeface(FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU));

        workingTextView = ((TextView) rootView.findViewById(R.id.textPageTitle));
        workingTextView.setTypeface(FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU));

        workingTextView = ((TextView) rootView.findViewById(R.id.textPageNr));
        workingTextView.setTypeface(FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU));

        btOwneds = rootView.findViewById(R.id.btOwneds);
        btOwneds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When hiding owned items and the current page is fully owned, the view jumps to
                // page 0, which isAllOwnedOnPage never reports as fully owned.
                showOwneds = !showOwneds;
                if (!showOwneds && isAllOwnedOnPage()) mPage=0;
                refreshView();
                btOwnedsRedraw();
            }
        });
        Button btOk = rootView.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK closes the hosting activity rather than just this fragment.
                getActivity().finish();
            }
        });

        Button btClear = rootView.findViewById(R.id.btClear);
        // Hidden unless DEV_DEBUG is on. When used, it wipes every owned item and saves, but it
        // leaves the gem count as is.
        if (!Defines.DEV_DEBUG) btClear.setVisibility(View.GONE);
        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new handler on each click reads the account data as currently stored.
                AccountDataHandler a = new AccountDataHandler(getActivity());
                a.getAccountData().ownedShopItemsAndCounts = null;
                a.saveAccountData();
                refreshView();

            }
        });

        Button btNext = rootView.findViewById(R.id.btNext);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                increasePageNr();
                refreshView();

            }
        });

        Button btPrev = rootView.findViewById(R.id.btPrev);
        btPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                decreasePageNr();
                refreshView();

            }
        });

        // The grid is drawn before the refund runs. The refund only updates the gem text, so slots
        // of refunded items keep their old look until the next refresh.
        refreshView();

        refundShopitems();

        // Sets the toggle's initial icon and saturation to match showOwneds.
        btOwnedsRedraw();

        return rootView;

    }

    /**
     * Walks the config's refund list and takes back each item the user owns that is not resellable
     * and whose id is no longer in the current config. It credits the entry's gemCost back to the
     * SHOP spend target. Example: two such entries costing 10 and 25 give refundCnt 2 and
     * refundGemSum 35, followed by one save and one dialog.
     */
    private void refundShopitems() {
        // Without a loaded config or refund list, there is nothing to refund.
        if (LoadShopItems.loadedShopConfigJson ==null || LoadShopItems.loadedShopConfigJson.shopConfigItemsToRefund==null) return;

        AccountDataHandler a = new AccountDataHandler(getActivity());
        int refundCnt=0;
        int refundGemSum=0;
        for (LoadShopItems.ShopConfigItem sci : LoadShopItems.loadedShopConfigJson.shopConfigItemsToRefund) {
            if (sci==null) continue;

            if (a.hasShopItem(sci.shopItemId)) {
                if (!sci.reSellable) {
                    if (LoadShopItems.loadedShopConfigJson.getShopConfigItemOfID(sci.shopItemId) == null) {

                        // the shopconfigItem of respective shopitemID no longer available in downloaded shopcfg and is not resellable, so refund...

                        a.refundNonResellableShopItemNoSave(sci.shopItemId);
                        a.getAccountData().gemSpendRefund(sci.gemCost, GemSpend.EGemSpendTargets.SHOP);

                        Log.e("REFUND","now refunded : "+sci.gemCost+" item:"+sci.shopItemId+" name:"+sci.unitTypeName );
                        refundCnt++;
                        refundGemSum += sci.gemCost;
                    }
                }

            }
        }
        // The NoSave refund calls rely on this single save, which happens only when at least one
        // item was refunded.
        if (refundCnt>0) {
            a.saveAccountData();
            VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(getActivity());
            ad.txtTitle.setText("Items refunded");
            ad.btOK.setVisibility(View.GONE);
            ad.txtMsg.setText("Several items ("+refundCnt+") are no longer listed, so their costs returned to you: "+refundGemSum);
            ad.show();
            // Updates the header so it matches the credited gems.
            refreshGemDisplay(a);
        }

    }

    /**
     * Decodes the check mark again on each call. Saturation 1 keeps full color while owned items
     * are shown, and 0 turns the icon gray while they are hidden.
     */
    private void btOwnedsRedraw() {
        Bitmap b = getCheckMarkIcon(getActivity().getAssets());
        btOwneds.setImageBitmap(b);

        float saturation = 1;
        if (!showOwneds) { saturation = 0; }

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        btOwneds.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Steps back one page. While owned items are hidden, it keeps stepping back past fully owned
     * pages. Example: at page 3, with page 2 fully owned and page 1 not, it ends on page 1. Page 0
     * never counts as fully owned, so the loop stops there at the latest.
     */
    private void decreasePageNr() {
        final int originalPage = mPage;
        if (!decreasePageNrSub()) return;
        if (!showOwneds) while (true) {
            if (isAllOwnedOnPage()) {
                if (!decreasePageNrSub()) {mPage=originalPage; break;}
            }else break;
        }
    }

    /**
     * At page 0 it leaves mPage unchanged and returns false.
     */
    private boolean decreasePageNrSub() {
        int lastPage = mPage;
        mPage--;
        if (mPage < 0) {mPage = lastPage; return false;}
        return true;
    }

    /**
     * Steps forward one page, skipping fully owned pages while owned items are hidden. If skipping
     * runs past the last page, it restores the starting page. Example: with pages 0 to 3, starting
     * at 1 and pages 2 and 3 fully owned, the step to 4 fails and mPage returns to 1.
     */
    private void increasePageNr() {
        final int originalPage = mPage;
        if (!increasePageNrSub()) return;
        if (!showOwneds) while (true) {
            if (isAllOwnedOnPage()) {
                if (!increasePageNrSub()) {mPage=originalPage; break;}
            }else break;
        }

    }

    /**
     * Reports whether every item in the page's four columns is owned, building params without the
     * unit lookup because only the owned count matters. Page 0 always returns false. A page whose
     * columns hold no items counts as fully owned.
     */
    private boolean isAllOwnedOnPage() {
        if (mPage==0) return false;
        AccountDataHandler a = new AccountDataHandler(getActivity());

        int listId = 0;
        for (ShopItems.ShopItemList l : ShopItems.getLists()) {
            int mPageStart = mPage * 4;
            int mPageEnd = mPageStart + 3;
            if (listId>=mPageStart && listId<=mPageEnd) {

                ArrayList<ShopItems.ShopItem> listOfItems = ShopItems.getListOfItems(l.listId);
                for (ShopItems.ShopItem si : listOfItems) {
                    if (!getRefreshViewParams(a,si,false).isUserAlreadyHasIt()) return false;
                    }
                }
            // Columns come in order, so once past the page's last column no later list can match.
            if (listId>mPageEnd) break;
            listId++;
        }

        return true;
    }

    /**
     * Reaching the page count means one past the last valid index, so the increment is undone.
     */
    private boolean increasePageNrSub() {
        mPage++;
        if (getPageCnt()==mPage) {
            mPage--; return false;}
        return true;
    }

    /**
     * Redraws the whole page. It reads the gems, loads the check mark, makes sure unit samples
     * exist for the image lookups, and sets the title. Then it fills each of the page's four
     * columns from slot 1 and blanks the slots left over.
     */
    private void refreshView() {
        AccountDataHandler a = new AccountDataHandler(getActivity());

        int gemCount = refreshGemDisplay(a);

        AssetManager mgr = getActivity().getAssets();
        Bitmap checkMarkBmp = getCheckMarkIcon(mgr);
        initSamples(mgr);
        updatePageTitle();

        // a list is a shooping grid column !
        int listId = 0;
        for (ShopItems.ShopItemList l : ShopItems.getLists()) {

            // Example: with mPage 2, lists 8 through 11 are drawn and the rest are skipped.
            if (listId>=mPage*4 && listId<=mPage*4+3) {
                int slotPos = 1;

                // Starting with true makes the first item of each column always revealed.
                boolean hadPrevious = true;

                // Returns the first slot number after the last item drawn.
                slotPos = drawFilledSlots(gemCount, a, mgr, checkMarkBmp, l, ShopItems.getListOfItems(l.listId), slotPos, hadPrevious);

                // Clears the slots the column did not fill, so images from a previously shown page
                // do not linger.
                disableRestItems(l, slotPos);
            }

            listId++;

        }
    }

    /**
     * The returned count is captured by the click listeners to judge affordability, so it reflects
     * the gems at the time of this refresh.
     */
    private int refreshGemDisplay(AccountDataHandler a) {
        TextView tvGems = (TextView) rootView.findViewById(R.id.textGems);
        int gemCount = a.getAccountData().gemCount;
        tvGems.setText(String.valueOf(gemCount));
        return gemCount;
    }

    /**
     * Uses the first config title whose pageNr equals mPage, resolved through Lang. With no match
     * the title is made INVISIBLE, which keeps its layout space.
     */
    private void updatePageTitle() {
        TextView tvPageTitle = (TextView) rootView.findViewById(R.id.textPageTitle);
        TextView tvPageNr = (TextView) rootView.findViewById(R.id.textPageNr);

        String foundTitle=null;
        if (LoadShopItems.loadedShopConfigJson !=null && LoadShopItems.loadedShopConfigJson.shopConfigTitles!=null) for (LoadShopItems.ShopConfigTitle t : LoadShopItems.loadedShopConfigJson.shopConfigTitles) {
            if (t==null) continue;
            if (mPage==t.pageNr) {

                foundTitle = Lang.getString(t.titleID);

                break; }
        }

        // Page 0 is shown as "#1".
        String pageTxt = "#"+((mPage+1));
        tvPageNr.setText(pageTxt);

        if (foundTitle!=null) {
            tvPageTitle.setText(foundTitle);
            tvPageTitle.setVisibility(View.VISIBLE);
            }else{
            tvPageTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Draws a column's items in order into consecutive slots. An item is revealed if it is the
     * first in the column, if the previous item was had, or if the user had it. Example: with A
     * had and B and C not had, A and B are revealed and C is hidden. A missing slot view skips the
     * item without advancing slotPos.
     */
    private int drawFilledSlots(int gemCount, AccountDataHandler a, AssetManager mgr, Bitmap checkMarkBmp, ShopItems.ShopItemList l, ArrayList<ShopItems.ShopItem> listOfItems, int slotPos, boolean hadPrevious) {
        for (ShopItems.ShopItem si : listOfItems) {
            ImageView target = getImageView(l, slotPos);
            if (target==null) continue;

            // 1. Get RefreshViewParams.

            RefreshViewParams rp = getRefreshViewParams(a,si,true);

            // 1. End...

            // 2. Show image.

            boolean revealItem = false;
            if (rp.userHadIt) revealItem = true;
            if (hadPrevious) revealItem = true;

            // Only whether this item was had carries over, so the chain of reveals breaks at the
            // first item the user never had.
            hadPrevious = rp.userHadIt;

            Bitmap imageToShow=null;

            // The full picture is used while owned items are shown, for resellable items, or for
            // items not owned. An owned non-resellable item with the filter off shows only the
            // check mark.
            if (showOwneds || rp.reSellable || rp.userAlreadyHasIt<=0) imageToShow = getImage(mgr, checkMarkBmp, si, rp.userAlreadyHasIt, rp);
            else imageToShow = checkMarkBmp;

            showImage(revealItem, target, rp, imageToShow);

            // 2. End.

            // 3. Execute action if clicked.

            setOnClickListener(gemCount, si, revealItem, target, rp);

            // 3. End.


            slotPos++;
        }
        return slotPos;
    }

    /**
     * Builds the item's picture and, when owned, paints the ownership marks onto that same bitmap.
     */
    private Bitmap getImage(AssetManager mgr, Bitmap checkMarkBmp, ShopItems.ShopItem si, int userAlreadyHasIt, RefreshViewParams rp) {

        Bitmap imageToShow = getImageToShow(mgr, si, rp.unitSampleToShowDetailedData);

        addCheckMarkIfAlreadyOwned(checkMarkBmp, userAlreadyHasIt, imageToShow);

        return imageToShow;

    }

    private void showImage(boolean revealItem, ImageView target, RefreshViewParams rp, Bitmap imageToShow) {

        if (revealItem) {
            showAsRevealed(target, imageToShow);
            }else{
            showAsHidden(target, rp);
        }

    }

    private void showAsRevealed(ImageView target, Bitmap imageToShow) {
        target.setBackgroundResource(R.drawable.shop_unit_bg);
        target.setImageBitmap(imageToShow);
    }

    /**
     * Always fills the ownership fields. With doQuickGet, it also resolves a sample unit: the
     * first id related to the item, or the item's own trnUnitType when that names a technology and
     * more than two ids are related. The type, structure, tech and easter egg flags are then
     * copied from that sample. Without doQuickGet the unit fields keep their defaults.
     */
    private RefreshViewParams getRefreshViewParams(AccountDataHandler accountDataHandler, ShopItems.ShopItem si, boolean doQuickGet) {
        RefreshViewParams rp = new RefreshViewParams();
        rp.userAlreadyHasIt = accountDataHandler.getShopitemOwnedAmount(si);
        rp.userHadIt = accountDataHandler.hadShopItem(si);

        rp.unitTypeToShowDetailedData=0;
        rp.unitSampleToShowDetailedData = null;
        rp.unitTypeToShowIsAStructure = false;
        rp.unitTypeToShowIsATech=false;
        rp.reSellable = si.reSellable;

        if (doQuickGet) {

            ArrayList<Integer> stdGranters = ShopItems.shopShopitemUnitRelation.get(si.id);

            // With no related ids, no sample is set and the item is treated as an effect.
            if (stdGranters != null && stdGranters.size()>0) {
                int loadThisUnitSample = stdGranters.get(0);
                if (si.trnUnitType!=null && FileHandling.isTechnology(FileHandling.translateUnitTypeNameToId(si.trnUnitType)) && stdGranters.size()>2)
                    loadThisUnitSample = FileHandling.translateUnitTypeNameToId(si.trnUnitType);

                Unit tSample = UnitSamples.getSample(loadThisUnitSample);

                rp.unitTypeToShowDetailedData = tSample.type;
                rp.unitTypeToShowIsAStructure = tSample.isStationary();
                rp.unitTypeToShowIsATech = tSample.isTechnology;
                rp.unitSampleToShowDetailedData = tSample;

                rp.isUnitEasterEgg=tSample.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS);
            }
        }
        return rp;
    }

    /**
     * Looks up the slot view by the name formed from the column's prefix and the slot number. If
     * no such view exists, it shows an error dialog naming the column and slot and returns null.
     */
    private ImageView getImageView(ShopItems.ShopItemList l, int slotPos) {
        ImageView target = (ImageView) rootView.findViewById(
                getResources().getIdentifier(l.listIdNamePrefixInLayout+ slotPos,
                        "id", getActivity().getPackageName()));

        if (target==null) {
            VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(getActivity());
            ad.txtTitle.setText("Shopconfig error");
            ad.btOK.setVisibility(View.GONE);
            ad.txtMsg.setText("Shopconfig error col:"+l.listId+"pos:"+slotPos);
            ad.show();
        }

        return target;
    }

    /**
     * Blanks the slots from slotPos through maxRows inclusive and removes their click handlers.
     * Example: a column with 4 items passes 5 and clears slots 5 and 6, while a full column passes
     * 7 and clears none.
     */
    private void disableRestItems(ShopItems.ShopItemList l, int slotPos) {
        for (int i=slotPos; i<=maxRows; i++) {
            ImageView target = (ImageView) rootView.findViewById(
                    getResources().getIdentifier(l.listIdNamePrefixInLayout+ i,
                            "id", getActivity().getPackageName()));
            target.setImageResource(0);
            target.setBackgroundDrawable(null);
            target.setOnClickListener(null);
        }
    }

    /**
     * Each click builds a new dialog from values captured at refresh time: gemCount, revealItem
     * and rp.
     */
    private void setOnClickListener(int gemCount, ShopItems.ShopItem si, boolean revealItem, ImageView target, RefreshViewParams rp) {

        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Title and description are built first and then replaced when the item is still
                // hidden.
                String foundTitle = setTitle(si, rp);

                String foundDescription = setMsg(si, rp);

                boolean canBuy=false;
                // A hidden item shows the locked text and a category title. A revealed non-egg
                // item gets one status line: already owned (non-resellable), short of gems, or a
                // buy question. Example: a cost of 50 with 30 gems reports a shortfall of 20.
                // Easter eggs get no status and cannot be bought.
                if (!revealItem) {
                    foundDescription = Lang.getString(R.string.shop_locked);
                    foundTitle = setTitleIfNotRevealed(rp);
                }else if (!rp.isUnitEasterEgg) {
                    if (rp.isUserAlreadyHasIt() && !si.reSellable) {
                        foundDescription += Lang.getString(R.string.shop_already_have_it);
                    } else if (si.gemCost > gemCount) {
                        foundDescription += ZTSPacket.repStr(getActivity(), R.string.shop_no_money, si.gemCost, (si.gemCost - gemCount));
                    } else {
                        foundDescription += ZTSPacket.repStr(getActivity(), R.string.shop_q_buy, si.gemCost);
                        canBuy = true;
                    }
                }

                VisualPack.ArtDialog ad = getDialog(foundTitle, foundDescription);

                // setBuyButtonIfNeeded would also hide OK here, because canBuy stays false for
                // eggs.
                if (rp.isUnitEasterEgg) ad.btOK.setVisibility(View.GONE);

                setDetailsButtonIfNeeded(revealItem, rp, ad);

                setBuyButtonIfNeeded(si, canBuy, ad);

                ad.show();
            }

            // Creates the dialog with the given texts and makes Cancel close it.
            private VisualPack.ArtDialog getDialog(String foundTitle, String foundDescription) {

                final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(getActivity());
                ad.txtTitle.setText(foundTitle);
                ad.txtMsg.setText(foundDescription);

                ad.btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ad.cancel();
                    }
                });
                return ad;
            }

            // Only a purchasable item keeps the OK button. The purchase then shows any achievement
            // messages and redraws the grid so the new ownership and gem count appear.
            private void setBuyButtonIfNeeded(ShopItems.ShopItem si, boolean canBuy, VisualPack.ArtDialog ad) {
                if (canBuy) {
                    ad.btOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // A fresh handler makes the purchase act on the stored account data
                            // rather than on the refresh-time snapshot.
                            AccountDataHandler a = new AccountDataHandler(getActivity());
                            a.shopItemBought(si, false);
                            NotifMessageHandler.showNextAndAllMessageOfType(getActivity(), a, false, NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED);
                            refreshView();
                            ad.cancel();
                        }
                    });
                } else ad.btOK.setVisibility(View.GONE);
            }

            // Offers the details button only when a sample unit exists and the item is revealed.
            // An easter egg also has to be owned.
            private void setDetailsButtonIfNeeded(boolean revealItem, RefreshViewParams rp, VisualPack.ArtDialog ad) {
                if (rp.unitTypeToShowDetailedData>0 && revealItem && (!rp.isUnitEasterEgg || rp.isUserAlreadyHasIt())){
                    ad.btNeutral.setVisibility(View.VISIBLE);
                    ad.btNeutral.setText(R.string.shop_3rd_button);
                    ad.btNeutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // For an upgrade technology with exactly one upgrader whose granted
                            // type is nonzero, the stats of the granted unit are shown instead of
                            // the technology itself.
                            int showThisUnit = rp.unitTypeToShowDetailedData;

                            Unit usedSpyUnit =UnitSamples.getSample(rp.unitTypeToShowDetailedData);
                            Unit.UnitUpgradeDef oneAndOnlyUp = null;
                            if (usedSpyUnit.isTechnology && usedSpyUnit.isTechUnitUpgradeTech() && usedSpyUnit.hasExactlyOneUpgraderCacheItem()) {
                                oneAndOnlyUp = usedSpyUnit.getUpgradeFirst();}
                            if (oneAndOnlyUp!=null) {
                                if (oneAndOnlyUp.grantedUnitType!=0) showThisUnit = oneAndOnlyUp.grantedUnitType; }

                            DocHandler.showUnitStatsHTML(getActivity(), showThisUnit, null);
                        }
                    });
                }
            }

            // Picks a locked title by category, checking tech first, then unit or structure, and
            // falling back to effect when no sample was found. showAsHidden uses the same order.
            private String setTitleIfNotRevealed(RefreshViewParams rp) {
                String foundTitle;
                if (rp.unitTypeToShowIsATech) foundTitle = Lang.getString(R.string.shop_locked_title_tech);
                else if (rp.unitTypeToShowDetailedData>0 && !rp.unitTypeToShowIsAStructure)
                    foundTitle = Lang.getString(R.string.shop_locked_title_unit);
                else if (rp.unitTypeToShowDetailedData>0 && rp.unitTypeToShowIsAStructure)
                    foundTitle = Lang.getString(R.string.shop_locked_title_structure);
                else foundTitle = Lang.getString(R.string.shop_locked_title_effect);
                return foundTitle;
            }

            // Uses the item's printable description if it is not empty. Otherwise it uses the egg
            // text, then the sample's description looked up by string id, then an error text. Two
            // newlines are always appended so the status line follows as its own paragraph.
            private String setMsg(ShopItems.ShopItem si, RefreshViewParams rp) {
                String foundDescription=null;
                if (!ZTSPacket.isStrEmpty(si.txtDescriptionStringToPrint)) {
                    foundDescription = si.txtDescriptionStringToPrint;
                }
                if (foundDescription==null){
                    if (rp.isUnitEasterEgg) {foundDescription = Lang.getString(R.string.easter_egg_texting);}
                    else if (rp.unitSampleToShowDetailedData!=null){
                        foundDescription = Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(rp.unitSampleToShowDetailedData.unitTypeName), "");
                    }else foundDescription = "Error: invalid description reference";
                }
                foundDescription+="\n\n";
                return foundDescription;
            }

            // The egg title wins over the item's nice name, which is checked only for null. Then
            // comes the sample's name, and last an error text.
            private String setTitle(ShopItems.ShopItem si, RefreshViewParams rp) {
                String foundTitle = null;

                if (rp.isUnitEasterEgg) foundTitle = Lang.getString(R.string.easter_egg_title);

                else if (si.txtNiceNameStringToPrint!=null) foundTitle = si.txtNiceNameStringToPrint;

                else {
                    if (rp.unitSampleToShowDetailedData!=null) foundTitle = rp.unitSampleToShowDetailedData.name();
                    else foundTitle="Error: invalid name reference";
                }

                return foundTitle;
            }
        });


    }

    /**
     * Shows a placeholder background matching the item's category and removes any image left from
     * an earlier draw.
     */
    private void showAsHidden(ImageView target, RefreshViewParams rp) {
        if (rp.unitTypeToShowIsATech) target.setBackgroundResource(R.drawable.gem_big_tech);
        else if (rp.unitTypeToShowDetailedData > 0 && rp.unitTypeToShowIsAStructure) target.setBackgroundResource(R.drawable.gem_big_structure);
        else if (rp.unitTypeToShowDetailedData > 0 && !rp.unitTypeToShowIsAStructure) target.setBackgroundResource(R.drawable.gem_big_unit);
        else target.setBackgroundResource(R.drawable.gem_big_effect);

        // Removes the image left from an earlier draw so only the placeholder shows.
        target.setImageBitmap(null);
    }

    /**
     * Paints directly onto imageToShow. The check mark is scaled by image height over
     * MAP_TILE_PIXELS and placed top right, with the +1 pushing it one pixel past the right edge.
     * Example: at twice the tile height, a 10 by 10 mark becomes 20 by 20.
     */
    private void addCheckMarkIfAlreadyOwned(Bitmap bmCkM, int userAlreadyHasIt, Bitmap imageToShow) {
        if (userAlreadyHasIt>0) {
            Canvas c = new Canvas(imageToShow);
            float scaleFactor_i = (float) imageToShow.getHeight()/(float) Defines.MAP_TILE_PIXELS;
            Bitmap bitmapOrg = bmCkM;
            int width = bmCkM.getWidth();
            int height = bmCkM.getHeight();
            int newWidth = Math.round(width * scaleFactor_i);
            int newHeight = Math.round(height * scaleFactor_i);
            boolean filer = false;
            Bitmap scaledOwnedwnedCkMarkBitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, filer);
            c.drawBitmap(scaledOwnedwnedCkMarkBitmap, imageToShow.getWidth()- scaledOwnedwnedCkMarkBitmap.getWidth()+1, 0, null);

            // For counts above one it adds up to seven 3-pixel-wide bars at a 4-pixel pitch along
            // the bottom. Example: a count of 3 gives bars spanning x 1 to 4, 5 to 8 and 9 to 12,
            // and a count of 10 is capped at 7 bars.
            if (userAlreadyHasIt>1) {
                Paint p = new Paint(); p.setColor(0xff4bd75c);
                if (userAlreadyHasIt>7) userAlreadyHasIt=7;
                for (int i=0; i < userAlreadyHasIt; i++) {
                    c.drawRect(i*4+1, imageToShow.getHeight()-4, (i*4+4), imageToShow.getHeight()-1, p);
                }
            }
        }
    }

    /**
     * The item's own drawableAsset takes precedence over the sample unit's picture. With neither
     * available it throws. The result is then made square if it is taller than wide.
     */
    private Bitmap getImageToShow(AssetManager mgr, ShopItems.ShopItem si, Unit ut) {
        Bitmap imageToShow = null;
        if (si.drawableAsset==null && ut != null) {
            imageToShow = getImageBasedOnUnit(mgr, ut);
        }else if (si.drawableAsset==null) {
            errorIfNoImageAndNoUnitDefined(si);
            }else{
            imageToShow = BitmapHandler.getUiUnitBitmapInternal(si.drawableAsset, Defines.EColors.RED, mgr, true, null);
        }

        imageToShow = sizeImageToFit(imageToShow);

        return imageToShow;
    }

    /**
     * Always throws, naming the item by its nice name or, when that is null, by its id.
     */
    private void errorIfNoImageAndNoUnitDefined(ShopItems.ShopItem si) {
        String niceName = ""+si.id;
        if (si.txtNiceNameStringToPrint!=null) niceName = si.txtNiceNameStringToPrint;
        throw new RuntimeException("NO Grantor shopitem definition for the new unit?! " +
                "nice name or shopitemID:"+niceName+"" +
                "OR! a unit got jsoned and its shopitem is referenced from code! put the sopitem ID into json! " +
                "anyway: put the reference directly...");
    }

    /**
     * Only images taller than wide are changed. Without transparent top rows, the image is
     * centered horizontally on a square canvas as wide as it is high. With t transparent rows, the
     * side becomes height minus t and the image is shifted up by t to crop them. Example: 30 by 40
     * with 15 transparent rows gives a side of 25, shiftLeft -2 and shiftTop -15.
     */
    private Bitmap sizeImageToFit(Bitmap imageToShow) {
        if (imageToShow.getWidth() < imageToShow.getHeight()) {

            // image too high

            int transparent = ZTSPacket.imgHandle.getTransparentRowCountOnTop(imageToShow);
            Bitmap bitmap;
            Canvas comboSquare;
            if (transparent==0) {

                // there is no transparent stuff, just cut it from middle.

                bitmap = Bitmap.createBitmap(imageToShow.getHeight(), imageToShow.getHeight(), Bitmap.Config.ARGB_8888);
                comboSquare = new Canvas(bitmap);
                // place bg image in the middle
                int shiftLeft = bitmap.getWidth()-imageToShow.getWidth();
                // The integer division already truncates, so Math.round leaves the value
                // unchanged; for example, 32 minus 20 gives a shift of 6.
                shiftLeft = Math.round(shiftLeft/2);


                comboSquare.drawBitmap(imageToShow, shiftLeft, 0, null);

                }else{
                // cut the transparent stuff, instead.
                int cutAway = imageToShow.getHeight()-transparent;
                bitmap = Bitmap.createBitmap(cutAway, cutAway, Bitmap.Config.ARGB_8888);
                comboSquare = new Canvas(bitmap);

                // place bg image in the middle
                int shiftLeft = bitmap.getWidth()-imageToShow.getWidth();   // can be negative!
                shiftLeft = Math.round(shiftLeft/2);
                // shift top
                int shiftTop = (-1)*transparent;    // shift top with transparent amount.

                comboSquare.drawBitmap(imageToShow, shiftLeft, shiftTop, null);
                }




            imageToShow = bitmap;

        }
        return imageToShow;
    }

    private Bitmap getImageBasedOnUnit(AssetManager mgr, Unit ut) {
        Bitmap toReturn = BitmapHandler.getUiUnitBitmap(ut, Defines.EColors.RED, mgr, true);
        return toReturn;
    }

    /**
     * Decodes the check-mark graphic from the assets anew on every call.
     */
    private Bitmap getCheckMarkIcon(AssetManager mgr) {
        return BitmapFactory.decodeStream((FileManager.getFileGfxInputStream(Defines.IMG_SHOP_CHECKMARK, mgr)));
    }

    /**
     * Loads the unit definitions if they are absent and initializes the unit samples once. Any
     * failure is rethrown with its stack trace text.
     */
    private void initSamples(AssetManager mgr) {
        if (Ui.unitDefinitions == null) LoadUnitDefinitions.loadUnitDefinitions(mgr, null);
        if (UnitSamples.isSamplesUnInitialized()) {
            try {
                Game.units.setContextIfNull(getActivity());
                UnitSamples.initSamplesNOT_USED(null, false);
                } catch (Exception e) {
                throw new RuntimeException("Shopfragment refreshView init ... " +
                        Log.getStackTraceString(e));
            }
        }
    }

    private void refundRefundables() {
    }

}
