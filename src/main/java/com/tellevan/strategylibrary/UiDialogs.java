/*
 * Builds the game's in-game dialogs: the carrier and factory dialog with its carried-unit slots,
 * drag-and-drop loading and production controls, the buildable-list pickers used in play, map
 * editing and unit help, and the in-game menu with its withdraw and diagnostic buttons. A GameForm
 * supplies the activity, handler, assets, game and Ui these paths use. Buildable lists are
 * configured through static fields and a static click listener on BuildableListFragment, filled in
 * just before the fragment is shown. Production choices flow from those lists through
 * changeProductionInFactory into the carrier unit, and back to the open dialog through a shared
 * UpdateProductionIndicator.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.achievements.AchievementsActivity;
import com.tellevan.strategylibrary.achievements.AchievementsFragment;
import com.tellevan.strategylibrary.ai.plugins.BuildSuggestionCall;
import com.tellevan.strategylibrary.ai.plugins.CallTcPlace;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ZTS.ToolsSocial;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.PromoteFacebook;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One instance serves one GameForm; the carrier dialog keeps per-dialog state in the fields below,
 * so opening another carrier dialog replaces the dialog and iUp references left by the previous
 * one.
 */
public class UiDialogs
{
    /**
     * Chooses how much the carrier dialog allows: NORMAL wires renaming, drag and drop,
     * production, waypoint and speedup controls; both read-only modes skip or hide them, and
     * READONLY_ASSASSIN also wires the spy sabotage and tech-steal actions.
     */
    public enum ECarrierModes
    {
        NORMAL,
        READONLY,
        READONLY_ASSASSIN;

        /**
         * Treats both read-only variants alike, so callers test READONLY_ASSASSIN separately only
         * where spy actions differ; NORMAL and null both give false.
         */
        public static boolean isReadonlyMode(ECarrierModes mAC)
        {
            return mAC == READONLY ||  mAC == READONLY_ASSASSIN;
        }
    }

    /**
     * Hosting activity for every dialog here; it also provides the handler, assets, game, waypoint
     * mode handler and build confirmation handler.
     */
    GameForm mf;
    /**
     * Copied from mf at construction and stays null when mf is null, so every method that reaches
     * ui needs a non-null mf.
     */
    Ui ui;
    /**
     * Most recently created carrier dialog; the carried-unit click handler and the outer-carrier
     * click dismiss through this field, while the buttons read their own dialog from the header
     * image tag instead.
     */
    Dialog dialog;
    /**
     * Outer-carrier icon of the latest carrier dialog; assigned during header setup and then given
     * the touch and drag listeners, so the header must be built before the carried units are
     * wired.
     */
    ImageView iUp;

    /**
     * A null mf is accepted and leaves ui null.
     */
    public UiDialogs(GameForm mf)
    {
        this.mf = mf;
        if (mf != null) {
            this.ui = mf.ui;
        }
    }

    //=================================================================================================
    public void showDialogCarrier(final Unit unitCarrier, final AccountDataHandler adh, final ECarrierModes dialogCarrierMode)
    {
        // Computed once and captured by every inner setup method below, so they all agree on
        // whether editing is allowed.
        final boolean isReadonlyMode = ECarrierModes.isReadonlyMode(dialogCarrierMode);
        // Clears the map highlight and path before the dialog opens so stale markers are not left
        // on the map behind it.
        ui.highLight.hideHighlight();
        ui.highLightPath.hidePath();

        // All view work is posted to mf.handler, so it runs after this call returns; that delay is
        // what lets the outer-carrier click start the next dialog and still dismiss the current
        // one through the field.
        mf.handler.post(new Runnable() {
            public void run() {
                final AssetManager mgr = mf.getAssets();
                final Activity activity = mf;
                LayoutInflater inflater = mf.getLayoutInflater();
                View dlgLayout = inflater.inflate(R.layout.dialog_tc, null);

                // The header must come first: it returns iTc, later used as the holder of the
                // dialog reference, and assigns iUp, which initDlgCarrierCarriedUnits wires for
                // drag and drop.
                ImageView iTc = initDlgCarrierHeader(activity, mgr, dlgLayout);

                initDlgCarrierCarriedUnits(mgr, dlgLayout, iTc);

                ImageButton bSpeedup = (ImageButton) dlgLayout.findViewById(R.id.bSpeedup);
                ImageButton bWayPoint = (ImageButton) dlgLayout.findViewById(R.id.bWayPoint);
                final ImageButton bCancelProduction = (ImageButton) dlgLayout.findViewById(R.id.bCancelProduction);
                if (!unitCarrier.isFactory()) {
                    //hide all factory controls
                    RelativeLayout rlFactory = (RelativeLayout) dlgLayout.findViewById(R.id.rlFactory);
                    rlFactory.setVisibility(View.GONE);
                    bWayPoint.setVisibility(View.GONE);
                    bSpeedup.setVisibility(View.GONE);
                    bCancelProduction.setVisibility(View.GONE);
                }
                else {
                    // Factory path: one UpdateProductionIndicator is shared by the production
                    // clicks, cancel button and assassin buttons, so each refreshes the same icons
                    // and text after it changes production.
                    ImageView iProd2 = (ImageView) dlgLayout.findViewById(R.id.iProd2);
                    ImageView iProd = (ImageView) dlgLayout.findViewById(R.id.iProd);
                    TextView txtProd = (TextView) dlgLayout.findViewById(R.id.txtProd);
                    final UpdateProductionIndicator u = new UpdateProductionIndicator(iProd, iProd2, txtProd, bCancelProduction, unitCarrier, dialogCarrierMode);
                    // Fills icons and text at once so the dialog opens showing the current
                    // production state.
                    u.update();

                    if (isReadonlyMode)
                        bSpeedup.setVisibility(View.GONE);
                    // In assassin mode the production icon and waypoint button are repurposed for
                    // sabotage and tech stealing; because read-only modes skip the normal click
                    // setup below, those listeners are not overwritten afterwards.
                    if (dialogCarrierMode == ECarrierModes.READONLY_ASSASSIN)
                        initAssassinButtons(dlgLayout, unitCarrier, u);
                    // Runs in every mode; the read-only flag only decides the button's visibility
                    // inside.
                    initCancelProdButton(activity, isReadonlyMode, dlgLayout, u);

                    if (!isReadonlyMode) {
                        initDlgCarrierProdClicks(iProd2, iProd, u, unitCarrier);
                        initDlgCarrierWaypointClicks(iTc, bWayPoint, unitCarrier);
                        initDlgCarrierSpeedupButton(mgr, iTc, bSpeedup, adh, unitCarrier);
                    }
                    // Wired in every mode, including read-only; the button appears only for users
                    // who asked for AI debug level 3.
                    initDlgDebugButton(dlgLayout, unitCarrier);
                }
                // The close button is wired for both plain carriers and factories.
                initDlgCarrierCloseButton(dlgLayout, iTc);

                // Each call creates a fresh dialog and overwrites the field, so field-based
                // dismisses affect only the newest carrier dialog.
                dialog = new Dialog(mf, R.style.Theme_Transparent_Light);
                dialog.setContentView(dlgLayout);
                dialog.setTitle(R.string.dialogtc_title);
                // The close, speedup and waypoint handlers fetch the dialog from this tag, so each
                // dialog's buttons dismiss their own dialog even after the field points elsewhere.
                iTc.setTag(dialog);

                // Tools.hideSystemUI runs on every dismissal, whichever button or back action
                // closed the dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface di) {
                        Tools.hideSystemUI(mf);
                    }
                });

                dialog.show();
            }

            // The click listener is built in every mode so carried units can always be selected
            // from the dialog; read-only mode passes nulls for all three listeners, which also
            // clears any left on the slot views.
            public void initDlgCarrierCarriedUnits(final AssetManager mgr, View dlgLayout, final ImageView iTc)
            {
                View.OnClickListener ocl = getOcl(unitCarrier, iTc);

                //drag and drop only when not read-only
                if (!isReadonlyMode) {
                    final View.OnTouchListener otl = getOtl(dlgLayout);
                    // The drag listener captures the click and touch listeners so that after a
                    // drop it can rebuild the slots with the same three listeners attached.
                    View.OnDragListener odl = getOdl(unitCarrier, mgr, dlgLayout, iUp, ocl, otl);

                    iUp.setOnTouchListener(otl);
                    iUp.setOnDragListener(odl);

                    initCarriedUnitDisplay(dlgLayout, unitCarrier, mgr, ocl, otl, odl);
                } else {
                    initCarriedUnitDisplay(dlgLayout, unitCarrier, mgr, null, null, null);
                }
                setAncCarrierVisibility(false);
            }


            public ImageView initDlgCarrierHeader(final Activity activity, AssetManager mgr, View dlgLayout)
            {
                ImageView iTc = (ImageView) dlgLayout.findViewById(R.id.imgTc);

                Bitmap b = BitmapHandler.getUiUnitBitmap(unitCarrier, unitCarrier.getPlayer().getColor(), mgr, true);
                iTc.setImageBitmap(b);
                iUp = (ImageView) dlgLayout.findViewById(R.id.imgUp);

                // When this carrier is itself carried, iUp shows an icon tagged with the outer
                // carrier; the drop handler reads that tag as the target unit, so dropping onto
                // iUp means moving a unit into the outer carrier.
                if (unitCarrier.carriedBy != null) {
                    Bitmap bup = BitmapHandler.getUiUnitBitmap(unitCarrier, unitCarrier.getPlayer().getColor(), mgr, true);

                    //tag added so we'll later know which ImageView got a drag'n drop
                    iUp.setTag(unitCarrier.carriedBy);

                    // The icon is composited with the arrow marker before display; see
                    // addAncCarrierArrow for the layout.
                    Bitmap b2 = addAncCarrierArrow(bup);
                    iUp.setImageBitmap(b2);

                    //opens the dialog of the carrier above, only when not read-only
                    if (!isReadonlyMode)
                        iUp.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Opens the outer carrier's dialog before dismissing this one;
                                // since showDialogCarrier only posts its work, the field still
                                // refers to this dialog when dismiss runs here.
                                showDialogCarrier(unitCarrier.carriedBy, adh, dialogCarrierMode);
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        });
                } else {
                    // A top-level carrier has no outer icon, so no drop can target iUp.
                    iUp.setVisibility(View.GONE);
                }

                final TextView lbTc = (TextView) dlgLayout.findViewById(R.id.lbTcName);
                lbTc.setText(unitCarrier.name());
                lbTc.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The name label is always clickable, but in read-only modes the click
                        // returns without opening the rename dialog.
                        if (isReadonlyMode)
                            return;

                        final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(activity);
                        adlg.txtTitle.setText(Tools.tx("dialogtc_rename"));
                        adlg.txtMsg.setText("");

                        final EditText ed = new EditText(activity);
                        adlg.llInject.addView(ed);
                        ed.setText(unitCarrier.name());

                        adlg.btOK.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String sOut = ed.getText().toString();
                                // Empty or profane names return early, leaving the rename dialog
                                // open so the user can correct the text.
                                if (Tools.isStrEmpty(sOut) || Defines.isProfaneTextAndWarn(activity, sOut))
                                    return;
                                // Writes straight into the unit, then refreshes the label from
                                // name() so it shows whatever name() reports for the new value.
                                unitCarrier.name = sOut;
                                lbTc.setText(unitCarrier.name());
                                adlg.cancel();
                            }
                        });
                        adlg.show();
                    }
                });
                return iTc;
            }

            public void initCancelProdButton(final Activity activity, final boolean isReadonly, View dlgLayout, final UpdateProductionIndicator u) {
                final ImageButton bCancelProduction = (ImageButton) dlgLayout.findViewById(R.id.bCancelProduction);
                // The cancel icon comes from the same asset that UpdateProductionIndicator
                // overlays on the production image in assassin mode.
                Tools.setButtonBgImage(activity, bCancelProduction, Defines.IMG_DIALOG_CARRIER_CANCEL);
                bCancelProduction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(activity);
                        adlg.txtTitle.setText(R.string.ZTS_Confirmation);
                        adlg.txtMsg.setText(Tools.tx("dialog_buildables_cancel_production_confirm"));
                        // On confirm the build is cancelled, the indicator redrawn and the button
                        // hidden right away, since nothing is being built any more.
                        adlg.btOK.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                            unitCarrier.currentlyBuildingCancel(false);
                            u.update();
                            bCancelProduction.setVisibility(View.GONE);
                            adlg.cancel();
                            }
                        });
                        adlg.show();
                    }
                });

                // Sets the initial visibility; the listener is attached either way, but a hidden
                // button cannot be pressed.
                updateCancelButtonStatus(isReadonly, bCancelProduction, unitCarrier);
            }

            // Decodes the arrow asset afresh on every call; nothing is cached here.
            private Bitmap getAncCarrierArrow(AssetManager mgr)
            {
                InputStream inArrow = FileManager.getFileGfxInputStream(Defines.IMG_DIALOG_CARRIER_ANC_CARRIER_ARROW, mgr);
                return BitmapFactory.decodeStream(inArrow);
            }

            // Produces a bitmap the size of b, with b shrunk to 70% at the top-left and the arrow
            // at the bottom-right. For a 64x64 icon the shrunk copy is 45x45 (64 × 0.7 = 44.8,
            // rounded), leaving a 19-pixel band on the right and bottom for the arrow.
            private Bitmap addAncCarrierArrow(Bitmap b)
            {
                //resize
                AssetManager mgr = ZTSApplication.getContext().getAssets();
                int nMaxW = Math.round(b.getWidth() * 0.7f);
                int nMaxH = Math.round(b.getHeight() * 0.7f);

                Bitmap bScaled = Bitmap.createScaledBitmap(b, nMaxW, nMaxH, false);
                Bitmap ancCarrierArrow = getAncCarrierArrow(mgr);

                Bitmap bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmOverlay);

                // Scales the arrow relative to a map tile: an icon exactly MAP_TILE_PIXELS high
                // gives factor 1 and the arrow keeps its asset size, while an icon twice that
                // height doubles it.
                float factor = (float) b.getHeight() / (float) Defines.MAP_TILE_PIXELS;

                ancCarrierArrow = Bitmap.createScaledBitmap(ancCarrierArrow, Math.round(factor * ancCarrierArrow.getWidth()), Math.round(factor * ancCarrierArrow.getHeight()), false);
                // Anchors the arrow so its bottom edge meets the canvas edge and its right edge
                // sits one pixel past it; it is drawn before the unit so the shrunk unit image
                // covers any overlap.
                canvas.drawBitmap(ancCarrierArrow, b.getWidth() - ancCarrierArrow.getWidth() + 1, b.getHeight() - ancCarrierArrow.getHeight(), null);

                canvas.drawBitmap(bScaled, 0, 0, null);
                return bmOverlay;
            }

            // The returned listener sits on every filled slot and on iUp; v is the view under the
            // finger and the local state is the grabbed view passed to the drag start in getOtl.
            private View.OnDragListener getOdl(final Unit unit, final AssetManager am, final View layout, final ImageView iUp, final View.OnClickListener ocl, final View.OnTouchListener otl)
            {
                return new View.OnDragListener()
                {
                    @Override
                    public boolean onDrag(View v, DragEvent event)
                    {
                        int nAction = event.getAction();
                        View viewTarget = v;
                        View viewGrabbed = (View) event.getLocalState();
                        // Every drag event is logged at error level, one entry per event.
                        Log.e("Drag", "action:" + nAction);

                        switch (nAction) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            setAncCarrierVisibility(true);
                            break;
                        // Drop handling: recover the grabbed view if needed, then either move the
                        // unit into a carrier or swap two slots, and finally redraw.
                        case DragEvent.ACTION_DROP:
                            //local state can be lost on android 9, fall back to the view stored in the layout tag
                            if (viewGrabbed == null && Build.VERSION.SDK_INT == 28) { //28 == android 9 Pie
                                Log.e("Drag", "android 9 bugfix: viewTarget:" + viewTarget + " viewGrabbed:" + viewGrabbed);
                                viewGrabbed = (View) layout.getTag();
                            }

                            // If the target holds a unit but the grabbed view could not be
                            // recovered, a toast is shown and false is returned, so the drop
                            // counts as not handled and nothing changes.
                            if (viewTarget.getTag() != null && viewTarget.getTag() instanceof Unit && viewGrabbed == null) {
                                Log.e("Drag", "drop: game_menu_dialog_carrier_reorder_bug:" + viewTarget + " viewGrabbed:" + viewGrabbed);
                                mf.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Toast.makeText(mf, R.string.game_menu_dialog_carrier_reorder_bug, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return false;
                            }

                            // Acts only when both views carry Unit tags; other drops fall through
                            // and still return true.
                            if (viewTarget.getTag() != null && viewTarget.getTag() instanceof Unit && viewGrabbed.getTag() != null && viewGrabbed.getTag() instanceof Unit) {
                                Unit uTo = (Unit) viewTarget.getTag();
                                Unit uGrabbed = (Unit) viewGrabbed.getTag();
                                // Dropping a unit onto its own slot is ignored.
                                if (uTo != uGrabbed) {
                                    //dropping onto the upper carrier icon
                                    boolean bDropInto = (viewTarget == iUp);

                                    // canCarryMe yields the unit that would take uGrabbed, or
                                    // null; its second argument is false only for drops onto iUp.
                                    Unit uCarrier = uTo.canCarryMe(uGrabbed, !bDropInto, true);
                                    boolean bCanExcutePermission = false;

                                    if (uCarrier != null) {
                                        //carriers where loading/unloading costs movement need the moved unit to have movement left
                                        if ((uCarrier.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT) == false) || (uGrabbed.getRemainingMovement(false) > 0)) {
                                            bCanExcutePermission = uGrabbed.carriedBy == null
                                                    || uGrabbed.carriedBy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT) == false
                                                    || uGrabbed.getRemainingMovement(false) > 0;
                                        }
                                    }

                                    // A refused or impossible load turns into a reorder within
                                    // this carrier, except for drops onto iUp, because the outer
                                    // carrier is not in this carrier's list.
                                    if (uCarrier != null && bCanExcutePermission) {
                                        unitDragIntoCarrier(uCarrier, uGrabbed);
                                    } else {
                                        if (bDropInto == false) {
                                            unitDragSwap(uTo, uGrabbed, unit);
                                        }
                                    }

                                    // Redraws every slot from the carrier's current list,
                                    // reattaching this same listener so later drags keep working.
                                    initCarriedUnitDisplay(layout, unit, am, ocl, otl, this);
                                }
                            }
                            break;
                        // Returning true for every event keeps the view receiving the rest of the
                        // drag, including the drop and the end event.
                        case DragEvent.ACTION_DRAG_ENDED:
                            setAncCarrierVisibility(false);
                            break;
                        }
                        return true;
                    }

                    // Swaps the two units' positions in the list returned by getCarriedUnits,
                    // which is the order the slots show on redraw; both units have their stance
                    // reset.
                    private void unitDragSwap(Unit uTo, Unit uGrabbed, Unit unit)
                    {
                        ArrayList<Unit> alCarried = unit.getCarriedUnits();
                        Collections.swap(alCarried, alCarried.indexOf(uGrabbed), alCarried.indexOf(uTo));
                        uGrabbed.stanceToNormal();
                        uTo.stanceToNormal();
                    }

                    // Order matters: the unit leaves its current carrier before joining the new
                    // one, then auras are recomputed at its location so their effects follow the
                    // move.
                    private void unitDragIntoCarrier(Unit uCarrier, Unit uGrabbed)
                    {
                        uGrabbed.carriedBy.carryMeNoMore(uGrabbed, false);
                        uCarrier.carryMe(uGrabbed, false);
                        uGrabbed.stanceToNormal();
                        uGrabbed.map.auras.auraUnitSpawnedOrMovedOrDies(uGrabbed, uGrabbed.getSafeLocation(), false);
                    }
                };
            }

            private View.OnTouchListener getOtl(final View dlgLayout)
            {
                return new View.OnTouchListener()
                {
                    // Position of the current touch's down event; reset to null on up, and a move
                    // with no recorded position never starts a drag.
                    Integer pX, pY;

                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent)
                    {
                        // Down and up return false so the view's ordinary click still fires on a
                        // plain tap.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            pX = (int) motionEvent.getX();
                            pY = (int) motionEvent.getY();
                            return false;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            pX = pY = null;
                            return false;
                        }
                        if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                            return false;
                        }

                        int mX = (int) motionEvent.getX();
                        int mY = (int) motionEvent.getY();
                        // Starts a drag once the finger moves more than 15 pixels along either
                        // axis from the down point: down at (100,40) then a move to (116,42) gives
                        // 16 > 15 and begins dragging, while a move to (110,50) does not.
                        if (pX != null && Math.abs(pX - mX) > 15 || pY != null && Math.abs(pY - mY) > 15) {
                            ClipData data = ClipData.newPlainText("", "");
                            View.DragShadowBuilder sb = new View.DragShadowBuilder(v);
                            // The dragged view is also stored on the dialog layout, where the drop
                            // handler looks it up when the event's local state arrives null on API
                            // 28.
                            dlgLayout.setTag(v); //bug workaround

                            // Both calls pass v as the local state, which the drop handler reads
                            // back as the grabbed view.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            v.startDragAndDrop(data, sb, v, 0);  // android 7.0 / api 24
                            } else {
                            v.startDrag(data, sb, v, 0);
                            }

                            // The move that starts a drag is consumed; smaller moves return false.
                            return true;
                        }
                        return false;
                    }
                };
            }

            // Slots cleared by initCarriedUnitDisplayHideUnused have a null tag, so taps on empty
            // slots do nothing; otherwise the tapped unit is selected with sound and highlight and
            // the dialog closes.
            private View.OnClickListener getOcl(final Unit unit, final ImageView iTc) {
                return new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Unit uCarrying = (Unit) v.getTag();
                        if (uCarrying == null) {
                            return;
                        }

                        final Ui.UiUnit uiUnitCarrying = (Ui.UiUnit) uCarrying.uiReference;
                        Sounds.playSoundFor(mf, uiUnitCarrying, Ui.UiUnit.ESoundEvents.UNIT_SELECTED);
                        ui.highLight.showHighlightForUnitCarrierSafe(uiUnitCarrying, false, 0);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };
            }

            private void setAncCarrierVisibility(boolean isVisible)
            {
            }
        });
    }

    /**
     * The cancel button shows only when editing is allowed and the carrier is building; it is
     * called at setup and after every indicator update, so it follows production changes.
     */
    private void updateCancelButtonStatus(boolean bReadonly, final ImageButton bCancelProduction, Unit unitCarrier) {
        if (bReadonly == true || unitCarrier.isCurrentlyBuilding() == false) {
            bCancelProduction.setVisibility(View.GONE);
        } else {
            bCancelProduction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the dialog from the tag set in showDialogCarrier, so this button always closes the
     * dialog it belongs to.
     */
    public void initDlgCarrierCloseButton(View dlgLayout, final ImageView iTc) {
        View btOk = dlgLayout.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Dialog dialog = (Dialog) iTc.getTag();
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Returns early unless the user asked for AI debug level 3, and also when the layout has no
     * debug button.
     */
    private void initDlgDebugButton(View dlgLayout, final Unit unitCarrier) {
        if (AccountFragment.isUserAskedAiDebugLv3() == false)
            return;
        Button butDebugProd = (Button) dlgLayout.findViewById(R.id.btDebugProd);
        if (butDebugProd == null)
            return;
        butDebugProd.setVisibility(View.VISIBLE);

        butDebugProd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                adlg.txtTitle.setText("Debug production");
                adlg.txtMsg.setText("Production:\n" + unitCarrier.debugProduction + "\nprodlog: " + unitCarrier.debugProductionLog);
                adlg.btCancel.setVisibility(View.VISIBLE);

                // STOP cancels the current production with no confirmation and closes only the
                // debug dialog.
                adlg.btNeutral.setText("STOP");
                adlg.btNeutral.setVisibility(View.VISIBLE);
                adlg.btNeutral.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        unitCarrier.currentlyBuildingCancel(false);
                        adlg.cancel();
                    }
                });

                adlg.btOK.setText("Send");
                adlg.btOK.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Send mails the factory's log string, production debug text and
                        // production log, joined with HTML line breaks, through
                        // ZTSPacket.sendAnyEmail.
                        ZTSPacket.sendAnyEmail(mf, new String[]{Defines.EMAIL_ZTS},
                                "Debug production email!: " + Defines.APP_PREFIX + "-Dev mapname info:",
                                "Factory:" + Unit.logMeSafe(unitCarrier) + "<br>Prod info: " + unitCarrier.debugProduction + "prodlog: " +  unitCarrier.debugProductionLog,
                                null, ZTSPacket.ESendAnyEmailTypes.Message);
                        adlg.cancel();
                    }
                });

                adlg.show();
            }
        });
    }

    public void initDlgCarrierSpeedupButton(AssetManager mgr, final ImageView iTc, ImageButton bSpeedup, final AccountDataHandler adh, final Unit unitCarrier) {
        // The speedup item is found by its spec, and the same id drives the icon, the ownership
        // check and the consumption.
        final int si = ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_PROD_TRN).id;
        ShopItems.ShopItem item = ShopItems.getShopItem(si);
        // Without a matching shop item the button keeps its layout image.
        if (item != null) {
            Bitmap b = BitmapHandler.getUiUnitBitmapInternal(item.drawableAsset, Defines.EColors.RED, mgr, false, null);
            bSpeedup.setImageBitmap(b);
        }

        // The button is kept only when, at setup, the player owns the item and may use upgrade
        // consumables; otherwise it is hidden.
        if (adh.hasShopItem(si) && unitCarrier.getPlayer().canUseUpgradeConsumable()) {
            bSpeedup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checked again at click time, since ownership or the player's state may have
                    // changed while the dialog was open.
                    if (adh.hasShopItem(si) && unitCarrier.getPlayer().canUseUpgradeConsumable()) {
                        // The item is consumed only when decreaseTurnsLeftOnBuild reports success;
                        // otherwise a not-used toast appears and nothing is spent. The dialog
                        // closes in both cases.
                        boolean wasCancelOK = unitCarrier.decreaseTurnsLeftOnBuild();
                        if (wasCancelOK) {
                            mf.consumeShopItemInGame(si, unitCarrier.getPlayer(), unitCarrier.type);
                            Toast.makeText(mf, R.string.game_button_item_used, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mf, R.string.game_button_item_not_used, Toast.LENGTH_SHORT).show();
                        }
                    }
                    Dialog dialog = (Dialog) iTc.getTag();
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
        } else {
            bSpeedup.setVisibility(View.GONE);
        }
    }

    //long-click will put the last selected waypoint location to this unit
    public void initDlgCarrierWaypointClicks(final ImageView iTc, ImageButton bWayPoint, final Unit unitCarrier) {
        bWayPoint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Highlights the factory when it has a UI unit, enters single-waypoint mode for it
                // and closes the dialog so the next map tap sets the waypoint.
                final Ui.UiUnit uiUnit = (Ui.UiUnit) unitCarrier.uiReference;
                if (uiUnit != null)
                    mf.ui.highLight.showHighlightForUnit(uiUnit, true, 0);
                mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.SINGLE, unitCarrier);
                Dialog dialog = (Dialog) iTc.getTag();
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        bWayPoint.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                final Context context = ZTSApplication.getContext();
                // Long press copies the last waypoint location selected anywhere in the Ui onto
                // this factory.
                if (Ui.lastSelectedWaypointLocation != null) {
                    ui.waypointManager.setWaypoint(unitCarrier, null, Ui.lastSelectedWaypointLocation);
                    Toast.makeText(context, R.string.dialogbuilding_waypoint_longclick_ok, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    Toast.makeText(context, R.string.dialogbuilding_waypoint_longclick_fail, Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed, so Android then delivers
                    // the normal click, entering waypoint mode instead.
                    return false;
                }
            }
        });
    }

    /**
     * iProd edits the current production and iProd2 the next one; each sets clickediProd before
     * opening the list so changeProductionInFactory knows which of the two to replace.
     */
    public void initDlgCarrierProdClicks(ImageView iProd2, ImageView iProd, final UpdateProductionIndicator u, final Unit unitCarrier) {
        iProd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                u.clickediProd = true;
                showDialogBuild(unitCarrier, true, 0, 0, u);
            }
        });

        iProd.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                u.clickediProd = true;
                final Context context = ZTSApplication.getContext();
                // Reuses the last chosen unit type only if one exists, this factory can build it
                // and the surrounding terrain allows it; the lookup and both checks run on the
                // same static value.
                if (UiDialogs.lastSelectedUnitTypeForProduction != null && unitCarrier.isUnitTypeBuildableInThisFactory(UiDialogs.lastSelectedUnitTypeForProduction)
                     && unitCarrier.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(UiDialogs.lastSelectedUnitTypeForProduction, null)
                    ) {
                    changeProductionInFactory(unitCarrier, u, UiDialogs.lastSelectedUnitTypeForProduction);
                    Toast.makeText(context, R.string.dialogbuilding_prod_longclick_ok, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    Toast.makeText(context, R.string.dialogbuilding_prod_longclick_fail, Toast.LENGTH_SHORT).show();
                    // On failure the normal production list opens, so the long press always ends
                    // in some choice.
                    showDialogBuild(unitCarrier, true, 0, 0, u);
                    return true;
                }
           }
        });

        iProd2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                u.clickediProd = false;
                showDialogBuild(unitCarrier, true, 0, 0, u);
            }
        });
    }

    /**
     * Fills up to six slot views from getCarriedUnitsForReading in list order, so slot order
     * equals carried-list order, which unitDragSwap relies on.
     */
    private void initCarriedUnitDisplay(View dlgLayout, Unit unit, AssetManager mgr, View.OnClickListener ocl, final View.OnTouchListener otl, Object odl)
    {
        ImageView i1 = (ImageView) dlgLayout.findViewById(R.id.i1);
        ImageView i2 = (ImageView) dlgLayout.findViewById(R.id.i2);
        ImageView i3 = (ImageView) dlgLayout.findViewById(R.id.i3);
        ImageView i4 = (ImageView) dlgLayout.findViewById(R.id.i4);
        ImageView i5 = (ImageView) dlgLayout.findViewById(R.id.i5);
        ImageView i6 = (ImageView) dlgLayout.findViewById(R.id.i6);

        ImageView[] iCarrieds = new ImageView[]{i1, i2, i3, i4, i5, i6};

        int i = 0;
        for (Unit uCarried : unit.getCarriedUnitsForReading()) {
            int unitID = uCarried.type;
            Bitmap b = BitmapHandler.getUiUnitBitmap(uCarried, uCarried.getPlayer().getColor(), mgr, true);
            Bitmap bShrink = BitmapHandler.getUiUnitBitmapShrink(unitID, b);

            Ui.HpPercentIndicatorColoringAndSize indicatorSmall = Ui.getHpPercentIndicatorColoringAndSize(uCarried, -1);
            // Each icon passes through a fixed pipeline: darken when nothing is left to do, HP
            // bar, effect marker, then movement and action dots. Darkening goes first because it
            // may return a new bitmap, and the later steps draw on whatever b is then.
            b = displayUnitRemainingToDo(uCarried, bShrink);
            Canvas canvas = displayUnitHp(b, indicatorSmall);
            displayUnitEffects(uCarried, b, canvas);
            displayUnitRemainingAction(uCarried, b, canvas);

            // Units beyond the sixth are still counted in i but have no view; in that case the
            // hiding pass below does nothing.
            if (i < iCarrieds.length) {
                iCarrieds[i].setImageBitmap(b);
                iCarrieds[i].setOnClickListener(ocl);
                iCarrieds[i].setOnTouchListener(otl);
                iCarrieds[i].setOnDragListener((View.OnDragListener) odl);
                iCarrieds[i].setTag(uCarried);
            }
            i++;
        }

        initCarriedUnitDisplayHideUnused(unit, iCarrieds, i);
    }

    /**
     * A unit with several indicator effects shows the marker of effect definition 0; otherwise the
     * single effect's own marker. Any exception while loading or drawing is swallowed, leaving the
     * icon without a marker.
     */
    private Canvas displayUnitEffects(Unit unit, Bitmap b, Canvas canvas)
    {
        Integer effectID = null;
        if (EffectManager.hasMultiEffectThatHasIndicator(unit, false)) {
            effectID = 0;
        } else {
            final Unit.EffectAffect ea = EffectManager.hasEffectThatHasIndicator(unit, false);
            if (ea != null) {
                effectID = ea.getEffectDefID();
                int turnsLeft = ea.turnsLeft;
            }
        }
        if (effectID != null) {
            final PreparedTextures.PreparedTextureHolder textureHolder = PreparedTextures.getHolder(EffectManager.getEffectDefSafe(effectID).getIndicatorTextureID());
            try {
                Bitmap b2 = BitmapHandler.getUiUnitBitmapInternal(textureHolder.imgName, null, ZTSApplication.getContext().getAssets(), true, textureHolder);
                // A canvas is created only if the HP step did not already make one.
                if (canvas == null) {
                    canvas = new Canvas(b);
                }
                canvas.drawBitmap(b2, 0, 2, null);
            } catch (Exception e) {
            }
        }
        return canvas;
    }

    /**
     * Clears the image, listeners and tag of every slot from i onward so a stale unit can't be
     * tapped or dragged; slots whose index reaches carryCapacity become invisible. Example:
     * capacity 4 carrying 2 leaves slots 2 and 3 empty but visible, slots 4 and 5 hidden.
     */
    private int initCarriedUnitDisplayHideUnused(Unit unit, ImageView[] iCarrieds, int i)
    {
        for (; i < iCarrieds.length; i++) {
            iCarrieds[i].setImageBitmap(null);
            iCarrieds[i].setOnClickListener(null);
            iCarrieds[i].setOnTouchListener(null);
            iCarrieds[i].setOnDragListener(null);
            iCarrieds[i].setTag(null);
            if (i >= unit.carryCapacity)
                iCarrieds[i].setVisibility(View.INVISIBLE);
        }
        return i;
    }

    /**
     * darkenBitMap may return a different bitmap, so the caller must use the returned value.
     */
    private Bitmap displayUnitRemainingToDo(Unit unit, Bitmap b)
    {
        if (!unit.hasRemainingToDo()) {
            b = ZTSPacket.imgHandle.darkenBitMap(b);
        }
        return b;
    }

    /**
     * Bottom-right dots: gray when movement is left, red when an action is left, raised 4 pixels
     * if the gray dot is present. On a 32x32 icon the gray dot centres at (30,30) and the red one
     * at (30,26).
     */
    private void displayUnitRemainingAction(Unit unit, Bitmap b, Canvas canvas)
    {
        int nyDisplacement = 0;
        if (unit.getRemainingMovement() > 0) {
            if (canvas == null) {
                canvas = new Canvas(b);
            }
            Paint pt = new Paint();
            pt.setStrokeWidth(2);
            pt.setColor(Color.GRAY);
            canvas.drawCircle(b.getWidth() - 2, b.getHeight() - 2, 2, pt);
            nyDisplacement += 4;
        }
        if (unit.hasRemainingAction()) {
            if (canvas == null) {
                canvas = new Canvas(b);
            }
            Paint pt = new Paint();
            pt.setStrokeWidth(2);
            pt.setColor(Color.RED);
            canvas.drawCircle(b.getWidth() - 2, b.getHeight() - 2 - nyDisplacement, 2, pt);
        }
    }

    /**
     * Draws the HP bar at y = 2: a light gray track over the left half, then a coloured bar of
     * getSize() pixels over it. Width 40 gives a 0–20 track; size 12 paints 0–12. A size of 0 or
     * less draws nothing and returns a null canvas.
     */
    private Canvas displayUnitHp(Bitmap b,     Ui.HpPercentIndicatorColoringAndSize indicatorSmall)
    {
        Canvas canvas = null;
        if (indicatorSmall.getSize() > 0) {
            canvas = new Canvas(b);
            Paint pt = new Paint();

            pt.setStrokeWidth(Defines.INDICATOR_HEIGHT);

            pt.setColor(Color.LTGRAY);

            canvas.drawLine(0, 2, b.getWidth() / 2, 2, pt);
            pt.setColor(indicatorSmall.getColor().getARGBPackedInt());
            canvas.drawLine(0, 2, indicatorSmall.getSize(), 2, pt);
        }
        return canvas;
    }

    public void initAssassinButtons(View dlgLayout, final Unit unitCarrier, final UpdateProductionIndicator u) {
        final ImageView iProd = (ImageView) dlgLayout.findViewById(R.id.iProd);
        final TextView txtProd = (TextView) dlgLayout.findViewById(R.id.txtProd);
        final ImageButton bWayPoint = (ImageButton) dlgLayout.findViewById(R.id.bWayPoint);

        final AssetManager mgr = mf.getAssets();
        // The waypoint button's icon is replaced with the steal image, since in this mode it
        // triggers tech stealing.
        Bitmap b = BitmapHandler.getUiUnitBitmapInternal(Defines.IMG_STEAL, Defines.EColors.RED , mgr, false, null);
        bWayPoint.setImageBitmap(b);

        // The current turn player is taken as the spy owner at setup; bHasSpy only decides the
        // steal button's visibility once, here.
        final Player player = mf.game.turnHandler.getCurrentPlayer();
        boolean bHasSpy = unitCarrier.hasSpyTechStealerNearby(player) != null;

        iProd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the production icon when nothing is produced does nothing.
                if (unitCarrier.isProducingCurrently() == false) {
                    return;
                }
                final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                adlg.txtTitle.setText(R.string.ZTS_Confirmation);
                adlg.txtMsg.setText(R.string.game_menu_dialog_ask_spy_sabotage_production);
                adlg.btOK.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The spy is looked up again at confirm time; without one, only the
                        // confirmation closes.
                        Player currentPlayer = mf.game.turnHandler.getCurrentPlayer();
                        Unit uSpy = unitCarrier.hasSpyNearby(currentPlayer);
                        if (uSpy != null) {
                            // Sabotage cancels production, deletes the spy from the map, refreshes
                            // the indicator and logs a message to the carrier's owner at the
                            // carrier's tile.
                            unitCarrier.currentlyBuildingCancel(false);
                            mf.game.mWorldMap.deleteUnit(uSpy, null);
                            u.update();

                            Game g = unitCarrier.map.game;
                            g.getGameMessages().new MessageLogItem(g, GameMessages.EMessageTargetType.SINGLE_PLAYER, unitCarrier.getPlayer(),
                                    new WorldMap.TileLocation(unitCarrier.getSafeRow(), unitCarrier.getSafeCol()), -110, null);
                        }
                        adlg.cancel();
                    }
                });
                adlg.show();
            }
        });

        // Techs that the carrier's owner could lose to the current player; an empty list or no
        // stealer nearby hides the steal button entirely.
        final ArrayList<Integer> techIDsStealable = unitCarrier.getPlayer().techsThatPlayerCanStealFromYou(player, null);
        if (techIDsStealable.isEmpty() || bHasSpy == false) {
            bWayPoint.setVisibility(View.GONE);
        } else {
            bWayPoint.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String msg = Lang.getString(R.string.game_menu_dialog_ask_spy_steal_tech_try);
                    msg = addStealablesToMsg(techIDsStealable, msg);

                    final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                    adlg.txtTitle.setText(R.string.ZTS_Confirmation);
                    adlg.txtMsg.setText(msg);
                    adlg.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The spy is found again at confirm time; applySteal reports success,
                            // and the spy's remaining action is consumed whatever the outcome.
                            Unit uSpy = unitCarrier.hasSpyTechStealerNearby(player);
                            if (uSpy != null) {
                                boolean bSuccess = unitCarrier.applySteal(uSpy, false, null);
                                uSpy.remainingActionConsume(false);
                                if (unitCarrier.hasSpyTechStealerNearby(player) == null)    //   no more spy guys
                                    bWayPoint.setVisibility(View.GONE);
                                // Only a failed steal gets its own dialog; a success just closes
                                // the confirmation.
                                if (bSuccess == false) {
                                    final VisualPack.ArtDialog adlg2 = VisualPack.ArtDialog.makeArtDialog(mf);
                                    adlg2.txtTitle.setText(R.string.ZTS_Confirmation);
                                    adlg2.txtMsg.setText(R.string.game_menu_dialog_ask_spy_steal_tech_no_success);
                                    adlg2.btOK.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            adlg2.cancel();
                                        }
                                    });

                                    adlg2.show();
                                }
                            }
                            adlg.cancel();
                        }
                    });
                    adlg.show();
                }

                // Appends tech names separated by commas, with no separator before the first:
                // message "M" with techs A and B gives "MA,B".
                private String addStealablesToMsg(ArrayList<Integer> techIDsStealable, String msg)
                {
                    int i = 0;
                    for (Integer techID : techIDsStealable) {
                        Unit techunit = UnitSamples.getSample(techID);
                        if (i > 0) {
                            msg += "," + techunit.name();
                        } else {
                            msg += techunit.name();
                        }
                        i++;
                    }
                    return msg;
                }
            });
        }
    }

    /**
     * Holds the factory dialog's production views and redraws them from the carrier's state; one
     * instance per dialog, shared by every handler that changes production.
     */
    public class UpdateProductionIndicator
    {
        ImageView iProd;
        ImageView iProd2;
        ImageButton bCancelProduction;
        TextView txtProd;
        Unit unitCarrier;
        ECarrierModes dialogCarrierMode;
        /**
         * True makes the next pick replace the current production, false makes it set the next
         * product; written by the iProd and iProd2 handlers and read by changeProductionInFactory.
         */
        public boolean clickediProd = true;

        public UpdateProductionIndicator(ImageView iProd, ImageView iProd2, TextView txtProd, ImageButton bCancelProduction, Unit unitCarrier, ECarrierModes dialogCarrierMode) {
            this.iProd = iProd;
            this.iProd2 = iProd2;
            this.bCancelProduction = bCancelProduction;
            this.txtProd = txtProd;
            this.unitCarrier = unitCarrier;
            this.dialogCarrierMode = dialogCarrierMode;
        }

        /**
         * Redraws current and next product icons, the status text and the cancel button from
         * unitCarrier; safe to call repeatedly after each change.
         */
        public void update() {
            if (unitCarrier.isProducingCurrently()) {
                Bitmap b = null;
                Bitmap b2 = null;
                final AssetManager mgr = mf.getAssets();

                int unitID = (unitCarrier.currentlyBuilding).getCreateUnitType();
                Bitmap c = BitmapHandler.getUiUnitBitmap(unitID, unitCarrier.getPlayer().getColor(), mgr, true);
                b = BitmapHandler.getUiUnitBitmapShrink(unitID, c);
                if (unitCarrier.currentlyBuildingNextProduct != null) {
                    int unitID2 = (unitCarrier.currentlyBuildingNextProduct).getCreateUnitType();
                    c = BitmapHandler.getUiUnitBitmap(unitID2, unitCarrier.getPlayer().getColor(), mgr, true);
                    b2 = BitmapHandler.getUiUnitBitmapShrink(unitID2, c);
                }

                //without a next product a non-technology production repeats itself
                if (b2 == null && UnitSamples.getSample(unitID).isTechnology == false) {
                    b2 = b;
                }

                // In assassin mode the cancel image is painted into the top-right of the current
                // product icon, drawing onto b itself.
                if (dialogCarrierMode == ECarrierModes.READONLY_ASSASSIN) {
                    Bitmap bCancel = BitmapHandler.getUiUnitBitmapInternal(Defines.IMG_DIALOG_CARRIER_CANCEL, null, mgr, false, null);
                    Canvas canvas = new Canvas(b);
                    canvas.drawBitmap(bCancel, b.getWidth() - bCancel.getWidth() + 1, 0, null);
                }

                iProd.setImageBitmap(b);
                iProd2.setImageBitmap(b2);

                // Status text priority: under construction first, then turns left when nothing
                // blocks production, otherwise the blocking reason from the on-hold check.
                Unit.ParamToBuild.ProductionLocationAndResult pllar = unitCarrier.currentlyBuilding.isOnHoldEx(unitCarrier);
                if (unitCarrier.isUnderConstruction) {
                    txtProd.setText(R.string.dialogtc_under_constr);
                } else if (pllar.allOK()) {
                    // Shows the rounded turn count followed by the localized turns-left suffix.
                    txtProd.setText(unitCarrier.currentlyBuilding.getTurnsLeftRounded() + Lang.getString(R.string.dialogtc_turnsleft));
                } else {
                    txtProd.setText(pllar.errorMsg);
                }
            } else {
                // Not producing: both icons are cleared and the no-production text shown.
                iProd.setImageBitmap(null);
                iProd2.setImageBitmap(null);
                txtProd.setText(R.string.dialogtc_no_prod);
            }
            // Runs on both branches so the cancel button always matches the new state.
            updateCancelButtonStatus(ECarrierModes.isReadonlyMode(dialogCarrierMode), bCancelProduction, unitCarrier);
        }
    }

    /**
     * Shared by every instance: set by changeProductionInFactory for non-technology choices, read
     * by the iProd long press, and null until the first such choice.
     */
    public static Integer lastSelectedUnitTypeForProduction;

    /**
     * With productionMode true the list chooses factory production; with false it places a
     * structure built by unitCarrier near (rowForTac, colForTac).
     */
    public void showDialogBuild(final Unit unitCarrier, final boolean productionMode, final int rowForTac, final int colForTac, final UpdateProductionIndicator u)
    {
        ui.highLight.hideHighlight();
        ui.highLightPath.hidePath();

        // The fragment takes its parameters from these static fields, so they are set before it is
        // created and shown.
        BuildableListFragment.staticMf = mf;
        BuildableListFragment.staticB = new BuildableListFragment.BuildParams(
                unitCarrier.getPlayer(),
                this.ui.getGame().isNetworkGame,
                this.ui.getGame().canUseUpgrades(),
                this.ui.getGame().canUseFunUpgradeUnits(),
                unitCarrier, rowForTac, colForTac,
                Maps.getMap(ui.getGame().mWorldMap.mapName),
                BuildableListFragment.EListModes.IN_GAME,
                null);
        if (productionMode == true) {
            // Production mode adds the cancel-production entry, handled by the bCancel branch
            // below.
            BuildableListFragment.staticB.showCancelProduction = true;
        }

        // Replaces any earlier static listener, so only the latest list's callbacks fire.
        BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener()
        {
            public boolean onBuildableClick(final BuildableListFragment.BuildableListDataContainer bldc, final boolean longPress, boolean bCancel) {
                if (Defines.isL()) {
                    Defines.logv("setOnBuildableClick", "1");
                }

                //handle cancel
                if (bCancel) {
                    unitCarrier.currentlyBuildingCancel(false);
                    u.update();
                    return true;
                }
                // Long presses are consumed with no action.
                if (longPress == true) {
                    return true;
                }

                final Integer buildUnitToCreate = bldc.clazz;

                // Placement checks run in order, each taking the previous result. The factory and
                // population checks test whatever came before, so both warnings can appear
                // together; the legendary and free-space checks only test when everything before
                // passed.
                if (productionMode == false) {
                    Unit uiToBuild = UnitSamples.getSample(buildUnitToCreate);

                    boolean bCanBuildFactory = showDialogbuildFactoryCheck(true, uiToBuild, unitCarrier);
                    boolean bPopLimitOK = showDialogbuildPopCheck(bCanBuildFactory, uiToBuild, unitCarrier);
                    if (Defines.isL()) {
                        Defines.logv("setOnBuildableClick", "2");
                    }

                    bCanBuildFactory = showDialogbuildLegendaryCheck(bPopLimitOK, uiToBuild, unitCarrier);
                    // Base points are computed before the free-space check, even when an earlier
                    // check already failed.
                    final ArrayList<WorldMap.TileLocation> alMainTilesToBuildOn = mf.game.mWorldMap.getBuildBasepoints(uiToBuild.type, ui.getGame().mWorldMap.getTileLocation(rowForTac, colForTac), true);
                    boolean bFreeSpaceForBuilding = showDialogbuildFreeSpaceCheck(bCanBuildFactory, alMainTilesToBuildOn);

                    if (Defines.isL()) {
                        Defines.logv("setOnBuildableClick", "3");
                    }
                    final Ui.UiUnit  uiUnitBuilder = (Ui.UiUnit) unitCarrier.uiReference;
                    if (bFreeSpaceForBuilding == false) {
                        return true;
                    }
                    showDialogbuildStartBuilding(buildUnitToCreate, alMainTilesToBuildOn, uiUnitBuilder, unitCarrier);
                } else {
                    // Production mode applies the choice to the slot selected by u.clickediProd.
                    changeProductionInFactory(unitCarrier, u, buildUnitToCreate);
                }
                return true;
            }
        });
        BuildableListFragment newFragment = new BuildableListFragment();
        newFragment.setRetainInstance(true);
        newFragment.show(mf.getFragmentManager(), "tag");
    }

    public void showDialogbuildStartBuilding(final Integer uiToBuild, ArrayList<WorldMap.TileLocation> alMainTilesToBuildOn, final Ui.UiUnit uiUnitBuilder, final Unit unitCarrier)
    {
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClick", "4");
        }
        // Uses the first base point; callers reach this only after the free-space check found at
        // least one.
        final WorldMap.TileLocation tl = alMainTilesToBuildOn.get(0);
        // The auto-put setting decides between building at once and a floating confirmation.
        boolean isAutoPut = Prefs.getBool(mf, SettingsFragment.PREF_KEY_BUILDING_AUTO_PUT, false);
        if (isAutoPut) {
            Sounds.playSoundFor(mf, uiUnitBuilder, Ui.UiUnit.ESoundEvents.UNIT_MEND_BUILD);
            ui.buildStructure(uiToBuild, unitCarrier, tl.row, tl.column);
            // The action is recorded right after building, with the same type, tile and builder.
            ActionListManager.addActionBuildStructureOrSummon(uiToBuild, tl, unitCarrier, ui.getGame());

            ui.highLight.showHighlightForUnit(uiUnitBuilder, false, 0);
            if (Defines.isL()) {
                Defines.logv("setOnBuildableClick", "5");
            }
        } else {
            // The floating confirmation hands its own tile to onBuild, and that tile, not tl, is
            // where the structure is built.
            mf.buildConfirmationHandler
                    .startFloating(uiToBuild, uiToBuild, null, unitCarrier, tl, unitCarrier.getSafeLocation(), 1, new GameForm.OnBuildListener()
                    {
                        @Override
                        public void onBuild(WorldMap.TileLocation tl)
                        {
                            Sounds.playSoundFor(mf, uiUnitBuilder, Ui.UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                            ui.buildStructure(uiToBuild, unitCarrier, tl.row, tl.column);
                            ActionListManager.addActionBuildStructureOrSummon(uiToBuild, tl, unitCarrier, ui.getGame());
                            ui.highLight.showHighlightForUnit(uiUnitBuilder, false, 0);
                        }
                    }, false);
            if (Defines.isL()) {
                Defines.logv("setOnBuildableClick", "6");
            }
        }
    }

    /**
     * Warns and returns false only when the input was true and no base point exists; otherwise the
     * input passes through unchanged.
     */
    public boolean showDialogbuildFreeSpaceCheck(boolean bFreeSpaceForBuilding, ArrayList<WorldMap.TileLocation> alMainTilesToBuildOn)
    {
        if (bFreeSpaceForBuilding == true && alMainTilesToBuildOn.size() == 0) {
            // The warning is posted to the UI thread, and the method returns without waiting for
            // the user to close it.
            mf.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                    adlg.txtTitle.setText(R.string.ZTS_Warning);
                    adlg.txtMsg.setText(R.string.dialog_buildables_warn_no_space_for_building);
                    adlg.btCancel.setVisibility(View.GONE);
                    adlg.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            adlg.cancel();
                        }
                    });

                    adlg.show();
                }
            });
            return false;
        }
        return bFreeSpaceForBuilding;
    }

    /**
     * Checks only when the input is true and the unit is unique or legendary; when both flags are
     * set, the unique message wins.
     */
    public boolean showDialogbuildLegendaryCheck(boolean bCanBuildFactory, final Unit uiToBuildUnit, final Unit unitCarrier) {
        if (bCanBuildFactory == true && uiToBuildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_UNIQUE, Unit.ESpecUnitAction.IS_LEGENDARY)) {
            Player player = unitCarrier.getPlayer();
            // Refuses when this player already has such a unit on the map.
            Unit uUnit = mf.game.mWorldMap.getUniqueOrLegendaryUnitOnMap(uiToBuildUnit.type, player);
            if (uUnit != null) {
                mf.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int i = R.string.dialog_buildables_warn_cannot_build_legendary;
                        if (uiToBuildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_UNIQUE)) {
                            i = R.string.dialog_buildables_warn_cannot_build_unique;
                        }

                        final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                        adlg.txtTitle.setText(R.string.ZTS_Warning);
                        adlg.txtMsg.setText(i);
                        adlg.btCancel.setVisibility(View.GONE);
                        adlg.btOK.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                adlg.cancel();
                            }
                        });

                        adlg.show();
                    }
                });
                bCanBuildFactory = false;
            }
        }

        return bCanBuildFactory;
    }

    /**
     * Tests the player's factory permission whatever bCanBuild is; on failure warns and returns
     * false, else passes bCanBuild through.
     */
    public boolean showDialogbuildFactoryCheck(boolean bCanBuild, final Unit uiToBuildUnit, Unit unitCarrier)
    {
        if (unitCarrier.getPlayer().canBuildThisFactory(uiToBuildUnit.type) == false) {
            mf.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                    adlg.txtTitle.setText(R.string.ZTS_Warning);
                    adlg.txtMsg.setText(R.string.dialog_buildables_warn_cannot_build_factory);
                    adlg.btCancel.setVisibility(View.GONE);
                    adlg.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            adlg.cancel();
                        }
                    });

                    adlg.show();
                }
            });
            bCanBuild = false;
        }
        return bCanBuild;
    }

    /**
     * Applies only to population-consuming units when the player's limit is reached; other units
     * pass bCanBuild through.
     */
    public boolean showDialogbuildPopCheck(boolean bCanBuild, final Unit uiToBuildUnit, Unit unitCarrier)
    {
        if (uiToBuildUnit.isUnitPopConsuming() && unitCarrier.getPlayer().isPopLimitReached()) {
            mf.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
                    adlg.txtTitle.setText(R.string.ZTS_Warning);
                    adlg.txtMsg.setText(R.string.dialog_buildables_warn_pop_limit_reached);
                    adlg.btCancel.setVisibility(View.GONE);
                    adlg.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            adlg.cancel();
                        }
                    });
                    adlg.show();
                }
            });
            bCanBuild = false;
        }
        return bCanBuild;
    }

    public void changeProductionInFactory(Unit unitCarrier, final UpdateProductionIndicator u, final Integer productionInFactoryID)
    {
        Unit.ParamToBuildClassInfoGrabber uiAndUnitInfoParam = ui.getUiUnitAndUnitInfo(productionInFactoryID);
        // Captured before any change so both branches below see the original state.
        final boolean bWasProducing_firstChange = unitCarrier.currentlyBuilding != null;
        Unit.ParamToBuild unitParamToBuild = new Unit.ParamToBuild(0, 0, unitCarrier, null, productionInFactoryID, false, uiAndUnitInfoParam);

        // Example: a factory producing A gets B through iProd2 (clickediProd false): only the next
        // product becomes B. Through iProd, current becomes B and next is cleared. An idle factory
        // with clickediProd false runs both blocks, so current and next both become B.
        if (bWasProducing_firstChange == false || u.clickediProd == true) {
        unitCarrier.currentlyBuilding = unitParamToBuild;
        unitCarrier.currentlyBuildingNextProduct = null;
        // The production-changed event fires only when the current production is replaced.
        EventHandler.eventPlayerProductionChanged(unitCarrier.getGame(),unitCarrier.getPlayer(), productionInFactoryID);
        }
        if (u.clickediProd == false) {
        unitCarrier.currentlyBuildingNextProduct = unitParamToBuild;
        }
        u.update();

        // Status indicators on the map refresh on a factory's first production, or whenever the Ui
        // needs production indicators.
        if (bWasProducing_firstChange == false || ui.isNeedProductionIndicator()) {
        unitCarrier.map.mapUiConnector.updateUiUnitStatusIndicators(unitCarrier, null, false);
        }

        //technologies are not remembered as last production
        if (UnitSamples.getSample(productionInFactoryID).isTechnology == false) {
            // Technologies are skipped so the long-press shortcut in the carrier dialog always
            // repeats a unit type.
            UiDialogs.lastSelectedUnitTypeForProduction = productionInFactoryID;
        }
    }

    public void showDialogBuildForMapEditing(final Unit unitCarrier, final boolean productionMode, final int rowForTac, final int colForTac)
    {
        Ui ui = mf.ui;
        ui.highLight.hideHighlight();
        ui.highLightPath.hidePath();

        // Maps are reinitialized before the modified map ident is read below.
        Game.callReinitializer(mf, Game.EReinitializeType.MAPS);

        MapIdent mi = ui.getGame().modifiedMapIdent;
        // A null ident is only logged, and only when logging is on; the list still opens with it.
        if (mi == null && Defines.isL()) {
            Log.e("showDlgBuildMapEditing", "Mapident is null! map:" + ui.getGame().mWorldMap.mapName);
        }

        BuildableListFragment.staticMf = mf;
        BuildableListFragment.staticB = new BuildableListFragment.BuildParams(
                GameForm.modifyUnitsModeSelectedPlayer,
                ui.getGame().isNetworkGame,
                ui.getGame().canUseUpgrades(),
                ui.getGame().canUseFunUpgrades(),
                null, -1, -1,
                mi,
                BuildableListFragment.EListModes.MAPEDIT_UNITS,
                null);

        BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
            public boolean onBuildableClick(final BuildableListFragment.BuildableListDataContainer bldc, final boolean longPress, boolean bCancel) {
                // A short press picks the unit type for placement: it stores the type, updates the
                // HUD, leaves terrain mode and switches to map-editor put mode so later map taps
                // place units.
                if (!longPress) {
                    GameForm.modifyUnitsModeSelectedUnitType = bldc.clazz;
                    mf.gameFormHud.setHudButtonMapEditUnit();
                    GameForm.modifyTerrainMode = false;
                    mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
                }
                return true;
            }
        });

        BuildableListFragment newFragment = new BuildableListFragment();
        newFragment.setRetainInstance(true);
        newFragment.show(mf.getFragmentManager(), "tag");
    }

    public void showDialogBuildForUnitHelp(final Activity a) {
        BuildableListFragment.staticMf = mf;
        // Lists every unit and technology with no player, map or builder, for reading unit stats.
        BuildableListFragment.staticB = new BuildableListFragment.BuildParams(
                null,
                false,
                true,
                true,
                null, -1, -1, null,
                BuildableListFragment.EListModes.ALL_UNITS_N_TECHS,
                null);

        BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
            public boolean onBuildableClick(final BuildableListFragment.BuildableListDataContainer bldc, final boolean longPress, boolean bCancel) {
                if (!longPress) {
                    // Short presses open the HTML stats page of the picked type; long presses do
                    // nothing.
                    DocHandler.showUnitStatsHTML(a, bldc.clazz.intValue(), null);
                }
                return false;
            }
        });
        BuildableListFragment newFragment = new BuildableListFragment();
        newFragment.setRetainInstance(true);
        newFragment.show(a.getFragmentManager(), "tag");
    }

    /**
     * Same list as the unit help, but the caller supplies the click listener that decides what a
     * pick does.
     */
    public void showDialogBuildForMapEditorUnitTypeSelect(final Activity a, BuildableListFragment.OnBuildableClickListener bclistener) {
        BuildableListFragment.staticMf = mf;
        BuildableListFragment.staticB = new BuildableListFragment.BuildParams(
                null,
                false,
                true,
                true,
                null, -1, -1, null,
                BuildableListFragment.EListModes.ALL_UNITS_N_TECHS,
                null);

        BuildableListFragment.setOnBuildableClickListener(bclistener);
        BuildableListFragment newFragment = new BuildableListFragment();
        newFragment.setRetainInstance(true);
        newFragment.show(a.getFragmentManager(), "tag");
    }

    public void showDialogBuildForMapEditingTerrain(PreparedSprites.ETargetedLayers elayer)
    {
        ui.highLight.hideHighlight();
        ui.highLightPath.hidePath();

        BuildableListFragment.staticMf = mf;
        BuildableListFragment.staticB = new BuildableListFragment.BuildParams(
                GameForm.modifyUnitsModeSelectedPlayer,
                this.ui.getGame().isNetworkGame,
                this.ui.getGame().canUseUpgrades(),
                this.ui.getGame().canUseFunUpgrades(),
                null, -1, -1,
                ui.getGame().modifiedMapIdent,
                BuildableListFragment.EListModes.MAPEDIT_TERRAIN,
                elayer);
        // The autotile setting is copied into the parameters after they are built.
        BuildableListFragment.staticB.terrainModeAutotileMode = mf.modifyMapAutotileing;

        BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
            public boolean onBuildableClick(final BuildableListFragment.BuildableListDataContainer bldc, final boolean longPress, boolean bCancel)
            {
                if (!longPress) {
                    // A short press selects the terrain definition by the picked tile id and
                    // enables terrain mode; the same put mode as for units is then used for
                    // painting.
                    GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get((int)bldc.terrainTileID);

                    mf.gameFormHud.setHudButtonMapEditTerrain();
                    GameForm.modifyTerrainMode = true;
                    mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
                }
                return true;
            }
        });

        BuildableListFragment newFragment = new BuildableListFragment();
        newFragment.setRetainInstance(true);
        newFragment.show(mf.getFragmentManager(), "tag");
    }


    //=================================================================================================

    public void showDialogInGameMenu(final GameForm mf, final AccountDataHandler adh, final Game game)
    {
        // The mf parameter shadows the field; the menu builders receive it explicitly, while
        // addMenuButtonReviseButtons still reads the map name through the field ui.
        final LayoutInflater lif = mf.getLayoutInflater();
        final int layout;


        layout = R.layout.dialog_in_game_menu;

        final View diagLayout = lif.inflate(layout, null);
        final Dialog dialog = new Dialog(mf, R.style.Theme_Transparent_Light);

        addCloseButton(diagLayout, dialog);
        addMenuShopItemObjects(mf, adh, game, diagLayout, dialog);
        addMenuButtonWithdraw(game, diagLayout, dialog);
        addMenuButtonUpgrades(mf, diagLayout);
        addMenuButtonAchievements(mf, game, diagLayout);
        addMenuButtonFB(mf, game, diagLayout);
        addMenuButtonScreenshot(mf, game, diagLayout);
        addMenuButtonHelp(mf, diagLayout);
        addMenuButtonQuit(mf, diagLayout);
        // Admins and AI debuggers additionally get reveal-all and the diagnostic mail buttons.
        if (AccountFragment.isUserAdmin(mf) || AccountFragment.isUserAiDebugger()) {
            addMenuButtonRevealAll(mf, diagLayout);
            addMenuButtonReviseButtons(mf, diagLayout, game);
        }
        MainMenuFragment.initButtonMusic(mf, diagLayout);
        addMenuButtonOk(diagLayout, dialog);
        // Texts come last, after every button has been wired.
        addMenuTexts(mf, game, diagLayout);

        dialog.setContentView(diagLayout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface di) {
                Tools.hideSystemUI(mf);
            }
        });
        dialog.show();
    }

    private void addCloseButton(View diagLayout, final Dialog dialog)
    {
        // The close hotspot is optional in the layout; without it this step does nothing.
        final View bthotspot = diagLayout.findViewById(R.id.btClose);
        if (bthotspot != null) {
            bthotspot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
        }
    }

    private void addMenuTexts(GameForm mf, Game game, View diagLayout)
    {
        Player p = game.getLoggedPlayer(mf);
        // Falls back to the observing player when no logged player exists; if both are missing, a
        // no-turn-handler message replaces the statistics.
        if (p == null && mf.game.turnHandler != null) {
            p = mf.game.turnHandler.currentObservingPlayer;
        }
        if (p == null) {
            final TextView txtScore = (TextView) diagLayout.findViewById(R.id.txtScore);
            txtScore.setText(R.string.game_menu_label_is_no_turnhandler);
        } else {
            TextView txtScore = (TextView) diagLayout.findViewById(R.id.txtScore);
            try {
                // "%,d" adds grouping separators, so 12345 shows as 12,345 in locales that group
                // with commas.
                txtScore.setText(ZTSPacket.repStr(Lang.getString(R.string.game_menu_t_score), ZTSPacket.strFormat("%,d", p.getScore())));
                TextView txtBuildings = (TextView) diagLayout.findViewById(R.id.txtBuildings);
                txtBuildings.setVisibility(View.GONE);
                TextView txtPop = (TextView) diagLayout.findViewById(R.id.txtPop);
                int cnt = p.getUnitCountForPopLimit(game.mWorldMap);
                // Population line: units counted for the pop limit, the game's maximum population
                // and the player's next-turn presses.
                txtPop.setText(ZTSPacket.repStr(Lang.getString(R.string.game_menu_t_pop), ZTSPacket.strFormat("%,d", cnt), ZTSPacket.strFormat("%,d", game.maxPop), ZTSPacket.strFormat("%,d", p.cntNextTurnPresses)));

                TextView txtScoreEndGame = (TextView) diagLayout.findViewById(R.id.txtScoreEndGame);
                // End-game line: end-game score, next-turn presses and the map's turn limit for
                // three stars.
                String txt = ZTSPacket.repStr(Lang.getString(R.string.game_menu_t_score_end_game), ZTSPacket.strFormat("%,d", p.getScoreEndGame()),
                        String.valueOf(p.cntNextTurnPresses), String.valueOf(Maps.getMap(p.map.mapName).maxTurnsFor3Star));
                txtScoreEndGame.setText(txt);
            } catch (Exception e) {
                txtScore.setText("Ingame statistics Error");
            }

        }
    }

    private void addMenuButtonOk(View diagLayout, final Dialog dialog)
    {
        final Button bt6 = (Button) diagLayout.findViewById(R.id.btOk);
        bt6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    private void addMenuButtonReviseButtons(GameForm mf, View diagLayout, Game game)
    {
        // All four diagnostic mails carry the current map name in their subject and body.
        String mn = ui.getGame().mWorldMap.mapName;
        addMenuButtonReviseCool(mf, diagLayout, mn);
        addMenuButtonReviseShit(mf, diagLayout, mn);
        addMenuButtonReviseCrash(mf, diagLayout, mn);
        addMenuButtonReviseCoolEmail(mf, diagLayout, mn, game);
    }

    private void addMenuButtonReviseCoolEmail(final GameForm mf, View diagLayout, final String mn, Game game)
    {
        final Button bt714 = (Button) diagLayout.findViewById(R.id.btSendInfoCoolEmail);

        // The debug JSON is built when the menu opens, so the mail reflects the placer parameters
        // at that moment, not at click time.
        Gson gson = new Gson();
        String debugPart = "";
        if (BuildSuggestionCall.DEBUGPluginBridgePlacerParams != null) {
            debugPart = gson.toJson(BuildSuggestionCall.DEBUGPluginBridgePlacerParams) + "\n PERSIST:\n" +  gson.toJson(PluginBridgePlacer.persistStorage);
        }
        final String dbg = debugPart;

        bt714.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ZTSPacket.sendAnyEmail(mf, new String[]{Defines.EMAIL_ZTS}, "COOL EMAIL TO DESIGNER!: " + Defines.APP_PREFIX+ "-Dev mapname info:" + mn,  "The " + mn + " map is: " + dbg, null, ZTSPacket.ESendAnyEmailTypes.Message);
            }
        });
        bt714.setVisibility(View.VISIBLE);
    }

    private void addMenuButtonReviseCrash(final GameForm mf, View diagLayout, final String mn)
    {
        final Button bt7 = (Button) diagLayout.findViewById(R.id.btSendInfoCrash);

        Gson gson = new Gson();
        // As above, the placer parameters are serialized when the menu opens.
        final String mapInfoShit = gson.toJson(CallTcPlace.DEBUG_TCPlacerLastParams);

        bt7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "CRASH!: " + Defines.APP_PREFIX+ "-Dev mapname info:" + mn,  "The " + mn + " extradata: " + mapInfoShit, null, ZTSPacket.ESendAnyEmailTypes.Message);
            }
        });
        bt7.setVisibility(View.VISIBLE);
    }

    private void addMenuButtonReviseShit(final GameForm mf, View diagLayout, final String mn)
    {
        final Button bt6 = (Button) diagLayout.findViewById(R.id.btSendInfoShit);

        bt6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "SHIT!: " + Defines.APP_PREFIX+ "-Dev mapname info:" + mn,  "The " + mn + " map is: ", null, ZTSPacket.ESendAnyEmailTypes.Message);
            }
        });
        bt6.setVisibility(View.VISIBLE);
    }

    private void addMenuButtonReviseCool(final GameForm mf, View diagLayout, final String mn)
    {
        final Button btReviseCool = (Button) diagLayout.findViewById(R.id.btSendInfoCool);

        btReviseCool.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a list of unit type names by instantiating each class: "Buildable:"
                // names, then "NonBuildable:", then "Techs:", each name followed by a comma.
                // Classes that fail to instantiate are logged and left out.
                Class[] bldables = Game.uiUnits.getBuildableUnits();
                String strUnits = "Buildable:";
                for (Class clazz : bldables) {
                    try {
                        Ui.UiUnit uiUnit;
                        uiUnit = (Ui.UiUnit) clazz.newInstance();
                        uiUnit.unit = uiUnit.getNewUnitInstance(null);
                        strUnits += uiUnit.unit.unitTypeName + ",";
                    } catch (InstantiationException e) {
                        Log.e("initSampleBuildables", "failed on unit:" + clazz.getName() + " err:" + Log.getStackTraceString(e));
                    } catch (IllegalAccessException e) {
                        Log.e("initSampleBuildables", "failed on unit:" + clazz.getName() + " err:" + Log.getStackTraceString(e));
                    }
                }

                strUnits += "NonBuildable:";
                bldables = Game.uiUnits.getNonBuildableUnits();
                for (Class clazz2 : bldables) {
                    try {
                        Ui.UiUnit uiUnit;
                        uiUnit = (Ui.UiUnit) clazz2.newInstance();
                        uiUnit.unit = uiUnit.getNewUnitInstance(null);
                        strUnits += uiUnit.unit.unitTypeName + ",";
                    } catch (InstantiationException e) {
                        Log.e("initSampleBuildables", "failed on unit:" + clazz2.getName() + " err:" + Log.getStackTraceString(e));
                    } catch (IllegalAccessException e) {
                        Log.e("initSampleBuildables", "failed on unit:" + clazz2.getName() + " err:" + Log.getStackTraceString(e));
                    }
                }

                strUnits += "Techs:";
                bldables = Game.uiUnits.getBuildableTechnologies();
                for (Class clazz3 : bldables) {
                    try {
                        Ui.UiUnit uiUnit;
                        uiUnit = (Ui.UiUnit) clazz3.newInstance();
                        uiUnit.unit = uiUnit.getNewUnitInstance(null);
                        strUnits += uiUnit.unit.unitTypeName + ",";
                    } catch (InstantiationException e) {
                        Log.e("initSampleBuildables", "failed on unit:" + clazz3.getName() + " err:" + Log.getStackTraceString(e));
                    } catch (IllegalAccessException e) {
                        Log.e("initSampleBuildables", "failed on unit:" + clazz3.getName() + " err:" + Log.getStackTraceString(e));
                    }
                }

                ZTSPacket.sendAnyEmail(mf, new String[]{Defines.EMAIL_ZTS}, "COOL!: " + Defines.APP_PREFIX+ "-Dev mapname info:" + mn,  "The " + mn + " map is:  data:" + strUnits, null, ZTSPacket.ESendAnyEmailTypes.Message);
            }
        });
        btReviseCool.setVisibility(View.VISIBLE);
    }

    private void addMenuButtonRevealAll(final GameForm mf, View diagLayout)
    {
        final Button btReveal = (Button) diagLayout.findViewById(R.id.btRevealAll);

        btReveal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reveals the map for whoever's turn it is at click time.
                mf.revealAllForPlayer(mf.game.turnHandler.getCurrentPlayer());
            }
        });
        btReveal.setVisibility(View.VISIBLE);
    }

    private void addMenuButtonQuit(final GameForm mf, View diagLayout)
    {
        final Button btQuit = (Button) diagLayout.findViewById(R.id.btQuit);
        btQuit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mf.quitWithQuestions();
            }
        });
    }

    private void addMenuButtonHelp(final GameForm mf, View diagLayout)
    {
        final Button btHelp = (Button) diagLayout.findViewById(R.id.btHelp);
        btHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DocHandler.showHelp(mf);
            }
        });
    }

    /**
     * Takes a screenshot, watermarks it with the logo and opens the sharing screen, only when a
     * bitmap was produced.
     */
    private static void addMenuButtonFB(final GameForm mf, final Game game, View diagLayout)
    {
        final Button btFB = (Button) diagLayout.findViewById(R.id.btFB);
        btFB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mf.gameUtils.makeScreenshot(false, new GameUtils.IScreenShotFinishedListener() {
                    public void screenShotFinished(Bitmap bm, Uri uri, String name) {
                        if (bm != null) {
                            bm = ToolsSocial.applyLogoWatermark(bm, R.drawable.logo);
                            PromoteFacebook.launchFBScreen(mf, bm);
                        }
                    }
                }, false);
            }
        });
    }

    private void addMenuButtonScreenshot(final GameForm mf, final Game game, View diagLayout)
    {
        final Button btRev = (Button) diagLayout.findViewById(R.id.btScreenshot);
        btRev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mails the screenshot as an attachment with no recipients filled in; the subject
                // uses the game name, or the map name when the game name is empty.
                mf.gameUtils.makeScreenshot(true, new GameUtils.IScreenShotFinishedListener() {
                    public void screenShotFinished(Bitmap bm, Uri uri, String name) {
                            if (uri != null) {
                                String gn = game.gameName;
                                if (ZTSPacket.isStrEmpty(gn)) {
                                    gn = game.mWorldMap.mapName;
                                }
                                ZTSPacket.sendAnyEmail(mf, new String[]{}, Defines.APP_PREFIX + ": Screenshot on " + gn, "Screenshot attached", new ZTSPacket.EmailAttachments(uri), ZTSPacket.ESendAnyEmailTypes.Message);
                            }
                    }
                }, false);
            }
        });
    }

    private void addMenuButtonAchievements(final GameForm mf, final Game game, View diagLayout)
    {
        final Button btRev = (Button) diagLayout.findViewById(R.id.btAchievements);
        btRev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // AchievementsFragment reads its mode and player from static fields, so they are
                // set before the activity starts.
                Intent i = new Intent(mf, AchievementsActivity.class);
                AchievementsFragment.mode = AchievementsFragment.EMode.IN_GAME;
                AchievementsFragment.playerOfThisGame = game.turnHandler.currentPlayer;
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mf.startActivity(i);
            }
        });
    }

    private void addMenuButtonUpgrades(final GameForm mf, View diagLayout)
    {
        final Button btRev = (Button) diagLayout.findViewById(R.id.btUpgrades);
        btRev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The shop mode is set statically before ShopActivity starts, the same pattern as
                // the achievements button.
                ShopFragment.shopMode = ShopFragment.EMode.SHOP;
                Intent intent3 = new Intent(mf, ShopActivity.class);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mf.startActivity(intent3);
            }
        });
    }

    private void addMenuButtonWithdraw(final Game game, View diagLayout, final Dialog dialog)
    {
        View btW = (Button) diagLayout.findViewById(R.id.btWithdraw);

        btW.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The menu dialog is passed on so a confirmed withdrawal can close it too.
                withdrawOnClickListenerLogic(game, dialog);
            }
        });
    }

    private void addMenuShopItemObjects(final GameForm mf, AccountDataHandler adh, final Game game, View diagLayout, final Dialog dialog)
    {
        // The reveal item shows only when the player owns it and the game allows fun upgrades;
        // otherwise its whole row is hidden.
        if (adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_REVEAL)) && game.canUseFunUpgrades()) {
            AssetManager mgr = mf.getAssets();
            Bitmap b = BitmapHandler.getUiUnitBitmapInternal(Defines.IMG_HUD_SHOP_REVEAL, Defines.EColors.RED, mgr, false, null);
            BitmapDrawable d = new BitmapDrawable(mf.getResources(), b);
            ImageButton btReveal = (ImageButton) diagLayout.findViewById(R.id.btReveal);
            btReveal.setBackgroundDrawable(d);
            btReveal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles: any active waypoint mode is switched off, otherwise revealer mode
                    // starts; the menu closes either way.
                    if (mf.waypointModeHandler.isWayPointMode() == false) {
                        mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.REVEALER, null);
                    } else {
                        mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            LinearLayout llUpgrade = (LinearLayout) diagLayout.findViewById(R.id.llUpgrade);
            llUpgrade.setVisibility(View.GONE);
        }
    }

    public void withdrawOnClickListenerLogic(final Game game, final Dialog dialog)
    {
        Log.e("WITHDRAW", "now...");

        // o is the current turn player, the one who withdraws, or in kick mode the other player
        // being removed.
        final Player o = mf.game.turnHandler.currentPlayer;
        //allowed on own turn, or when the other player may be kicked after skipped turns
        if (mf.isLoadingGameArea == false && (mf.isReadonlyMode() == false || mf.readonlyMode == GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK && o.cntNextTurnSkipped > 0)) {
            final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
            adlg.txtTitle.setText(R.string.ZTS_Confirmation);

            //change texts to kick
            if (mf.readonlyMode == GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK) {
                adlg.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.game_menu_dialog_ask_resign_kick), o.name));
            } else {
                adlg.txtMsg.setText(R.string.game_menu_dialog_ask_resign);
            }

            adlg.btOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Captured before the status changes, to decide below whether the withdrawing
                    // player is the one watching.
                    Player originalObservingPlayer = mf.game.turnHandler.currentObservingPlayer;
                    // Possessions move to an ally before the player is marked lost, then game-over
                    // status is recomputed and all players are told.
                    o.migratePlayerPosessionsToAnAlly();
                    game.setPlayerStatusLost(o);
                    mf.game.gameOverStatusFix();
                    game.getGameMessages().new MessageLogItem(game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, null, -103, new String[]{o.name});
                    // The game-over call runs only when the player who left is the one observing
                    // this device.
                    if (o == originalObservingPlayer) {
                        game.gameOverCall(true, o.getScore(), null);
                    }
                    // In network games the turn is passed on while the game continues; once it is
                    // over, the game is saved and sent.
                    if (mf.game.isNetworkGame == true) {
                        if (mf.game.status != Game.EGameStatus.GAME_OVER) {
                            mf.game.turnHandler.playerSaidNextTurn(mf, true, true);
                        } else {
                            mf.game.saveAndSendGame(false);
                        }
                    }
                    adlg.cancel();

                    // Closes the in-game menu as well as the confirmation.
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
            adlg.show();
        } else {
            // Refusal: a warning with only an OK button.
            final VisualPack.ArtDialog adlg = VisualPack.ArtDialog.makeArtDialog(mf);
            adlg.txtTitle.setText(R.string.ZTS_Warning);
            adlg.txtMsg.setText(R.string.dialog_withdraw_not_your_turn);
            adlg.btCancel.setVisibility(View.GONE);
            adlg.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adlg.cancel();
                }
            });

            adlg.show();
        }
    }

}
