/*
 * Runs a unit editor as a full-screen dialog: a tabbed form is filled from a UnitDefinition, read
 * back into the shared field _ud, and then saved as a local draft, shown as a stat sheet, or
 * turned into JSON and mailed. Pictures the user picked are first zipped and uploaded. Plain unit
 * fields move between form and object through readWriteForm, which maps view resource names to
 * fields by reflection. Sound packs, arrow sprites, weapon effects, the expandable rows and the
 * visual rows are moved by hand-written code. Shown text is translated with trn and
 * keyListToDelimited, and turned back into keys with trnToKey and delimitedToKeyList. Suggestion
 * lists for some tabs are only attached the first time that tab is opened, and currentTargetView
 * ties an image-pick button to the file picker result.
 */
package com.tellevan.strategylibrary.unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Buildable;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.CategoryHandler.Category;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.UiUnit.ArrowSprite;
import com.tellevan.strategylibrary.Ui.UiUnit.ArrowSpriteDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.ESoundEvents;
import com.tellevan.strategylibrary.Ui.UiUnit.SoundDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.SoundPacks;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiImageDefPart;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiVisual;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiVisual.EImageDefShort;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitStatSheet;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.Bonus;
import com.tellevan.strategylibrary.Unit.TrnWeaponEffect;
import com.tellevan.strategylibrary.Unit.UnitList;
import com.tellevan.strategylibrary.Unit.WalkTerrain;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.core.JsonReorderer;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsFiles;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.core.WikiReader;
import com.tellevan.strategylibrary.core.ZTS.ZTSEmail;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileHandling.FileIdentificationEffect;
import com.tellevan.strategylibrary.files.FileHandling.FileIdentificationUnit;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.gui.animations.AnimationTagManager;
import com.tellevan.strategylibrary.server.AssetUploadLogged;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Not cancelable, so back and outside touches do not close it; the close button leaves by
 * finishing the hosting activity instead.
 */
public class UnitEditFragment extends DialogFragment
  {

  /**
   * The definition being edited. formLoadUdToForm replaces it with the loaded one, and
   * formReadUnitFromForm creates it when null and then overwrites its members from the form. Save,
   * send and stat sheet all read it only after calling formReadUnitFromForm.
   */
  Ui.UiUnit.UnitDefinition _ud ;
  /**
   * Registered in onCreateView and launched by the pick-image button of each visual row; its
   * callback writes the chosen picture into currentTargetView.
   */
  private ActivityResultLauncher<Intent> filePickerLauncher;
  /**
   * The visual row whose pick button was pressed last. It is never reset, so the picker result
   * always goes to the most recently chosen row, and a result with this still null is ignored.
   */
  private View currentTargetView=null;

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, 0);
    setCancelable(false);
    }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
    super.onViewCreated(view, savedInstanceState);
    // The welcome dialog is started from here because getView() is only non-null once the view
    // exists, and showUnitEditorWelcomeMessage reads it at once.
    showUnitEditorWelcomeMessage();
    }

  /**
   * Shows the pre-release notice 500 ms after the view appears, as a dialog with only OK and a
   * neutral button. OK just closes the notice; the neutral button opens the help page through
   * ZTSPacket.showWebUrl.
   */
  private void showUnitEditorWelcomeMessage()
    {
    View view=getView();
    // Posted on the view with a 500 ms delay rather than shown straight away, so the notice opens
    // after the editor's own layout has started showing.
    view.postDelayed(() ->
      {
      String title=Tools.tx("ZTS_Warning");
      ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
      artDialog.txtTitle.setText(title);
      artDialog.txtMsg.setText("The Unit editor is in Pre-Pre-Beta, so expect anything with the new units you make!\n\n"+
        "You can make your own unit, but you can only use it in MAPEDITOR drafts and you can only play those drafts\n\n"+
        "If you think the unit is good to add to game (visually, and by stats) please post its statsheet on discord and send to developer ONLY AFTER it was accepted on discord!\n\n" +
        "If the unit is good, it will be in game! You can also receive in-game currency in return!\n\n" +
        "You can read about the editor on Discord. Press the 'How to use' button");
      artDialog.btCancel.setVisibility(View.GONE);
      artDialog.btNeutral.setText("How to use (discord)");
      artDialog.btNeutral.setVisibility(View.VISIBLE);
      artDialog.btNeutral.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
          {
          ZTSPacket.showWebUrl(UnitEditFragment.this.getActivity(), "https://chat.example/unit-editor/how-to-use");
          }
        });
      
      artDialog.btOK.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
          {
          artDialog.cancel();
          }
        });
      artDialog.show();
      }, 500);
    }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
    // Inflated without attaching; the fragment machinery adds the returned view to the container
    // itself.
    View view=inflater.inflate(R.layout.unit_editor, container, false);

    // Setup TabHost
    TabHost tabHost=(TabHost)view.findViewById(R.id.tabHost);
    // setup() must run before addTab when the TabHost comes from a layout instead of a
    // TabActivity; without it addTab fails.
    tabHost.setup();
    // The tags given to newTabSpec are the ids that onTabChanged receives, and the lazy loader
    // below switches on "Vis", "More", "Eff" and "Oth".
    tabHost.addTab(tabHost.newTabSpec("Main").setIndicator("☰").setContent(R.id.tab_main));
    tabHost.addTab(tabHost.newTabSpec("General").setIndicator("⚙").setContent(R.id.tab_general));
    tabHost.addTab(tabHost.newTabSpec("Vis").setIndicator("👁").setContent(R.id.tab_visual));
    tabHost.addTab(tabHost.newTabSpec("Atk").setIndicator("⚔").setContent(R.id.tab_attack));
    tabHost.addTab(tabHost.newTabSpec("Walk").setIndicator("☇").setContent(R.id.tab_walk));
    tabHost.addTab(tabHost.newTabSpec("More").setIndicator("⋯").setContent(R.id.tab_more));
    tabHost.addTab(tabHost.newTabSpec("Carry").setIndicator("▦").setContent(R.id.tab_carry));
    tabHost.addTab(tabHost.newTabSpec("Eff").setIndicator("✴").setContent(R.id.tab_effects));
    tabHost.addTab(tabHost.newTabSpec("Oth").setIndicator("❖").setContent(R.id.tab_others));

    Log.e("UNIT_EDIT", "init start");
   // Races, categories, terrains, visual types and saved drafts are loaded eagerly because rows
   // created during the initial unit load need itemsCategories, itemsTerrainGroups and
   // itemsVisualTypes already filled.
   loadListRaces(view);

     Log.e("UNIT_EDIT", "init 1");
    loadListCategories(view);

     Log.e("UNIT_EDIT", "init 2");
    loadListTerrains(view);

    // Must run before formLoadUnitTypeToForm further down: each visual row hands itemsVisualTypes
    // to its type field, and an empty list there would leave the row with no type suggestions.
    loadListVisualTypes(view);
    loadListSavedDrafts(view);

    Button btClose=(Button)view.findViewById(R.id.btClose);
    if (btClose!=null)
      {
      // Asks for confirmation first; confirming finishes the activity, which also removes this
      // dialog.
      btClose.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
          {
          ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
          artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
          artDialog.txtMsg.setText("Do you really want to exit?");
          artDialog.btOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
              {
              getActivity().finish();
              artDialog.cancel();
              }
            });
          artDialog.show();
          }
        });
      }

    // Tab contents are loaded lazily on first selection
    Set<String> loadedTabKeys = new HashSet<>();
    loadedTabKeys.add("General"); // already loaded

    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
      {
      @Override
      public void onTabChanged(String tabId)
        {
        // The tag is added before loading, so a tab whose loader throws is not retried on the next
        // selection.
        if (!loadedTabKeys.contains(tabId))
          {
          loadedTabKeys.add(tabId);
          switch (tabId)
            {
            case "Vis":
              // Sprite, animation and arrow suggestions are built from the loaded graphics, so
              // they are only gathered once this tab is first opened.
              loadListSpriteDecorAll(view);
              loadListAnimations(view);
              loadListSpriteArrowSprites(view);
             Log.e("UNIT_EDIT", "init 3");
              break;
            case "More":
              loadListUnitSpecs(view);
              loadListSounds(view);
              Log.e("UNIT_EDIT", "init 5");
              break;
            case "Eff":
              loadEffectsCastables(view);
              Log.e("UNIT_EDIT", "init 6");
              break;
            case "Oth":
              loadListTransforms(view);
              Log.e("UNIT_EDIT", "init end");
              break;
            }
          }
        }
      });


    // Wires every unit-picker button to its text field; both helpers only set listeners, so the
    // order of these calls does not matter.
    initPickUnitTypeButtonAndTexts(view);
    initPickUnitTypeForUnitListButtonAndTexts(view);
    ((EditText)view.findViewById(R.id.edit_currentUnitNameID)).setFilters(new InputFilter[] { new InputFilter.AllCaps() });

    // Setup expandable lists
    final LinearLayout expandable_trnWalkTerrain=(LinearLayout)view.findViewById(R.id.expandable_trnWalkTerrain);
    View btnAddWalkTerrain=view.findViewById(R.id.button_add_trnWalkTerrain);
    btnAddWalkTerrain.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // Walk rows suggest only terrain groups; single terrains from itemsTerrain go to the
        // emulated-terrain field instead.
        subListAddNewItem(expandable_trnWalkTerrain, "", "", itemsTerrainGroups);
        }
      });

    final LinearLayout expandable_trnEffectAffectTurnsLeft=(LinearLayout)view.findViewById(R.id.expandable_trnEffectAffectTurnsLeft);
    View btnAddEffects=view.findViewById(R.id.button_add_trnEffectAffectTurnsLeft);
    btnAddEffects.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        subListAddNewItem(expandable_trnEffectAffectTurnsLeft, "", "", itemsEffects);
        }
      });

    final LinearLayout expandable_trnBonusList=(LinearLayout)view.findViewById(R.id.expandable_trnBonusList);
    View btnAddBonus=view.findViewById(R.id.button_add_trnBonusList);
    btnAddBonus.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // Bonus rows take a comma list of categories plus two numbers; the empty strings give a
        // blank row.
        subListAddNewItemMultiUnits(expandable_trnBonusList, "", "", "");
        }
      });

    final LinearLayout expandable_visuals=(LinearLayout)view.findViewById(R.id.expandable_visuals);
    View btnAddVisuals=view.findViewById(R.id.button_add_visuals);
    btnAddVisuals.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // Passing null builds a blank visual row with no picture and no preset values.
        subListAddNewItemVisuals(expandable_visuals, null);
        }
      });

    // Load initial unit if in modify mode
    if (GameForm.modifyUnitsModeSelectedUnitType>0)
      {
      formLoadUnitTypeToForm(GameForm.modifyUnitsModeSelectedUnitType, view);
      }

    //<editor-fold desc="fix buttons">
    buttonLoadUnit(view);
    buttonLoadUnitAddAfter(view);
    buttonStatSheet(view);
    buttonSendUnitAsNew(view);
    buttonSendUpdate(view);
    buttonSaveUnitDraft(view);
    buttonLoadUnitDraft(view);
    buttonLoadEffectAffect(view);
    buttonLoadUnitEffectAffectPopulate(view);

    // Initialize the file picker launcher
    filePickerLauncher=registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>()
        {
        @Override
        public void onActivityResult(ActivityResult result)
          {
          // A cancelled picker or a result without data leaves the row as it was.
          if (result.getResultCode()==Activity.RESULT_OK&&result.getData()!=null)
            {
            Intent data=result.getData();
            Uri uri=data.getData();
            if (uri!=null&&currentTargetView!=null)
              {
              // Persist permission for the URI
              requireContext().getContentResolver().takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
              );

              // Update the target view with the selected image
              View subItem=currentTargetView;
              // Shows the picture and stores its URI and size as view tags, which
              // formReadUnitFromFormVisuals later turns into imgURI and an image definition.
              visualShowImageByUri(subItem, uri);
              Button btPickImage=(Button)currentTargetView.findViewById(R.id.button_UiVisual_imgName);
              btPickImage.setText("✔");
              }
            }
          }
        });

    //invalid urls check
    EditText edit_urlImage=(EditText)view.findViewById(R.id.edit_urlImage);
    // Checks the typed image URL on every edit and, when it passes isValidImageUrl, downloads a
    // reduced preview.
    edit_urlImage.addTextChangedListener(new TextWatcher()
      {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

      @Override
      public void afterTextChanged(Editable s)
        {
        String url=s.toString();
        ImageView imageView=(ImageView)view.findViewById(R.id.image_urlImage);
        // The old preview is dropped on every edit, so a failed or rejected URL never leaves a
        // stale picture on screen.
        imageView.setImageDrawable(null);
        // An empty field also passes, which clears the error; the thread then fails on new URL("")
        // and the catch only prints the exception.
        if (isValidImageUrl(url))
          {
          edit_urlImage.setError(null);
          // The download runs on its own thread because Android forbids network access on the main
          // thread.
          new Thread(()->
            {
            try
              {
              // First pass: Read image metadata only
              InputStream bitmapStream=new URL(url).openStream();
              BitmapFactory.Options runforinfoonlyOptions=new BitmapFactory.Options();
              runforinfoonlyOptions.inJustDecodeBounds=true;
              BitmapFactory.decodeStream(bitmapStream, null, runforinfoonlyOptions);

              // Calculate sample size based on target dimensions (e.g., 1024x1024)
              runforinfoonlyOptions.inSampleSize=calculateInSampleSize(runforinfoonlyOptions, 1024, 1024);
              runforinfoonlyOptions.inJustDecodeBounds=false;
              bitmapStream.close();
              // Second pass: Load the image with sample size
              InputStream finalStream=new URL(url).openStream();
              Bitmap bitmap=BitmapFactory.decodeStream(finalStream, null, runforinfoonlyOptions);
              // Views may only be changed on the main thread, so the decoded bitmap is handed back
              // through runOnUiThread.
              getActivity().runOnUiThread(()->
                {
                imageView.setImageBitmap(bitmap);
                });
              finalStream.close();
              }
            catch (Exception e)
              {
              e.printStackTrace();
              }
            }).start();
          }
        else
          {
          // Nothing is downloaded for a rejected URL; the error marker stays on the field until a
          // valid or empty value is typed.
          edit_urlImage.setError("Image needed(PNG, SVG ...) / image too big");
          }
        }
      });

    //read wiki unit
    Button btDoc=(Button)view.findViewById(R.id.button_urlDoc);
    // After confirmation, reads a Wikipedia page on a worker thread and copies its name,
    // description and image link into the form on the main thread.
    btDoc.setOnClickListener(new OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
        artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
        artDialog.txtMsg.setText("Update name, description and image link based on wikipedia url?");
        artDialog.btOK.setOnClickListener(new View.OnClickListener()
          {
          @Override
          public void onClick(View v)
            {
            EditText edit_urlDoc=(EditText)view.findViewById(R.id.edit_urlDoc);
            String url=edit_urlDoc.getText().toString();

            // Only URLs containing "wikipedia" are read; anything else just closes the dialog
            // without a message.
            if (url.contains("wikipedia"))
              {
              new Thread(()->
                {
                Map<String, String> unit=WikiReader.readWikiUnit(url);
                // The reader's result map is posted to the main looper because
                // updateWikiBasedFields changes views.
                new Handler(Looper.getMainLooper()).post(() ->
                  {
                  Log.e("WIKI", "Name: "+unit.get("TMPL_NAME"));
                  updateWikiBasedFields(view, unit);
                  });
                }).start();
              }
            artDialog.cancel();
            }
          });
        artDialog.show();
        }
      });
    //</editor-fold>
    return view;
    }

  /**
   * Returns the largest power of two by which the image can be shrunk while both halves stay at or
   * above the requested size. Example with 1024 x 1024: a 4000 x 3000 image gives halves 2000 and
   * 1500; both are at least 1024 at factor 1, so the factor becomes 2; at 2 the width half is
   * 1000, so the loop stops and 2 is returned (decoded 2000 x 1500). A 1500 x 800 image returns 1,
   * because the height half, 400, is already below 1024.
   */
  private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
    // Calculate inSampleSize (power of 2 for faster decoding)
    final int height=options.outHeight;
    final int width=options.outWidth;
    int inSampleSize=1;

    if (height>reqHeight||width>reqWidth)
      {
      final int halfHeight=height/2;
      final int halfWidth=width/2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight/inSampleSize)>=reqHeight&&(halfWidth/inSampleSize)>=reqWidth)
        {
        inSampleSize*=2;
        }
      }

    return inSampleSize;
    }

  /**
   * Copies the wiki values TMPL_NAME, TMPL_DESC_KNOWN_OF and TMPL_IMG into the name, description
   * and image-URL fields, leaving a field untouched when its value is empty. Setting the image URL
   * fires that field's watcher, which validates it and loads the preview.
   */
  private void updateWikiBasedFields(View view, Map<String, String> unit)
    {
    // Get values from Unit map
    String name=unit.get("TMPL_NAME");
    String description=unit.get("TMPL_DESC_KNOWN_OF");
    String imgUrl=unit.get("TMPL_IMG");

    // Update edit_stringsName

    if (!Tools.isStrEmpty(name))
      {
      EditText editStringsName=(EditText)view.findViewById(R.id.edit_stringsName);
      editStringsName.setText(name);
      }
    if (!Tools.isStrEmpty(description))
      {
      EditText editStringsDesc=(EditText)view.findViewById(R.id.edit_stringsDesc);
      editStringsDesc.setText(description);
      }

    if (!Tools.isStrEmpty(imgUrl))
      {
      // Update edit_urlImage
      EditText editUrlImage=(EditText)view.findViewById(R.id.edit_urlImage);
      editUrlImage.setText(imgUrl);
      }
    }

  private boolean isValidImageUrl(String url)
    {
    if (url==null||Tools.isStrEmpty(url))
      {
      return true; // no image is required
      }
    if (url.toLowerCase().contains("file:"))
      {
      return false; // file paths are not accepted
      }

    return url.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|webp|bmp|svg)$");
    }

  /**
   * Shows a picked document in a visual row: the bitmap comes from MediaStore, the URI and size go
   * into view tags, size checks run, and the file name is shown in the row's name field. If
   * decoding fails the tags still hold the URI, with width and height of -1.
   */
  private void visualShowImageByUri(View subItem, Uri uri)
    {
    ImageView imageView=(ImageView)subItem.findViewById(R.id.image_UiVisual_imgName);
    Bitmap source;
    try
      {
      source=MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
      }
    catch (Exception e)
      {
      Log.e("UNIT_EDITOR", "Image picking error:"+e.getMessage().toString());
      source=null;
      }

    int w=-1;
    int h=-1;
    if (source!=null)
      {
      imageView.setImageBitmap(source);
      w=source.getWidth();
      h=source.getHeight();
      }

    // Size is stored as -1 x -1 when the bitmap could not be read, and formReadUnitFromFormVisuals
    // skips building an image definition for non-positive sizes.
    setImageUriOrName(imageView, uri, w, h);
    visualUpdateImageSizesDisplay(subItem, w, h, true);

    EditText number_UiVisual_imgName=(EditText)subItem.findViewById(R.id.number_UiVisual_imgName);
    String name;
    try
      {
      // The shown name becomes the visual's imgName on the next form read and is checked by
      // checkOKBeforeSendUD, so the error text here later fails that filename check.
      name=Tools.getFileNameFromUri(uri);
      }
    catch (Exception e)
      {
      Log.e("UNIT_EDITOR", "Image name showing error:"+e);
      name="ERROR: inaccessible";
      }
    number_UiVisual_imgName.setText(name);
    }

  /**
   * Checks a picture against the tile size T (Defines.MAP_TILE_PIXELS) and pre-fills row fields
   * from it. A newly picked 3T x 2T picture sets the column count to 3; a T x 2T picture sets
   * overlap-above to 1; a width or height that is not a multiple of T turns the size label red
   * with "(Unconventional size)". When a saved visual is being loaded, subListAddNewItemVisuals
   * writes the stored columns and overlap afterwards, replacing these guesses.
   */
  private void visualUpdateImageSizesDisplay(View subItem, int w, int h, boolean isUri)
    {
    boolean isNotDefault=false;
    if (w%Defines.MAP_TILE_PIXELS!=0)
      {
      isNotDefault=true;
      }
    else if (isUri)
      {
      int columnsFound=w/Defines.MAP_TILE_PIXELS;
      EditText edit_UiVisual_imgColumns=subItem.findViewById(R.id.edit_UiVisual_imgColumns);
      edit_UiVisual_imgColumns.setText(""+columnsFound);
      }

    if (h%Defines.MAP_TILE_PIXELS!=0)
      {
      isNotDefault=true;
      }

    // detecting non-default 1x1
    if (!isNotDefault&&h==(Defines.MAP_TILE_PIXELS*2)&&w==Defines.MAP_TILE_PIXELS)
      {
      EditText edit_UiVisual_overlapAbove=subItem.findViewById(R.id.edit_UiVisual_overlapAbove);
      edit_UiVisual_overlapAbove.setText("1");
      }

    TextView text_UiVisual_imgWH=subItem.findViewById(R.id.text_UiVisual_imgWH);
    text_UiVisual_imgWH.setText(w+" x "+h);
    if (isNotDefault)
      {
      text_UiVisual_imgWH.setTextColor(Color.RED);
      text_UiVisual_imgWH.setText(w+" x "+h+" (Unconventional size)");
      }
    else
      {
      text_UiVisual_imgWH.setTextColor(Color.BLACK);
      }
    }

  /**
   * Shows a bundled texture in a visual row. The tag holds Defines.basePath plus the name, while
   * the row's name field shows the bare name, which is what is read back as imgName. A texture
   * that fails to load is silently shown as -1 x -1.
   */
  private void visualShowImageByAssetImage(View subItem, String imgName)
    {
    String name=Defines.basePath+imgName;
    ImageView imageView=(ImageView)subItem.findViewById(R.id.image_UiVisual_imgName);
    Bitmap bitmap=null;
    try
      {
      bitmap=PreparedTextures.getBitmap(ZTSApplication.getContext(), imgName);
      }
    catch (Exception e)
      {
      }

    int w=-1;
    int h=-1;
    if (bitmap!=null)
      {
      imageView.setImageBitmap(bitmap);
      w=bitmap.getWidth();
      h=bitmap.getHeight();
      }
    setImageUriOrName(imageView, name, w, h);
    visualUpdateImageSizesDisplay(subItem, w, h, false);

    EditText number_UiVisual_imgName=(EditText)subItem.findViewById(R.id.number_UiVisual_imgName);
    number_UiVisual_imgName.setText(imgName);
    }

  /**
   * Marks the row as URI-backed: the asset tag is cleared, so formReadUnitFromFormVisuals sees
   * only the URI and copies it into imgURI.
   */
  private void setImageUriOrName(ImageView imageView, Uri uri, int w, int h)
    {
    imageView.setTag(R.id.tag_image_uri, uri.toString());
    imageView.setTag(R.id.tag_image_asset_image_full_path, null);
    imageView.setTag(R.id.tag_image_width, ""+w);
    imageView.setTag(R.id.tag_image_height, ""+h);
    }

  /**
   * Marks the row as asset-backed: the URI tag is cleared, which makes the next form read set
   * imgURI to null.
   */
  private void setImageUriOrName(ImageView imageView, String imgName, int w, int h)
    {
    imageView.setTag(R.id.tag_image_uri, null);
    imageView.setTag(R.id.tag_image_asset_image_full_path, imgName);
    imageView.setTag(R.id.tag_image_width, ""+w);
    imageView.setTag(R.id.tag_image_height, ""+h);
    }

  /**
   * Lets the user choose a unit from the map-editor list and, after confirmation, loads either the
   * matching local draft or the built-in unit definition into the form.
   */
  private void buttonLoadUnit(View view)
    {
    Button btLoad=(Button)view.findViewById(R.id.button_loadUnit);
    btLoad.setOnClickListener(new OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        UiDialogs uiDialogs=new UiDialogs(null);
        uiDialogs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(),new BuildableListFragment.OnBuildableClickListener()
          {
          @Override
          public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean onCancel, boolean isLongClick)
            {
            if (!onCancel)
              {
              final ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
              artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
              artDialog.txtMsg.setText("Are you sure to load?\nAll changes can be lost.");
              artDialog.btOK.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                  {
                  Integer unitId=data.clazz;
                  // Drafts are looked up in LocalUnitDrafts by localUnitTypeID and loaded with
                  // isDraft true. If no draft matches, the miss is only logged and the dialog
                  // closes with the form unchanged.
                  if (unitId==null||Unit.isUnitDraft(unitId))
                    {
                    for (LocalUnitDrafts.UnitDraft ud : LocalUnitDrafts.getListDrafts())
                      {
                      if (unitId==ud.localUnitTypeID)
                        {
                        formLoadUdToForm(view, ud.ud, true);
                        artDialog.cancel();
                        return;
                        }
                      }
                    Log.e("UNIT_EDITOR", "Unit load could not find draft unit");
                    }
                  else
                    {
                    // Built-in units go through formLoadUnitTypeToForm, which also fills name and
                    // description from the game's sample unit.
                    formLoadUnitTypeToForm(unitId, view);
                    }
                  artDialog.cancel();
                  }
                });
              artDialog.show();
              }
            return true;
            }
          });
        }
      });
    }
  
  /**
   * The form is read into _ud first, because the stat sheet is rendered from _ud and would
   * otherwise show the last loaded or saved state.
   */
  private void buttonStatSheet (View view)
    {
    Button btStatSheet=(Button)view.findViewById(R.id.button_statsheet);
    btStatSheet.setOnClickListener(new OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        formReadUnitFromForm(view);
        DocHandler.showUnitStatsHTML(getActivity(),-1,_ud.unitStatSheet.unit,_ud);
        }
      });
    }

  /**
   * Fills the put-after field with the type name of the chosen unit; drafts and null ids are
   * ignored, so only built-in units can be chosen as the position in the build list.
   */
  private void buttonLoadUnitAddAfter(View view)
    {
    Button btStatSheet=(Button)view.findViewById(R.id.button_loadUnitToAddAfter);
    btStatSheet.setOnClickListener(new OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        UiDialogs uiDialogs=new UiDialogs(null);
        uiDialogs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(),new BuildableListFragment.OnBuildableClickListener()
          {
          @Override
          public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean onCancel, boolean isLongClick)
            {
            if (!onCancel)
              {
              Integer unitId=data.clazz;
              if (unitId!=null&&!Unit.isUnitDraft(unitId))
                {
                EditText edit_unitTypePutAfter=(EditText)view.findViewById(R.id.edit_unitTypePutAfter);
                edit_unitTypePutAfter.setText(FileHandling.translateUnitTypeIDToName(unitId));
                }
              }
            return true;
            }
          });
        }
      });
    }



  //<editor-fold desc="form data -> ud to save / process">
  public static String sendUnitEditGenerateJson(Ui.UiUnit.UnitDefinition ud, boolean isExampleStyle)
    {
    // Without example style the output is the plain pretty-printed Gson form of the whole
    // definition.
    Gson gson=new GsonBuilder()
      .setPrettyPrinting()
      .create();

    String jsonOutput=gson.toJson(ud);

    if (isExampleStyle)
      {
      String example;
      try
        {
        // If the template asset cannot be read, an empty template is passed to reorderJson and the
        // failure is only logged.
        example=FileManager.readAssetTextFile(ZTSApplication.getContext(), Defines.UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME);
        }
      catch (Exception e)
        {
        example="";
        Log.e("UNIT_EDIT", "filenotfound:"+Defines.UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME+ Log.getStackTraceString(e));
        }

      jsonOutput=JsonReorderer.reorderJson(jsonOutput, example);
      Set<String> standards = new HashSet<>(Arrays.asList("unitType",
      "isTechnology","costTurn","top", "left", "bottom", "right",
      "hpMax", "power", "rangeAttack","armorPierce","armorNormal"));
      Set<String> techs = new HashSet<>(Arrays.asList("unitType",
        "isTechnology","costTurn","top", "left", "bottom", "right"));
      Set<String> effects = new HashSet<>(Arrays.asList("unitType",
        "isTechnology"));

      Set<String> standardExtras= new HashSet<>(Arrays.asList("unitStance","className","remainingAction"
      ,"imgURI",  "name" ));

      // Chooses which key set is handed to cleanJson: effect affects take precedence over
      // technologies, which take precedence over standard units. A technology that also has
      // IS_EFFECT_AFFECT therefore gets the effects set.
      Set<String> toSkip= standards;
      if (ud.unitStatSheet.unit.isTechnology)
        {
        toSkip=techs;
        }
      if (ud.unitStatSheet.unit.hasSpecUnitActionByTrn(Unit.ESpecUnitAction.IS_EFFECT_AFFECT))
        {
        toSkip=effects;
        }
      // The facing direction is added to the extras set only when it is RIGHT.
      if (ud.unitStatSheet.unit.facingDirection==Unit.EFacingDirection.RIGHT)
        {
        standardExtras.add("facingDirection");
        }
      jsonOutput=JsonReorderer.cleanJson(jsonOutput, true, true, true,true,
      toSkip,standardExtras);

      // Compression and crop formatting
      jsonOutput = JsonReorderer.compressSelectedObjectArrays(jsonOutput);
      jsonOutput = JsonReorderer.inlineCropToRect(jsonOutput);
      jsonOutput = JsonReorderer.cleanTrnBonusList(jsonOutput);
      }
    return jsonOutput;
    }

  /**
   * Sends the form as a new unit. Names not starting with EFFECT_ must also have a put-after
   * entry, and every name must start with UNIT_, EFFECT_ or TECH_. For example "UNIT_X" with an
   * empty put-after field only gets a warning, while "EFFECT_X" skips the put-after check.
   */
  private void buttonSendUnitAsNew(View view)
    {
    Button btSend=(Button)view.findViewById(R.id.button_sendAsNew);
    btSend.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        String s=((EditText)view.findViewById(R.id.edit_currentUnitNameID)).getText().toString();
        if (!s.startsWith("EFFECT_"))
          {
          TextView edit_unitTypePutAfter=(TextView)view.findViewById(R.id.edit_unitTypePutAfter);
          String s1=edit_unitTypePutAfter.getText().toString();
          if (Tools.isStrEmpty(s1))
            {
            String title=Tools.tx("ZTS_Warning");
            VisualPack.showArtDialogSimpleMessage(getActivity(), title, "Please define where to put the unit in buildlist (before what existing unit)");
            return;
            }
          }
        if (s.startsWith("EFFECT_")||s.startsWith("UNIT_")||s.startsWith("TECH_"))
          {
          sendUnitUpdateOrAsNew(view, false);
          }
        else
          {
          String title=Tools.tx("ZTS_Warning");
          VisualPack.showArtDialogSimpleMessage(getActivity(), title, "Name must start with UNIT_ / EFFECT_ / TECH_");
          }
        }
      });
    }

  /**
   * Saves the form as a local draft after two refusals: effect affects, and names that resolve to
   * an existing non-draft unit type (-1 means the name is unknown). The drafts spinner is
   * refreshed afterwards, and a draft with no invalidity reason that is not a technology becomes
   * GameForm's selected modify-mode unit type.
   */
  private void buttonSaveUnitDraft(View view)
    {
    Button btSend=(Button)view.findViewById(R.id.button_saveDraft);
    btSend.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        formReadUnitFromForm(view);
        int unitType=FileHandling.translateUnitTypeNameToId(_ud.unitTypeName);

        if (_ud.unitStatSheet.unit.hasSpecUnitActionByTrn(Unit.ESpecUnitAction.IS_EFFECT_AFFECT))
          {
          String title=Tools.tx("ZTS_Warning");
          VisualPack.showArtDialogSimpleMessage(getActivity(), title, "Effect Affects can not be saved");
          return;
          }
        if (unitType!=-1 && !Unit.isUnitDraft(unitType))
          {
          String title=Tools.tx("ZTS_Warning");
          VisualPack.showArtDialogSimpleMessage(getActivity(), title, "You can not save with same name as an existing unit");
          }
        else
          {
          // The draft receives the result of ZTSPacket.Serializing.safeCopy(_ud) rather than _ud
          // itself.
          LocalUnitDrafts.UnitDraft draft = LocalUnitDrafts.addUnitDefinition((UnitDefinition) ZTSPacket.Serializing.safeCopy(_ud));
          loadListSavedDrafts(view);
          String title=Tools.tx("ZTS_Confirmation");
          String addtlMsg="";
          // An empty invalidityReason means the draft was processed without errors; otherwise the
          // reason is appended to the confirmation text, and the draft is still kept.
          if (Tools.isStrEmpty(draft.invalidityReason))
            {
            addtlMsg="Unit is usable in mapeditor from now";

            if (!draft.ud.unitStatSheet.unit.isTechnology)
              {
              GameForm.modifyUnitsModeSelectedUnitType=draft.localUnitTypeID;
              }
            }
          else
            {
            addtlMsg="Unit processing has ERRORS, Unit is usable in mapeditor\n\nbut had errors: \n"+draft.invalidityReason;
            }
          VisualPack.showArtDialogSimpleMessage(getActivity(), title, "Saved as: "+_ud.unitTypeName+"\n"+addtlMsg);
          }
        }
      });
    }

  /**
   * Filling the effect-affect list walks every effect file on a worker thread, so it only runs on
   * request.
   */
  private void buttonLoadUnitEffectAffectPopulate(View view)
    {
    Button btSend=(Button)view.findViewById(R.id.button_populateEffAff);
    btSend.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        loadListEffectAffects(view, getActivity());
        }
      });
    }

  /**
   * Loads the effect affect selected in the spinner after confirmation. The spinner position
   * indexes efAffItemsListed, which loadListEffectAffects fills in step with the spinner items;
   * the size check covers a list replaced by a later refresh.
   */
  private void buttonLoadEffectAffect(View view)
    {
    Button btSend=(Button)view.findViewById(R.id.button_loadEffAff);
    btSend.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        Spinner spinner=(Spinner)view.findViewById(R.id.spinner_unitEffAff);
        int pos=spinner.getSelectedItemPosition();
        if (pos>=0)
          {
          final ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
          artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
          artDialog.txtMsg.setText("Load Effect Affect?\n(all modification will be lost on the currently loaded one)");
          artDialog.btOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
              {
              if (efAffItemsListed.size()>pos)
                {
                formLoadUnitTypeToForm(efAffItemsListed.get(pos).id, view);
                }
              artDialog.cancel();
              }
            });
          artDialog.show();
          }
        }
      });
    }

  /**
   * Loads the selected saved draft after confirmation. The position indexes
   * LocalUnitDrafts.getListUds(), the same list loadListSavedDrafts used to build the spinner, and
   * the size check covers drafts removed since then.
   */
  private void buttonLoadUnitDraft(View view)
    {
    Button btSend=(Button)view.findViewById(R.id.button_loadDraft);
    btSend.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        Spinner spinner=(Spinner)view.findViewById(R.id.spinner_unitDrafts);
        int pos=spinner.getSelectedItemPosition();
        if (pos>=0)
          {
          final ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
          artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
          artDialog.txtMsg.setText("Load the saved item?\n(all modification will be lost on the currently loaded one)");
          artDialog.btOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
              {
              ArrayList<UnitDefinition> listUds=LocalUnitDrafts.getListUds();
              if (listUds.size()>pos)
                {
                formLoadUdToForm(view, listUds.get(pos), true);
                }
              artDialog.cancel();
              }
            });
          artDialog.show();
          }
        }
      });
    }

  /**
   * Reads and validates the form, builds the JSON with temporary ids, restores _ud, and sends the
   * result. Without picked images it sends one mail with a diff against the original unit; with
   * images it zips the attachments, uploads the zip and mails the returned URL.
   */
  private void sendUnitUpdateOrAsNew(View view, boolean update)
    {
    formReadUnitFromForm(view);

    if (checkOKBeforeSendUD())
      {
      int mainUDID=_ud.unitType;
      String mainUnitTypeNameTMP=_ud.unitTypeName;
      String mainUnitCopiedFrom=_ud.unitTypeCopiedFrom;

      // A new unit is written with unitType 0. An update of a unit that has a copied-from name is
      // written under that original name and id, so the JSON replaces the original type.
      if (!update)
        {
        _ud.unitType=0;
        }
      else if (!Tools.isStrEmpty(_ud.unitTypeCopiedFrom))
        {
        _ud.unitTypeName=_ud.unitTypeCopiedFrom;
        _ud.unitType=FileHandling.translateUnitTypeNameToId(_ud.unitTypeName);
        }
      String jsonUd=sendUnitEditGenerateJson(_ud, true);

      // Restores the real ids so the temporary values used only for the JSON do not stay in _ud.
      _ud.unitType=mainUDID;
      _ud.unitTypeName=mainUnitTypeNameTMP;
      _ud.unitTypeCopiedFrom=mainUnitCopiedFrom;

      // File name: an update with a copied-from name uses the original unit's file; everything
      // else uses the lower-cased type name plus ".json", e.g. "UNIT_FOO" gives "unit_foo.json".
      String mapname_main=update&&!Tools.isStrEmpty(_ud.unitTypeCopiedFrom)
        ? FileHandling.getFileNameOfUnitTypeID(FileHandling.translateUnitTypeNameToId(_ud.unitTypeCopiedFrom))
        : _ud.unitTypeName.toLowerCase()+".json";

      Log.e("UNITEDIT", "json:"+jsonUd);

      // Create JSON attachment
      String filename=mapname_main;
      Uri jsonUri=ZTSEmail.createJsonAttachmentFile(ZTSApplication.getContext(), jsonUd, filename);
      ZTSEmail.EmailAttachments attachments=new ZTSEmail.EmailAttachments(jsonUri);

      // Create a list to store image names
      ArrayList<String> imageNames=new ArrayList<>();

      boolean wasUriUsed=false;
      Ui.UiUnit.UiDefinition.UiVisual[] visuals=_ud.uiDefinition.visuals;
      if (visuals!=null&&_ud.uiDefinition.visuals.length>0)
        {
        // Every visual with a picked URI adds that document to the attachments and its imgName to
        // the upload note. imgURI is then cleared in _ud; the JSON was already built above, and
        // the row tags still hold the URI for the next form read.
        for (Ui.UiUnit.UiDefinition.UiVisual v : visuals)
          {
          if (!Tools.isStrEmpty(v.imgURI))
            {
            wasUriUsed=true;
            Uri uri=Uri.parse(v.imgURI);
            attachments.addUri(uri);
            imageNames.add(v.imgName); // Store the image name
            v.imgURI=null;
            }
          }
        }
      String sendMode;
      if (update)
        {
        sendMode="UPDATE:";
        }
      else
        {
        sendMode="";
        }
      // The diff treats null like "" and 0 and ignores text, placement and sound-pack paths, so
      // the mail body lists only changed stats and visuals.
      ToolsForAndroid.GsonDiff.Options diffOptions = new ToolsForAndroid.GsonDiff.Options();
      diffOptions.treatNullAndEmptyStringEqual = true;
      diffOptions.treatNullAndZeroEqual = true;
      diffOptions.ignorePaths.add("stringsName");
      diffOptions.ignorePaths.add("stringsDesc");
      diffOptions.ignorePaths.add("unitTypeCopiedFrom");
      diffOptions.ignorePaths.add("unitTypeCopiedFrom");
      diffOptions.ignorePaths.add("unitTypePutAfter");
      diffOptions.ignorePaths.add("requiresUE");
      diffOptions.ignorePaths.add("soundPacks");
      diffOptions.ignorePaths.add("soundDefinition.soundPacks");

      // mainUDID is the id before the temporary change, so a unit sent as new is compared with
      // whatever sample that id resolves to.
      UnitDefinition oldUd=UnitSamples.getSampleOnDemandLoadForUnitEdit(mainUDID);
      List<String> differences = ToolsForAndroid.GsonDiff.diff(oldUd,_ud, diffOptions);
      String differencesStr="Diffs:\n";
      for (String difference : differences)
        {
        differencesStr+=difference+"\n";
        }

      if (!wasUriUsed)
        {
        ZTSEmail.sendAnyEmail(getActivity(), new String[] { Defines.EMAIL_ZTS },Defines.APP_PREFIX+":UNIT_SND:"+sendMode+filename+":"+_ud.unitTypeName,
          differencesStr, attachments, ZTSPacket.ESendAnyEmailTypes.Message);
        }
      else
        {
        byte[] bytesZIP=null;
        try
          {
          // The zip holds the JSON attachment and every picked image, in attachment order.
          bytesZIP=ToolsFiles.compressMultipleUris(ZTSApplication.getContext(), attachments.uris);
          }
        catch (IOException e)
          {
          }
        if (bytesZIP!=null)
          {
          String addinfo=mapname_main;

          for (String name : imageNames)
            {
            addinfo+=", "+name;
            }
          // differencesStr is reassigned in the loop above, so the anonymous callback needs an
          // unchanging copy to capture.
          String differencesStrTMP=differencesStr;
          String sendModeTMP=sendMode;

          AssetUploadLogged.askAndSendFile(getActivity(), mapname_main+".zip", addinfo, AccountDataHandler.getLoggedPlayerGlobalID(), bytesZIP, new AssetUploadLogged.SendFileCallbackForUrl()
            {
            @Override
            public void onFinished(String urlAssetsPack, String error)
              {
              // The mail is only sent once the upload returned a URL; on an empty URL the error is
              // logged and shown instead.
              if (!Tools.isStrEmpty(urlAssetsPack))
                {
                ZTSEmail.sendAnyEmail(getActivity(), new String[] { Defines.EMAIL_ZTS },Defines.APP_PREFIX+":UNIT_SND:"+sendModeTMP+mapname_main+":"+_ud.unitTypeName+" logged",
                  differencesStrTMP+"\n "+urlAssetsPack, attachments, ZTSPacket.ESendAnyEmailTypes.Message);
                }
              else
                {
                Log.e("Logged map send", "Error:"+error);
                VisualPack.showArtDialogSimpleMessage(getActivity(), Tools.tx("ZTS_Warning"), "ERROR:"+error);
                }
              }
            });
          }
        }
      }
    }

  /**
   * Checks every visual for a valid file name and a non-null type, stopping at the first failure
   * and showing its message. A definition without visuals passes; formReadUnitFromFormVisuals
   * always leaves an empty array rather than null.
   */
  private boolean checkOKBeforeSendUD()
    {
    boolean isOK=true;
    String msg="";
    if (_ud!=null&&
          _ud.uiDefinition!=null&&
          _ud.uiDefinition.visuals!=null)
      {

      for (UiDefinition.UiVisual uiVisual : _ud.uiDefinition.visuals)
        {
        if (!Tools.isValidFilename(uiVisual.imgName))
          {
          isOK=false;
          msg=Tools.tx("unit_editor_wrong_image_name");
          break;
          }
        if (uiVisual.type==null)
          {
          isOK=false;
          msg=Tools.tx("unit_editor_wrong_image_type");
          break;
          }
        }
      }
    if (!isOK)
      {
      VisualPack.showArtDialogSimpleMessage(getActivity(), Tools.tx("ZTSWarning"), msg);
      }
    return isOK;
    }

  private void buttonSendUpdate(View view)
    {
    Button btSend=(Button)view.findViewById(R.id.button_sendUpdate);
    btSend.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        String s=((EditText)view.findViewById(R.id.edit_currentUnitNameID)).getText().toString();
        if (s.startsWith("EFFECT_")||s.startsWith("UNIT_")||s.startsWith("TECH_"))
          {
          sendUnitUpdateOrAsNew(view, true);
          }
        else
          {
          String title=Tools.tx("ZTS_Warning");
          VisualPack.showArtDialogSimpleMessage(getActivity(), title, "Name must start with UNIT_ / EFFECT_ / TECH_");
          }
        }
      });
    }
  //</editor-fold>

  //<editor-fold desc="ud transformations  -> form / form -> ud">
  private void formLoadUnitTypeToForm(int unitTypeID, View view)
    {
    UnitDefinition uiDraft=UnitSamples.getSampleOnDemandLoadForUnitEdit(unitTypeID);
    formLoadUdToForm(view, uiDraft, false);
    if (uiDraft!=null)
      {
      Unit sample=UnitSamples.getSample(unitTypeID);
      String unitName="";
      if (sample!=null)
        {
        unitName=sample.name();
        }
      EditText edit_stringsName=(EditText)view.findViewById(R.id.edit_stringsName);
      edit_stringsName.setText(unitName);
      String description=Unit.getDescriptiveTXT(uiDraft.unitTypeName, "");
      EditText edit_stringsDesc=(EditText)view.findViewById(R.id.edit_stringsDesc);
      edit_stringsDesc.setText(description);
      }
    }

  /**
   * True only while formLoadUdToForm is filling the form.
   */
  boolean isLoadRunning=false;
  /**
   * Fills the whole form from ud; a null ud leaves the form as it is.
   */
  private void formLoadUdToForm(View view, UnitDefinition ud, boolean isDraft)
    {
    if (ud!=null)
      {
      isLoadRunning=true;
      // _ud becomes ud (a saved draft's own copy), so later form reads write into it.
      if (isDraft) ud=(UnitDefinition) ZTSPacket.Serializing.safeCopy(ud);
      _ud=ud;
      Log.e("UNITEDIT", "1 Loading copied from:"+ud.unitType+" copyfrom:"+ud.unitTypeCopiedFrom);

      // readWriteForm fills all plain fields first; the fields it skips by name (sounds, arrows,
      // animations, decor sprites, weapon effects, lists and visuals) are then written by hand
      // below.
      readWriteForm(true, ud.unitStatSheet.unit, view);
      Log.e("UNITEDIT", "2 Loading copied from:"+ud.unitType+" copyfrom:"+ud.unitTypeCopiedFrom);

      // With no copied-from name the unit's own translated name is shown, and formReadUnitFromForm
      // reads this label back into unitTypeCopiedFrom. A loaded built-in unit therefore counts as
      // copied from itself, which makes an update target that unit.
      boolean isCopiedFrom=!Tools.isStrEmpty(ud.unitTypeCopiedFrom);

      if (isCopiedFrom)
        {
        TextView text_currentUnitName=(TextView)view.findViewById(R.id.text_currentUnitName);
        text_currentUnitName.setText(ud.unitTypeCopiedFrom);
        }
      else
        {
        TextView text_currentUnitName=(TextView)view.findViewById(R.id.text_currentUnitName);
        text_currentUnitName.setText(trn(ud.unitTypeName, ""));
        }
      EditText edit_currentUnitNameID=(EditText)view.findViewById(R.id.edit_currentUnitNameID);
      edit_currentUnitNameID.setText(ud.unitTypeName);
      TextView edit_unitTypePutAfter=(TextView)view.findViewById(R.id.edit_unitTypePutAfter);
      edit_unitTypePutAfter.setText(ud.unitTypePutAfter);

      EditText edit_stringsName=(EditText)view.findViewById(R.id.edit_stringsName);
      edit_stringsName.setText(ud.stringsName);

      EditText edit_stringsDesc=(EditText)view.findViewById(R.id.edit_stringsDesc);
      edit_stringsDesc.setText(ud.stringsDesc);

      EditText edit_unit_trnRequiresUE=(EditText)view.findViewById(R.id.edit_unit_trnRequiresUE);
      edit_unit_trnRequiresUE.setText(ud.requiresUE);

      EditText edit_move=(EditText)view.findViewById(R.id.autocomplete_trnDecorMoveSpriteID);
      edit_move.setText(ud.uiDefinition.trnDecorMoveSpriteID);

      EditText edit_attack=(EditText)view.findViewById(R.id.autocomplete_trnDecorAttackSpriteID);
      edit_attack.setText(ud.uiDefinition.trnDecorAttackSpriteID);

      EditText edit_mend=(EditText)view.findViewById(R.id.autocomplete_trnDecorMendSpriteID);
      edit_mend.setText(ud.uiDefinition.trnDecorMendSpriteID);

      EditText edit_spellcast=(EditText)view.findViewById(R.id.autocomplete_trnDecorSpellcastSpriteID);
      edit_spellcast.setText(ud.uiDefinition.trnDecorSpellcastSpriteID);

      EditText edit_CASE_DIE_animationDefs=(EditText)view.findViewById(R.id.autocomplete_CASE_DIE_animationDefs);
      edit_CASE_DIE_animationDefs.setText(ud.uiDefinition.getAnimTagsForCase(AnimationTagManager.CASE_DIE, true));

      EditText edit_CASE_ATKTYPE_animationDefs=(EditText)view.findViewById(R.id.autocomplete_CASE_ATKTYPE_animationDefs);
      edit_CASE_ATKTYPE_animationDefs.setText(ud.uiDefinition.getAnimTagsForCase(AnimationTagManager.CASE_ATTACK_TYPE, true));
      //<editor-fold desc="techs / effects translate hide">
      boolean isEffectHideOnly=false;
      boolean isTechHideOnly=false;
      isEffectHideOnly=ud.unitTypeName.startsWith("EFFECT_");
      isTechHideOnly=ud.unitTypeName.startsWith("TECH_");

      // Death animations are hidden for effects and technologies; attack-type animations only for
      // technologies.
      view.findViewById(R.id.ll_CASE_DIE_animationDefs).setVisibility(isEffectHideOnly||isTechHideOnly ? View.GONE : View.VISIBLE);
      view.findViewById(R.id.ll_CASE_ATKTYPE_animationDefs).setVisibility(isTechHideOnly ? View.GONE : View.VISIBLE);
      //</editor-fold>

      // Clear previous values for all sound types
      for (String soundType : soundTypes)
        {
        int editTextId=view.getResources().getIdentifier("autocomplete_"+soundType+"_soundPacks", "id", view.getContext().getPackageName());
        if (editTextId!=0)
          {
          EditText editText=(EditText)view.findViewById(editTextId);
          if (editText!=null)
            {
            editText.setText("");
            }
          }
        }

      // Load sound packs from SoundDefinition if present
      if (ud.soundDefinition!=null&&ud.soundDefinition.soundPacks!=null)
        {
        // soundTypes and soundEvents are parallel arrays: a pack whose event equals soundEvents[i]
        // goes into the field named after soundTypes[i]. Packs with events missing from
        // soundEvents are not shown and are lost on the next form read.
        for (Ui.UiUnit.SoundPacks soundPack : ud.soundDefinition.soundPacks)
          {
          for (int i=0; i<soundEvents.length; i++)
            {
            if (soundPack.soundEvent==soundEvents[i])
              {
              String soundType=soundTypes[i];
              int editTextId=view.getResources().getIdentifier("autocomplete_"+soundType+"_soundPacks", "id", view.getContext().getPackageName());
              if (editTextId!=0)
                {
                EditText editText=(EditText)view.findViewById(editTextId);
                if (editText!=null)
                  {
                  editText.setText(soundPack.packName);
                  }
                }
              break;
              }
            }
          }
        }

      // Clear previous values for all arrow sprite types
      for (Ui.UiUnit.EUnitSpriteFeatureTypes featureType : Ui.UiUnit.EUnitSpriteFeatureTypes.values())
        {
        int editTextId=view.getResources().getIdentifier("autocomplete_"+featureType.toString()+"_arrowSprites", "id", view.getContext().getPackageName());
        if (editTextId!=0)
          {
          EditText editText=(EditText)view.findViewById(editTextId);
          if (editText!=null)
            {
            editText.setText("");
            }
          }
        }

      // Load arrow sprites from ArrowSpriteDefinition if present
      if (ud.arrowSpriteDefinition!=null&&ud.arrowSpriteDefinition.arrowSprites!=null)
        {
        for (Ui.UiUnit.ArrowSprite arrowSprite : ud.arrowSpriteDefinition.arrowSprites)
          {
          for (Ui.UiUnit.EUnitSpriteFeatureTypes featureType : Ui.UiUnit.EUnitSpriteFeatureTypes.values())
            {
            if (arrowSprite.arrowType==featureType)
              {
              // Each feature type has at most one field, so a later arrow sprite of the same type
              // overwrites the earlier one.
              int editTextId=view.getResources().getIdentifier("autocomplete_"+featureType.toString()+"_arrowSprites", "id", view.getContext().getPackageName());
              if (editTextId!=0)
                {
                EditText editText=(EditText)view.findViewById(editTextId);
                if (editText!=null)
                  {
                  editText.setText(arrowSprite.spriteName);
                  }
                }
              break;
              }
            }
          }
        }
      String castNameDefaultSet="";
      String castNameOptionsSet="";
      String weaponSet="";
      // Only the spellcast and first weapon slots are shown; effects in other slots are not
      // displayed and are not rebuilt by formReadUnitFromForm.
      if (ud.unitStatSheet.unit.trnWeaponEffects!=null)
        {
        for (Unit.TrnWeaponEffect effect : ud.unitStatSheet.unit.trnWeaponEffects)
          {
          int weaponType=Unit.getSlotByName(effect.weaponSlot);
          // -3: spellcast slot, 1: first weapon slot
          if (weaponType==-3)
            {
            if (effect.effOptions!=null&&effect.effOptions.length>0)
              {
              // Cast options are shown as a translated comma list, the form that
              // delimitedToKeyList turns back into keys on read.
              castNameOptionsSet=keyListToDelimited(Arrays.asList(effect.effOptions));
              }
            castNameDefaultSet=effect.effDefault;
            }
          else if (weaponType==1)
            {
            if (effect.effDefault!=null)
              {
              weaponSet=trn(effect.effDefault, "");
              }
            }
          }
        }
      EditText editTextWeapon=(EditText)view.findViewById(R.id.autocomplete_trnWeaponEffects_Weapon);
      editTextWeapon.setText(weaponSet);
      EditText editTextCastOptions=(EditText)view.findViewById(R.id.autocomplete_trnWeaponEffects_Cast);
      editTextCastOptions.setText(castNameOptionsSet);
      EditText editTextCastDefault=(EditText)view.findViewById(R.id.autocomplete_trnWeaponEffects_CastDefault);
      editTextCastDefault.setText(castNameDefaultSet);

      // Clear and load expandable lists
      LinearLayout expandable_trnWalkTerrain=(LinearLayout)view.findViewById(R.id.expandable_trnWalkTerrain);
      // Rows and the reference field are reset before loading so no rows from the previous unit
      // remain.
      expandable_trnWalkTerrain.removeAllViews();
      EditText unit_refW=(EditText)view.findViewById(R.id.unit_refW_trnWalkTerrain);
      unit_refW.setText("");
      if (ud.unitStatSheet.unit.trnWalkTerrain!=null&&ud.unitStatSheet.unit.trnWalkTerrain.length>0)
        {
        for (Unit.WalkTerrain walkTerrain : ud.unitStatSheet.unit.trnWalkTerrain)
          {
          // An entry with copyFromUnitTerrain fills the reference field instead of creating a row;
          // with several such entries the last one wins.
          if (ZTSPacket.isStrEmpty(walkTerrain.copyFromUnitTerrain))
            {
            subListAddNewItem(expandable_trnWalkTerrain, walkTerrain.terrainType, ""+walkTerrain.modifier, itemsTerrainGroups);
            }
          else
            {
            EditText et=(EditText)view.findViewById(R.id.unit_refW_trnWalkTerrain);
            String transformed=trn(walkTerrain.copyFromUnitTerrain, "");
            et.setText(transformed);
            }
          }
        }

      LinearLayout expandable_trnEffectAffectTurnsLeft=(LinearLayout)view.findViewById(R.id.expandable_trnEffectAffectTurnsLeft);
      expandable_trnEffectAffectTurnsLeft.removeAllViews();
      if (ud.unitStatSheet.unit.trnEffectAffectTurnsLeft!=null&&ud.unitStatSheet.unit.trnEffectAffectTurnsLeft.length>0)
        {
        for (String turnEffectLeft : ud.unitStatSheet.unit.trnEffectAffectTurnsLeft)
          {
          String turn="";
          String effect="";
          try
            {
            // Entries are stored as "turns:effect". "3:KEY" gives a row with the translated KEY
            // and the number 3; an entry without ":" throws on split[1] and is logged and skipped.
            String[] split=turnEffectLeft.split(":");
            turn=split[0];
            effect=split[1];
            effect=trn(effect, "");
            subListAddNewItem(expandable_trnEffectAffectTurnsLeft, effect, ""+turn, itemsEffects);
            }
          catch (Exception e)
            {
            Log.e("UNIT_EDIT", "Error on loading trnEffectAffectTurnsLeft:"+e);
            }
          }
        }

      LinearLayout expandable_trnBonusList=(LinearLayout)view.findViewById(R.id.expandable_trnBonusList);
      expandable_trnBonusList.removeAllViews();
      EditText unit_refB=(EditText)view.findViewById(R.id.unit_refB_trnBonusList);
      unit_refB.setText("");
      if (ud.unitStatSheet.unit.trnBonusList!=null&&ud.unitStatSheet.unit.trnBonusList.length>0)
        {
        for (Bonus bonus : ud.unitStatSheet.unit.trnBonusList)
          {
          // A bonus that copies from another unit fills the reference field. Other bonuses only
          // get a row when their unit list has categories, so bonuses defined only by unit types
          // are not shown and are dropped on the next read.
          if (ZTSPacket.isStrEmpty(bonus.copyFromUnitBonus))
            {
            if (bonus!=null&&bonus.unitList!=null&&bonus.unitList.categories!=null&&bonus.unitList.categories.length>0)
              {
              subListAddNewItemMultiUnits(expandable_trnBonusList, keyListToDelimited(Arrays.asList(bonus.unitList.categories)), ""+(bonus.modifier), ""+(bonus.modifierValue));
              }
            }
          else
            {
            String transformed=trn(bonus.copyFromUnitBonus, "");
            EditText et=(EditText)view.findViewById(R.id.unit_refB_trnBonusList);
            et.setText(transformed);
            }
          }
        }

      LinearLayout expandable_visuals=(LinearLayout)view.findViewById(R.id.expandable_visuals);
      expandable_visuals.removeAllViews();
      if (ud.uiDefinition.visuals!=null&&ud.uiDefinition.visuals.length>0)
        {
        for (Ui.UiUnit.UiDefinition.UiVisual visual : ud.uiDefinition.visuals)
          {
          // Each saved visual becomes one row, in array order; that order matters later because
          // construction visuals inherit from a DEFAULT row above them.
          subListAddNewItemVisuals(expandable_visuals, visual);
          }
        }
      setVisibilityOfComponents(view, ud);
      isLoadRunning=false;
      }
    }

  /**
   * The hp, hp-percent and max-hp-percent rows are shown only for technologies and hidden for
   * units.
   */
  private void setVisibilityOfComponents(View view, UnitDefinition ud)
    {
    boolean isTech=ud.unitStatSheet.unit.isTechnology;
    LinearLayout ll_hp = (LinearLayout)view.findViewById(R.id.ll_hp);
    ll_hp.setVisibility(isTech?View.VISIBLE:View.GONE);
    LinearLayout ll_hpPercent = (LinearLayout)view.findViewById(R.id.ll_hpPercent);
    ll_hpPercent.setVisibility(isTech?View.VISIBLE:View.GONE);
    LinearLayout ll_hpMaxPercent = (LinearLayout)view.findViewById(R.id.ll_hpMaxPercent);
    ll_hpMaxPercent.setVisibility(isTech?View.VISIBLE:View.GONE);
    }

  //</editor-fold>

  //<editor-fold desc="items / layouts / all dynamic item creation">
  private void subListAddNewItem(LinearLayout mainLayout, String name0, String number1, ArrayList<String> listNames)
    {
    View subItem=LayoutInflater.from(getActivity()).inflate(R.layout.unit_editor_itemview_value_and_list, mainLayout, false);
    final AutoCompleteTextView autocomplete_subitem=(AutoCompleteTextView)subItem.findViewById(R.id.autocomplete_subitem);
    autocomplete_subitem.setText(name0);

    EditText number_subitem=(EditText)subItem.findViewById(R.id.number_subitem);
    number_subitem.setText(number1);

    Button button_subitem=(Button)subItem.findViewById(R.id.button_subitem);
    setupAnyAutoCompleteComponent(autocomplete_subitem, button_subitem, listNames);

    View button_del_subitem=subItem.findViewById(R.id.button_del_subitem);
    button_del_subitem.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        mainLayout.removeView(subItem);
        }
      });

    mainLayout.addView(subItem);
    }

  /**
   * Like subListAddNewItem, but the field takes a comma list of categories from itemsCategories
   * plus two numbers; the second number field is optional in the layout and is skipped when
   * absent.
   */
  private void subListAddNewItemMultiUnits(LinearLayout mainLayout, String name0, String number1, String number2)
    {
    View subItem=LayoutInflater.from(getActivity()).inflate(R.layout.unit_editor_itemview_value_and_multilist, mainLayout, false);
    final AutoCompleteTextView autocomplete_subitem=(AutoCompleteTextView)subItem.findViewById(R.id.autocomplete_subitem);
    autocomplete_subitem.setText(name0);

    EditText number_subitem=(EditText)subItem.findViewById(R.id.number_subitem);
    number_subitem.setText(number1);

    EditText number_subitem2=(EditText)subItem.findViewById(R.id.number_subitem2);
    if (number_subitem2!=null)
      {
      number_subitem2.setText(number2);
      }

    Button button_subitem=(Button)subItem.findViewById(R.id.button_subitem);
    setupAnyAutoCompleteComponent(autocomplete_subitem, button_subitem, itemsCategories);

    View button_del_subitem=subItem.findViewById(R.id.button_del_subitem);
    button_del_subitem.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        mainLayout.removeView(subItem);
        }
      });

    mainLayout.addView(subItem);
    }

  /**
   * Adds one visual row. Delete asks first, the pick button launches the document picker for this
   * row, and a non-null visual fills the picture and every field from saved values.
   */
  private void subListAddNewItemVisuals(LinearLayout mainLayout, Ui.UiUnit.UiDefinition.UiVisual visual)
    {
    View subItem=LayoutInflater.from(getActivity()).inflate(R.layout.unit_editor_itemview_visuals, mainLayout, false);
    View button_del_subitem=subItem.findViewById(R.id.button_del_subitem);
    button_del_subitem.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        final ArtDialog artDialog=ArtDialog.makeArtDialog(getActivity());
        artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
        artDialog.txtMsg.setText("Are you sure you want to delete?");
        artDialog.btOK.setOnClickListener(new View.OnClickListener()
          {
          @Override
          public void onClick(View v)
            {
            mainLayout.removeView(subItem);
            artDialog.cancel();
            }
          });
        artDialog.show();
        }
      });

    View btPickImage=subItem.findViewById(R.id.button_UiVisual_imgName);
    btPickImage.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // Store the current target view
        currentTargetView=subItem;

        // Create an Intent to open the file picker
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI whose read permission
        // can be persisted, which the picker callback relies on.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Launch the file picker
        filePickerLauncher.launch(Intent.createChooser(intent, "Select Image"));
        }
      });

    if (visual!=null)
      {
      // A saved URI takes precedence over an asset name; with neither, the row has no picture and
      // no size tags.
      if (!Tools.isStrEmpty(visual.imgURI))
        {
        visualShowImageByUri(subItem, Uri.parse(visual.imgURI));
        }
      else if (!Tools.isStrEmpty(visual.imgName))
        {
        visualShowImageByAssetImage(subItem, visual.imgName);
        }

      EditText edit_UiVisual_animBlocksTillFrameNr=(EditText)subItem.findViewById(R.id.edit_UiVisual_animBlocksTillFrameNr);
      edit_UiVisual_animBlocksTillFrameNr.setText(""+visual.animBlocksTillFrameNr);

      EditText edit_UiVisual_animLoopCount=(EditText)subItem.findViewById(R.id.edit_UiVisual_animLoopCount);
      edit_UiVisual_animLoopCount.setText(""+visual.animLoopCount);

      EditText edit_UiVisual_autoSpriteShift=(EditText)subItem.findViewById(R.id.edit_UiVisual_autoSpriteShift);
      edit_UiVisual_autoSpriteShift.setText(""+visual.autoSpriteShift);

      EditText edit_UiVisual_imgColumns=(EditText)subItem.findViewById(R.id.edit_UiVisual_imgColumns);
      edit_UiVisual_imgColumns.setText(""+visual.imgColumns);

      EditText edit_UiVisual_typeExtra=(EditText)subItem.findViewById(R.id.edit_UiVisual_typeExtra);
      edit_UiVisual_typeExtra.setText(""+visual.typeExtra);

      // A missing type is shown as DEFAULT, so reading the row back yields DEFAULT rather than
      // null.
      UiDefinition.EUiVisualType type=visual.type;
      if (type==null)
        {
        type=UiDefinition.EUiVisualType.DEFAULT;
        }
      AutoCompleteTextView autocomplete_UiVisual_type=(AutoCompleteTextView)subItem.findViewById(R.id.autocomplete_UiVisual_type);
      autocomplete_UiVisual_type.setText(""+type.toString());

      EditText edit_UiVisual_shiftIndicatorsDown=(EditText)subItem.findViewById(R.id.edit_UiVisual_shiftIndicatorsDown);
      edit_UiVisual_shiftIndicatorsDown.setText(""+visual.shiftIndicatorsDown);

      EditText autocomplete_UiVisual_type_typeExtraString=(EditText)subItem.findViewById(R.id.edit_UiVisual_types_typeExtraString);
      autocomplete_UiVisual_type_typeExtraString.setText(transformVisualTypesToForm(visual.types));

      EditText edit_UiVisual_animFramePreDelayRandom=(EditText)subItem.findViewById(R.id.edit_UiVisual_animFramePreDelayRandom);
      edit_UiVisual_animFramePreDelayRandom.setText(transformVisualPreDelaysToForm(visual.animFramePreDelayRandom));

      EditText edit_UiVisual_animFrameDurations=(EditText)subItem.findViewById(R.id.edit_UiVisual_animFrameDurations);
      edit_UiVisual_animFrameDurations.setText(transformVisualFormDurationsToForm(visual.animFrameDuration, visual.animFrameDurations));

      // Overlap comes from the image parts when present, e.g. an OVERLAPS part with crop bottom 2T
      // gives 2; otherwise OVERLAP_1x2 means 1, and anything else 0.
      int imgUnitOverlapAbove=0;
      if (visual.imageDefParts!=null)
        {
        imgUnitOverlapAbove=detectUnitOverlapAndHeight(visual.imageDefParts, Defines.MAP_TILE_PIXELS);
        Log.e("UNITEDIT", "overlap:"+imgUnitOverlapAbove);
        }
      else if (visual.imageDefShort==UiVisual.EImageDefShort.OVERLAP_1x2)
        {
        imgUnitOverlapAbove=1;
        }

      EditText edit_UiVisual_overlapAbove=(EditText)subItem.findViewById(R.id.edit_UiVisual_overlapAbove);
      edit_UiVisual_overlapAbove.setText(""+imgUnitOverlapAbove);
      }

    AutoCompleteTextView autocomplete_UiVisual_type=(AutoCompleteTextView)subItem.findViewById(R.id.autocomplete_UiVisual_type);
    Button autocomplete_UiVisual_type_bt=(Button)subItem.findViewById(R.id.button_UiVisual_type);
    // Type suggestions are attached to both new and loaded rows, after any saved type text has
    // been set.
    setupAnyAutoCompleteComponent(autocomplete_UiVisual_type, autocomplete_UiVisual_type_bt, itemsVisualTypes);

    mainLayout.addView(subItem);
    }

  /**
   * Returns how many tiles the lowest OVERLAPS crop reaches: the largest bottom of an OVERLAPS
   * part divided by tileSize with integer division. With tileSize 64, an OVERLAPS crop
   * (0,0,64,128) gives 2, which matches what formReadUnitFromFormVisuals builds for overlap 2. No
   * parts, no crops or no OVERLAPS part gives 0; parts without a crop are ignored.
   */
  public static int detectUnitOverlapAndHeight(Ui.UiUnit.UiDefinition.UiImageDefPart[] parts, int tileSize)
    {
    if (parts==null||parts.length==0)
      {
      return 0;
      }

    int maxRow=0; // Track the greatest row (proxy for lowest position)
    int maxOverlapRow=0; // Track greatest row for OVERLAP layer
    int minRow=Integer.MAX_VALUE; // Track minimum row

    // Iterate through parts to find greatest rows and check OVERLAP layer
    for (Ui.UiUnit.UiDefinition.UiImageDefPart part : parts)
      {
      Rect rect=part.cropToRect;
      if (rect==null)
        {
        continue;
        }

      // Track greatest row (based on cropToRect.bottom)
      maxRow=Math.max(maxRow, rect.bottom);
      // Track minimum row (based on cropToRect.top)
      minRow=Math.min(minRow, rect.top);

      // Track greatest row for OVERLAP layer
      if (part.layer==ETargetedLayers.OVERLAPS)
        {
        maxOverlapRow=Math.max(maxOverlapRow, rect.bottom);
        }
      }

    // Calculate total rows touched and overlap rows
    int totalRows=maxRow/tileSize;
    int overlapRows=maxOverlapRow/tileSize;

    return overlapRows;
    }

  /**
   * Splits a comma list into the first duration and the rest. "100, 50,80" gives animFrameDuration
   * 100 and animFrameDurations [50,80]; "100" gives 100 and an empty array; ", ," gives 0 and
   * null. Blank input, or any token that is not a whole number, returns without touching the
   * visual.
   */
  private void transformVisualFormDurationsFromForm(String input, Ui.UiUnit.UiDefinition.UiVisual visual)
    {
    if (input==null||input.trim().isEmpty())
      {
      return;
      }
    String[] parts=input.split(",");
    List<Long> list=new ArrayList<>();
    Integer firstValue=null;

    for (String part : parts)
      {
      String trimmed=part.trim();
      if (trimmed.isEmpty())
        {
        continue;
        }
      try
        {
        long val=Long.parseLong(trimmed);
        if (firstValue==null)
          {
          // The first value is narrowed from long to int, so numbers beyond int range wrap.
          firstValue=(int)val;
          }
        else
          {
          list.add(val);
          }
        }
      catch (NumberFormatException e)
        {
        return;
        }
      }
    if (firstValue!=null)
      {
      int safeInt=firstValue;
      long[] safeArray;
      if (list.isEmpty())
        {
        safeArray=new long[0];
        }
      else
        {
        safeArray=new long[list.size()];
        for (int i=0; i<list.size(); i++)
          {
          safeArray[i]=list.get(i);
          }
        }
      visual.animFrameDuration=safeInt;
      visual.animFrameDurations=safeArray;
      }
    else
      {
      visual.animFrameDuration=0;
      visual.animFrameDurations=null;
      }
    }

  /**
   * Inverse of transformVisualFormDurationsFromForm: duration 100 with [50,80] gives "100,50,80".
   * A null duration and no durations give "".
   */
  private String transformVisualFormDurationsToForm(Integer animFrameDuration, long[] animFrameDurations)
    {
    StringBuilder sb=new StringBuilder();
    if (animFrameDuration!=null)
      {
      sb.append(animFrameDuration);
      }
    if (animFrameDurations!=null&&animFrameDurations.length>0)
      {
      for (int i=0; i<animFrameDurations.length; i++)
        {
        if (sb.length()>0)
          {
          sb.append(",");
          }
        sb.append(animFrameDurations[i]);
        }
      }
    return sb.toString();
    }

  /**
   * Parses comma-separated integers. Bad tokens are skipped silently, so "10, x, 20" gives
   * [10,20]; blank input or no valid number gives null.
   */
  private int[] transformVisualPreDelaysFromForm(String input)
    {
    if (input==null||input.trim().isEmpty())
      {
      return null;
      }

    List<Integer> list=new ArrayList<>();
    String[] parts=input.split(",");
    for (String part : parts)
      {
      String trimmed=part.trim();
      if (trimmed.isEmpty())
        {
        continue;
        }
      try
        {
        int val=Integer.parseInt(trimmed);
        list.add(val);
        }
      catch (NumberFormatException ignored)
        {
        }
      }
    if (list.isEmpty())
      {
      return null;
      }
    int[] result=new int[list.size()];
    for (int i=0; i<list.size(); i++)
      {
      result[i]=list.get(i);
      }
    return result;
    }

  /**
   * Joins with commas and no spaces, e.g. [10,20] gives "10,20"; null or empty gives "".
   */
  private String transformVisualPreDelaysToForm(int[] values)
    {
    if (values==null||values.length==0)
      {
      return "";
      }
    StringBuilder sb=new StringBuilder();
    for (int i=0; i<values.length; i++)
      {
      if (i>0)
        {
        sb.append(",");
        }
      sb.append(values[i]);
      }
    return sb.toString();
    }

  /**
   * Each "/"-separated token becomes a UiVisualType carrying mainType and the token as
   * typeExtraString. "a / b" gives two entries "a" and "b"; blank input or only slashes gives
   * null.
   */
  private Ui.UiUnit.UiDefinition.UiVisualType[] transformVisualTypesFromForm(String input, Ui.UiUnit.UiDefinition.EUiVisualType mainType)
    {
    if (input==null||input.trim().isEmpty())
      {
      return null;
      }

    String[] parts=input.split("/");
    List<Ui.UiUnit.UiDefinition.UiVisualType> list=new ArrayList<>();
    for (String part : parts)
      {
      String trimmed=part.trim();
      if (!trimmed.isEmpty())
        {
        Ui.UiUnit.UiDefinition.UiVisualType visualType=new Ui.UiUnit.UiDefinition.UiVisualType();
        visualType.type=mainType;
        visualType.typeExtraString=trimmed;
        list.add(visualType);
        }
      }
    if (list.isEmpty())
      {
      return null;
      }
    return list.toArray(new Ui.UiUnit.UiDefinition.UiVisualType[0]);
    }

  /**
   * Joins the typeExtraString values with "/", the separator transformVisualTypesFromForm splits
   * on.
   */
  private String transformVisualTypesToForm(Ui.UiUnit.UiDefinition.UiVisualType[] visualTypes)
    {
    if (visualTypes==null||visualTypes.length==0)
      {
      return "";
      }
    StringBuilder sb=new StringBuilder();
    for (int i=0; i<visualTypes.length; i++)
      {
      if (sb.length()>0)
        {
        sb.append("/");
        }
      sb.append(visualTypes[i].typeExtraString);
      }
    return sb.toString();
    }
  /**
   * Writes the whole form into _ud, creating it with empty parts when nothing has been loaded.
   * Plain fields go through readWriteForm; name texts, sounds, arrows, weapon effects, the three
   * row lists and the visuals are read by hand. Empty sections become null so they do not appear
   * in the JSON.
   */
  private void formReadUnitFromForm(View view)
    {
    if (_ud==null)
      {
      _ud=new UnitDefinition();
      _ud.uiDefinition=new UiDefinition();
      _ud.unitStatSheet=new UnitStatSheet();
      _ud.soundDefinition=new SoundDefinition();
      _ud.arrowSpriteDefinition=new ArrowSpriteDefinition();
      }

    UnitDefinition ud=_ud;
    readWriteForm(false, _ud.unitStatSheet.unit, view);
    //<editor-fold desc="common translates">
    ud.unitTypeName=((EditText)view.findViewById(R.id.edit_currentUnitNameID)).getText().toString();

    ud.stringsName=((EditText)view.findViewById(R.id.edit_stringsName)).getText().toString();
    ud.stringsDesc=((EditText)view.findViewById(R.id.edit_stringsDesc)).getText().toString();

    // The copied-from name comes from the label set by formLoadUdToForm, translated back to a key.
    ud.unitTypeCopiedFrom=trnToKey(((TextView)view.findViewById(R.id.text_currentUnitName)).getText().toString());
    ud.unitTypePutAfter=((TextView)view.findViewById(R.id.edit_unitTypePutAfter)).getText().toString();

    //transfer ue requires
    {
    // The comma list of unit names becomes keys joined by "," without spaces; an empty field
    // leaves "".
    ud.requiresUE="";
    TextView edit_unit_trnRequiresUE=((TextView)view.findViewById(R.id.edit_unit_trnRequiresUE));
    String unitNamesRequiresComma=edit_unit_trnRequiresUE.getText().toString();
    ArrayList<String> requiresKey=delimitedToKeyList(unitNamesRequiresComma);
    if (requiresKey.size()>0)
      {
      String requiresCommasStr=String.join(",", requiresKey);
      ud.requiresUE=requiresCommasStr;
      }
    }
    ud.uiDefinition.trnDecorMoveSpriteID=((EditText)view.findViewById(R.id.autocomplete_trnDecorMoveSpriteID)).getText().toString();
    ud.uiDefinition.trnDecorAttackSpriteID=((EditText)view.findViewById(R.id.autocomplete_trnDecorAttackSpriteID)).getText().toString();
    ud.uiDefinition.trnDecorMendSpriteID=((EditText)view.findViewById(R.id.autocomplete_trnDecorMendSpriteID)).getText().toString();
    ud.uiDefinition.trnDecorSpellcastSpriteID=((EditText)view.findViewById(R.id.autocomplete_trnDecorSpellcastSpriteID)).getText().toString();

    // Trailing commas left by the token dropdown are removed, so "a, b," is stored as "a, b".
    String ctags=((EditText)view.findViewById(R.id.autocomplete_CASE_DIE_animationDefs)).getText().toString().trim();
    ctags=(ctags.endsWith(","))?ctags.substring(0, ctags.length()-1).trim():ctags;
    ud.uiDefinition.setAnimTagsForCase(AnimationTagManager.CASE_DIE, ctags);

    ctags=((EditText)view.findViewById(R.id.autocomplete_CASE_ATKTYPE_animationDefs)).getText().toString().trim();
    ctags=(ctags.endsWith(","))?ctags.substring(0, ctags.length()-1).trim():ctags;
    ud.uiDefinition.setAnimTagsForCase(AnimationTagManager.CASE_ATTACK_TYPE, ctags);

    // One pack per non-empty sound field, with soundEvents[i] paired to soundTypes[i]. When every
    // field is blank, soundDefinition becomes null.
    ArrayList<SoundPacks> packs=new ArrayList<>();
    boolean hasCollectedAtleastOne=false;
    for (int i=0; i<soundTypes.length; i++)
      {
      String soundType=soundTypes[i];
      int editTextId=view.getResources().getIdentifier("autocomplete_"+soundType+"_soundPacks", "id", view.getContext().getPackageName());
      if (editTextId!=0)
        {
        EditText editText=(EditText)view.findViewById(editTextId);
        if (editText!=null)
          {
          String value=editText.getText().toString().trim();
          if (!ZTSPacket.isStrEmpty(value))
            {
            hasCollectedAtleastOne=true;
            SoundPacks pack=new SoundPacks();
            pack.soundEvent=soundEvents[i];
            pack.packName=value;
            packs.add(pack);
            }
          }
        }
      }

    if (hasCollectedAtleastOne)
      {
      if (ud.soundDefinition==null)
        {
        ud.soundDefinition=new SoundDefinition();
        }
      ud.soundDefinition.soundPacks=packs.toArray(new SoundPacks[0]);
      }
    else
      {
      ud.soundDefinition=null; // Null if empty or all fields blank
      }

    // One arrow sprite per non-empty feature field; all blank makes arrowSpriteDefinition null.
    ArrayList<ArrowSprite> spritesList = new ArrayList<>();
    hasCollectedAtleastOne=false;

    // Iterate over all EUnitSpriteFeatureTypes
    for (Ui.UiUnit.EUnitSpriteFeatureTypes featureType : Ui.UiUnit.EUnitSpriteFeatureTypes.values())
      {
      String viewIdName = "autocomplete_"+featureType.toString()+"_arrowSprites";
      int editTextId = view.getResources().getIdentifier(viewIdName, "id", view.getContext().getPackageName());
      if (editTextId != 0)
        {
        EditText editText = (EditText) view.findViewById(editTextId);
        if (editText != null)
          {
          String spriteName = editText.getText().toString().trim();
          if (!ZTSPacket.isStrEmpty(spriteName))
            {
            hasCollectedAtleastOne = true;
            ArrowSprite arrowSprite = new ArrowSprite();
            arrowSprite.arrowType = featureType;
            arrowSprite.spriteName = spriteName;
            spritesList.add(arrowSprite);
            }
          }
        }
      }

    if (hasCollectedAtleastOne)
      {
      if (ud.arrowSpriteDefinition == null)
        {
        ud.arrowSpriteDefinition = new Ui.UiUnit.ArrowSpriteDefinition();
        }
      ud.arrowSpriteDefinition.arrowSprites = spritesList.toArray(new ArrowSprite[0]);
      }
    else
      {
      ud.arrowSpriteDefinition = null;
      }

    String weaponNameSet="";
    String castNameDefaultSet = ((EditText)view.findViewById(R.id.autocomplete_trnWeaponEffects_CastDefault)).getText().toString();
    String castNameOptionsSet = ((EditText)view.findViewById(R.id.autocomplete_trnWeaponEffects_Cast)).getText().toString();
    ArrayList<String> castNameOptions = delimitedToKeyList(castNameOptionsSet);
    weaponNameSet = ((EditText)view.findViewById(R.id.autocomplete_trnWeaponEffects_Weapon)).getText().toString();

    // Counts how many of the two slots have content: the weapon field, and a non-empty cast option
    // list. A cast default without any options is not saved.
    int collectedEffects=0;
    if (!Tools.isStrEmpty(weaponNameSet))
      {
      collectedEffects++;
      }
    if (castNameOptions.size()>0)
      {
      collectedEffects++;
      }

    if (collectedEffects==0)
      {
      ud.unitStatSheet.unit.trnWeaponEffects=null;
      }
    else
      {
      ArrayList<TrnWeaponEffect> weaponEffects=new ArrayList<>();
      // The weapon goes to slot WP_1 with only a default effect; the spellcast slot gets the
      // default and the option keys.
      if (!Tools.isStrEmpty(weaponNameSet))
        {
        TrnWeaponEffect weaponEffect=new TrnWeaponEffect();
        weaponEffect.weaponSlot="WEAPON_EFFECT_SLOT_WP_1";
        weaponEffect.effOptions = null;
        weaponEffect.effDefault=trnToKey(weaponNameSet);
        weaponEffects.add(weaponEffect);
        }
      if (castNameOptions.size()>0)
        {
        TrnWeaponEffect spellcastEffect=new TrnWeaponEffect();
        spellcastEffect.weaponSlot="WEAPON_EFFECT_SLOT_SPELLCAST";
        spellcastEffect.effDefault=trnToKey(castNameDefaultSet);
        spellcastEffect.effOptions=castNameOptions.toArray(new String[0]);
        weaponEffects.add(spellcastEffect);
        }
      ud.unitStatSheet.unit.trnWeaponEffects=weaponEffects.toArray(new Unit.TrnWeaponEffect[0]);
      }

    // Expandable lists
    ArrayList<Unit.WalkTerrain> walkList=new ArrayList<>();
    LinearLayout expandable_trnWalkTerrain=(LinearLayout)view.findViewById(R.id.expandable_trnWalkTerrain);

    String unit_refW_trnWalkTerrain=((EditText)view.findViewById(R.id.unit_refW_trnWalkTerrain)).getText().toString();
    // A reference entry is stored first, with an empty terrain and modifier 0, and only
    // copyFromUnitTerrain set.
    if (!ZTSPacket.isStrEmpty(unit_refW_trnWalkTerrain))
      {
      WalkTerrain walkTerrain=new WalkTerrain("", 0);
      walkTerrain.copyFromUnitTerrain=trnToKey(unit_refW_trnWalkTerrain);
      walkList.add(walkTerrain);
      }

    for (int i=0; i<expandable_trnWalkTerrain.getChildCount(); i++)
      {
      View subItem=expandable_trnWalkTerrain.getChildAt(i);
      String number=((EditText)subItem.findViewById(R.id.number_subitem)).getText().toString();
      String name=((AutoCompleteTextView)subItem.findViewById(R.id.autocomplete_subitem)).getText().toString();
      // Rows whose number does not parse are dropped.
      float modifier;
      try
        {
        modifier=Float.parseFloat(number);
        }
      catch (NumberFormatException e)
        {
        continue;
        }
      walkList.add(new WalkTerrain(name, modifier));
      }
    if (walkList.size()>0)
      {
      ud.unitStatSheet.unit.trnWalkTerrain=walkList.toArray(new WalkTerrain[0]);
      }
    else
      {
      ud.unitStatSheet.unit.trnWalkTerrain=null;
      }

    ArrayList<String> listEffects=new ArrayList<>();
    LinearLayout expandable_trnEffectAffectTurnsLeft=(LinearLayout)view.findViewById(R.id.expandable_trnEffectAffectTurnsLeft);
    for (int i=0; i<expandable_trnEffectAffectTurnsLeft.getChildCount(); i++)
      {
      View subItem=expandable_trnEffectAffectTurnsLeft.getChildAt(i);
      String number=((EditText)subItem.findViewById(R.id.number_subitem)).getText().toString();
      String effect_key=((AutoCompleteTextView)subItem.findViewById(R.id.autocomplete_subitem)).getText().toString();
      String effect = trnToKey(effect_key);
      // Only the text before the first dot is kept as turns, so "3.7" becomes "3" and the entry
      // "3:KEY"; rows with an empty effect or number are skipped.
      String turns=number.split("\\.")[0];

      if (!Tools.isStrEmpty(effect)&&!Tools.isStrEmpty(turns))
        {
        listEffects.add(turns+":"+effect);
        }
      }

    if (listEffects.size()>0)
      {
      ud.unitStatSheet.unit.trnEffectAffectTurnsLeft=listEffects.toArray(new String[0]);
      }
    else
      {
      ud.unitStatSheet.unit.trnEffectAffectTurnsLeft=null;
      }

    ArrayList<Bonus> listBonuses=new ArrayList<>();
    LinearLayout expandable_trnBonusList=(LinearLayout)view.findViewById(R.id.expandable_trnBonusList);

    String unit_refB_trnBonusList=((EditText)view.findViewById(R.id.unit_refB_trnBonusList)).getText().toString().trim();
    // The reference bonus carries only copyFromUnitBonus and no unit list.
    if (!ZTSPacket.isStrEmpty(unit_refB_trnBonusList))
      {
      Bonus bonus=new Bonus();
      bonus.copyFromUnitBonus=trnToKey(unit_refB_trnBonusList);
      bonus.unitList=null;
      listBonuses.add(bonus);
      }
    for (int i=0; i<expandable_trnBonusList.getChildCount(); i++)
      {
      View subItem=expandable_trnBonusList.getChildAt(i);
      String modifier=((EditText)subItem.findViewById(R.id.number_subitem)).getText().toString();
      String modifierValue=((EditText)subItem.findViewById(R.id.number_subitem2)).getText().toString();
      String unitlistraw=((MultiAutoCompleteTextView)subItem.findViewById(R.id.autocomplete_subitem)).getText().toString();
      // Rows with an empty category field are skipped. Modifiers that do not parse become 0, and
      // only categories are stored, with unitTypes and excludeUnitTypes null.
      if (!ZTSPacket.isStrEmpty(unitlistraw))
        {
        Bonus bonus=new Bonus();
        bonus.copyFromUnitBonus=null;
        try
          {
          bonus.modifier=Float.parseFloat(modifier);
          }
        catch (Exception e)
          {
          bonus.modifier=0;
          }
        try
          {
          bonus.modifierValue=Float.parseFloat(modifierValue);
          }
        catch (Exception e)
          {
          bonus.modifierValue=0;
          }
        bonus.unitList=new UnitList();
        bonus.unitList.categories=delimitedToKeyList(unitlistraw).toArray(new String[0]);
        bonus.unitList.unitTypes=null;
        bonus.unitList.excludeUnitTypes=null;
        listBonuses.add(bonus);
        }
      }
    if (listBonuses.size()>0)
      {
      ud.unitStatSheet.unit.trnBonusList=listBonuses.toArray(new Bonus[0]);
      }
    else
      {
      ud.unitStatSheet.unit.trnBonusList=null;
      }

    //<editor-fold desc="visual - imgURI name">
    formReadUnitFromFormVisuals(view, ud);
    //</editor-fold>
    }

  /**
   * Builds one UiVisual per row, in row order. The URI tag sets imgURI, the size tags and overlap
   * field pick the image definition, and the numeric fields are parsed with safe defaults. A
   * CONSTRUCTION row takes its image definition from the last DEFAULT row above it.
   */
  private void formReadUnitFromFormVisuals(View view, UnitDefinition ud)
    {
    ArrayList<UiDefinition.UiVisual> listVisuals=new ArrayList<>();
    LinearLayout expandable_visuals=(LinearLayout)view.findViewById(R.id.expandable_visuals);
    EImageDefShort shortDefOverride=EImageDefShort.NORMAL_1x1;
    UiImageDefPart[] defaultImageDefParts=null;
    for (int i=0; i<expandable_visuals.getChildCount(); i++)
      {
      View subItem=expandable_visuals.getChildAt(i);
      UiDefinition.UiVisual visual=new UiDefinition.UiVisual();
      visual.imgName=((EditText)subItem.findViewById(R.id.number_UiVisual_imgName)).getText().toString();
      ImageView imageView=(ImageView)subItem.findViewById(R.id.image_UiVisual_imgName);
      String overlapAbove=((EditText)subItem.findViewById(R.id.edit_UiVisual_overlapAbove)).getText().toString();
      int detectupto=0;
      // A non-numeric or empty overlap field counts as 0 tiles above.
      if (Tools.isNumeric(overlapAbove))
        {
        detectupto=Integer.parseInt(overlapAbove);
        }

      Object tag=imageView.getTag(R.id.tag_image_uri);
      if (tag!=null)
        {
        String uri=(String)tag;
        visual.imgURI=uri;
        }
      else
        {
        visual.imgURI=null;
        }

      Object wObj=imageView.getTag(R.id.tag_image_width);
      Object hObj=imageView.getTag(R.id.tag_image_height);
      if (hObj!=null&&wObj!=null)
        {
        int w=Integer.parseInt((String)wObj);
        int h=Integer.parseInt((String)hObj);

        // Non-positive sizes (a picture that failed to load) leave the image definition at the
        // UiVisual defaults.
        if (w>0&&h>0)
          {
          if (w==Defines.MAP_TILE_PIXELS&&h==Defines.MAP_TILE_PIXELS)
            {
            visual.imageDefShort=EImageDefShort.NORMAL_1x1;
            }
          else if (w==Defines.MAP_TILE_PIXELS&&h==(Defines.MAP_TILE_PIXELS*2)&&detectupto==1)
            {
            visual.imageDefShort=EImageDefShort.OVERLAP_1x2;
            }
          else
            {
            // With tile size T, a 2T x 3T picture and overlap 1 gives heightConvert 3: an OVERLAPS
            // part shifted up 2 rows cropping rows 0..T, and a clickable UNITS part of 2 rows
            // shifted up 1 cropping T..3T. A height that is not a multiple of T, or an overlap
            // that is negative or covers every row, falls back to NORMAL_1x1.
            ArrayList<UiImageDefPart> parts=new ArrayList<>();
            int heightConvert=h/Defines.MAP_TILE_PIXELS;
            if (heightConvert<1||(h%Defines.MAP_TILE_PIXELS!=0)||detectupto<0||detectupto>=heightConvert)
              {
              visual.imageDefShort=EImageDefShort.NORMAL_1x1;
              }
            else
              {
              // upper rows overlap the tiles above, the rest stays on the unit layer
              if (detectupto>0)
                {
                UiImageDefPart detectOverlaps=new UiImageDefPart();
                detectOverlaps.layer=ETargetedLayers.OVERLAPS;
                detectOverlaps.shiftCol=0;
                detectOverlaps.shiftRow=-heightConvert+1;
                detectOverlaps.clickable=false;
                detectOverlaps.cropToRect=new Rect(0, 0, w, detectupto*Defines.MAP_TILE_PIXELS);
                parts.add(detectOverlaps);
                }
              int upto=heightConvert-detectupto;
              if (upto>0)
                {
                UiImageDefPart detectUnits=new UiImageDefPart();
                detectUnits.layer=ETargetedLayers.UNITS;
                detectUnits.shiftCol=0;
                detectUnits.shiftRow=-upto+1;
                detectUnits.clickable=true;
                detectUnits.cropToRect=new Rect(0, detectupto*Defines.MAP_TILE_PIXELS, w, heightConvert*Defines.MAP_TILE_PIXELS);

                parts.add(detectUnits);
                }
              visual.imageDefParts=parts.toArray(new UiImageDefPart[0]);
              }
            }
          }
        }

      visual.animBlocksTillFrameNr=parseIntSafe(((EditText)subItem.findViewById(R.id.edit_UiVisual_animBlocksTillFrameNr)).getText().toString());
      visual.animLoopCount=parseIntSafe(((EditText)subItem.findViewById(R.id.edit_UiVisual_animLoopCount)).getText().toString());
      // A loop count of 0 is stored as null so it is left out of the JSON.
      if (visual.animLoopCount==0)
        {
        visual.animLoopCount=null;
        }

      visual.autoSpriteShift=parseIntSafe(((EditText)subItem.findViewById(R.id.edit_UiVisual_autoSpriteShift)).getText().toString());
      visual.imgColumns=parseIntSafe(((EditText)subItem.findViewById(R.id.edit_UiVisual_imgColumns)).getText().toString());
      // At least one column is always stored; empty or non-positive input becomes 1.
      if (visual.imgColumns<=0)
        {
        visual.imgColumns=1;
        }

      try
        {
        visual.typeExtra=Float.parseFloat(((EditText)subItem.findViewById(R.id.edit_UiVisual_typeExtra)).getText().toString().trim());
        }
      catch (Exception e)
        {
        visual.typeExtra=0;
        }

      visual.shiftIndicatorsDown=parseIntSafe(((EditText)subItem.findViewById(R.id.edit_UiVisual_shiftIndicatorsDown)).getText().toString());

      try
        {
        // The type text must be an exact enum name; anything else becomes null, which
        // checkOKBeforeSendUD rejects before sending.
        visual.type=UiDefinition.EUiVisualType.valueOf(((EditText)subItem.findViewById(R.id.autocomplete_UiVisual_type)).getText().toString().trim());
        }
      catch (Exception e)
        {
        visual.type=null;
        }

      // Runs after the type is parsed because every extra type entry copies visual.type.
      visual.types=transformVisualTypesFromForm(((EditText)subItem.findViewById(R.id.edit_UiVisual_types_typeExtraString)).getText().toString(), visual.type);

      visual.animFramePreDelayRandom=transformVisualPreDelaysFromForm(((EditText)subItem.findViewById(R.id.edit_UiVisual_animFramePreDelayRandom)).getText().toString());

      transformVisualFormDurationsFromForm(((EditText)subItem.findViewById(R.id.edit_UiVisual_animFrameDurations)).getText().toString(), visual);

      // DEFAULT rows record their image definition and CONSTRUCTION rows copy it, so a
      // CONSTRUCTION row above every DEFAULT row gets NORMAL_1x1 and no parts.
      if (visual.type!=null)
        {
        Log.e("UNIT_EDIT", "visual process end visual:"+visual.type.name());
        if (visual.type==UiDefinition.EUiVisualType.DEFAULT)
          {
          Log.e("UNIT_EDIT", "saving default (short:):"+visual.imageDefShort);
          shortDefOverride=visual.imageDefShort;
          defaultImageDefParts=visual.imageDefParts;
          }
        else if (visual.type==UiDefinition.EUiVisualType.CONSTRUCTION)
          {
          Log.e("UNIT_EDIT", "construction override by default (short):"+shortDefOverride);
          visual.imageDefShort=shortDefOverride;
          visual.imageDefParts=defaultImageDefParts;
          }
        }
      else
        {
        Log.e("UNIT_EDIT", "construction override -  no visual type");
        }

      listVisuals.add(visual);
      }

    if (listVisuals.size()>0)
      {
      ud.uiDefinition.visuals=listVisuals.toArray(new UiDefinition.UiVisual[0]);
      }
    else
      {
      ud.uiDefinition.visuals=null;
      }
    // Visuals are never left null; an empty array is stored instead.
    if (ud.uiDefinition.visuals==null)
      {
      ud.uiDefinition.visuals=new UiDefinition.UiVisual[0];
      }
    }

  /**
   * Returns 0 for null, empty or non-numeric text; surrounding spaces are allowed.
   */
  private int parseIntSafe(String s)
    {
    int num;
    try
      {
      s=s.trim();
      num=Integer.parseInt(s);
      }
    catch (Exception e)
      {
      num=0;
      }
    return num;
    }

  /**
   * Wires single-unit reference pickers. A pick writes the unit's translated name, which
   * readWriteForm (unit_ref_ prefix) stores as a UnitList copyFromUnit. The bonus and walk
   * reference fields use the unit_refB_ and unit_refW_ names and are read by formReadUnitFromForm
   * instead.
   */
  private void initPickUnitTypeButtonAndTexts(View view)
    {
    //<editor-fold desc="buttons and edit for unit names">
    Button button_ref_trnBestAgainstMeGround=(Button)view.findViewById(R.id.button_ref_trnBestAgainstMeGround);
    final EditText unit_ref_trnBestAgainstMeGround=(EditText)view.findViewById(R.id.unit_ref_trnBestAgainstMeGround);
    pickUnitTypeButtonAndText(button_ref_trnBestAgainstMeGround, unit_ref_trnBestAgainstMeGround);

    Button button_ref_trnEquivalents=(Button)view.findViewById(R.id.button_ref_trnEquivalents);
    final EditText unit_ref_trnEquivalents=(EditText)view.findViewById(R.id.unit_ref_trnEquivalents);
    pickUnitTypeButtonAndText(button_ref_trnEquivalents, unit_ref_trnEquivalents);

    Button button_ref_trnDetectedStealthUnits=(Button)view.findViewById(R.id.button_ref_trnDetectedStealthUnits);
    final EditText unit_ref_trnDetectedStealthUnits=(EditText)view.findViewById(R.id.unit_ref_trnDetectedStealthUnits);
    pickUnitTypeButtonAndText(button_ref_trnDetectedStealthUnits, unit_ref_trnDetectedStealthUnits);

    Button button_ref_trnBestAgainstMeWater=(Button)view.findViewById(R.id.button_ref_trnBestAgainstMeWater);
    final EditText unit_ref_trnBestAgainstMeWater=(EditText)view.findViewById(R.id.unit_ref_trnBestAgainstMeWater);
    pickUnitTypeButtonAndText(button_ref_trnBestAgainstMeWater, unit_ref_trnBestAgainstMeWater);

    Button button_ref_trnBuilders=(Button)view.findViewById(R.id.button_ref_trnBuilders);
    final EditText unit_ref_trnBuilders=(EditText)view.findViewById(R.id.unit_ref_trnBuilders);
    pickUnitTypeButtonAndText(button_ref_trnBuilders, unit_ref_trnBuilders);

    Button button_ref_trnBonusList=(Button)view.findViewById(R.id.button_ref_trnBonusList);
    final EditText unit_ref_trnBonusList=(EditText)view.findViewById(R.id.unit_refB_trnBonusList);
    pickUnitTypeButtonAndText(button_ref_trnBonusList, unit_ref_trnBonusList);

    Button button_ref_trnCanCarryThese=(Button)view.findViewById(R.id.button_ref_trnCanCarryThese);
    final EditText unit_ref_trnCanCarryThese=(EditText)view.findViewById(R.id.unit_ref_trnCanCarryThese);
    pickUnitTypeButtonAndText(button_ref_trnCanCarryThese, unit_ref_trnCanCarryThese);

    Button button_ref_trnCanNotCarryThese=(Button)view.findViewById(R.id.button_ref_trnCanNotCarryThese);
    final EditText unit_ref_trnCanNotCarryThese=(EditText)view.findViewById(R.id.unit_ref_trnCanNotCarryThese);
    pickUnitTypeButtonAndText(button_ref_trnCanNotCarryThese, unit_ref_trnCanNotCarryThese);

    Button button_ref_trnValidTargets=(Button)view.findViewById(R.id.button_ref_trnValidTargets);
    final EditText unit_ref_trnValidTargets=(EditText)view.findViewById(R.id.unit_ref_trnValidTargets);
    pickUnitTypeButtonAndText(button_ref_trnValidTargets, unit_ref_trnValidTargets);

    Button button_ref_trnWalkTerrain=(Button)view.findViewById(R.id.button_ref_trnWalkTerrain);
    final EditText unit_ref_trnWalkTerrain=(EditText)view.findViewById(R.id.unit_refW_trnWalkTerrain);
    pickUnitTypeButtonAndText(button_ref_trnWalkTerrain, unit_ref_trnWalkTerrain);
    //</editor-fold>
    }

  /**
   * Wires pickers that append to comma lists. Fields named edit_unit_ become UnitList.unitTypes
   * and edit_exclude_ become excludeUnitTypes in readWriteForm; trnRequiresUE is read by
   * formReadUnitFromForm.
   */
  private void initPickUnitTypeForUnitListButtonAndTexts(View view)
    {
    Button button_unit_trnBestAgainstMeGround=(Button)view.findViewById(R.id.button_unit_trnBestAgainstMeGround);
    final EditText edit_unit_trnBestAgainstMeGround=(EditText)view.findViewById(R.id.edit_unit_trnBestAgainstMeGround);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnBestAgainstMeGround, edit_unit_trnBestAgainstMeGround);

    Button button_exclude_trnBestAgainstMeGround=(Button)view.findViewById(R.id.button_exclude_trnBestAgainstMeGround);
    final EditText edit_exclude_trnBestAgainstMeGround=(EditText)view.findViewById(R.id.edit_exclude_trnBestAgainstMeGround);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnBestAgainstMeGround, edit_exclude_trnBestAgainstMeGround);

    Button button_unit_trnEquivalents=(Button)view.findViewById(R.id.button_unit_trnEquivalents);
    final EditText edit_unit_trnEquivalents=(EditText)view.findViewById(R.id.edit_unit_trnEquivalents);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnEquivalents, edit_unit_trnEquivalents);

    Button button_exclude_trnEquivalents=(Button)view.findViewById(R.id.button_exclude_trnEquivalents);
    final EditText edit_exclude_trnEquivalents=(EditText)view.findViewById(R.id.edit_exclude_trnEquivalents);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnEquivalents, edit_exclude_trnEquivalents);

    Button button_unit_trnDetectedStealthUnits=(Button)view.findViewById(R.id.button_unit_trnDetectedStealthUnits);
    final EditText edit_unit_trnDetectedStealthUnits=(EditText)view.findViewById(R.id.edit_unit_trnDetectedStealthUnits);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnDetectedStealthUnits, edit_unit_trnDetectedStealthUnits);

    Button button_exclude_trnDetectedStealthUnits=(Button)view.findViewById(R.id.button_exclude_trnDetectedStealthUnits);
    final EditText edit_exclude_trnDetectedStealthUnits=(EditText)view.findViewById(R.id.edit_exclude_trnDetectedStealthUnits);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnDetectedStealthUnits, edit_exclude_trnDetectedStealthUnits);

    Button button_unit_trnBestAgainstMeWater=(Button)view.findViewById(R.id.button_unit_trnBestAgainstMeWater);
    final EditText edit_unit_trnBestAgainstMeWater=(EditText)view.findViewById(R.id.edit_unit_trnBestAgainstMeWater);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnBestAgainstMeWater, edit_unit_trnBestAgainstMeWater);

    Button button_exclude_trnBestAgainstMeWater=(Button)view.findViewById(R.id.button_exclude_trnBestAgainstMeWater);
    final EditText edit_exclude_trnBestAgainstMeWater=(EditText)view.findViewById(R.id.edit_exclude_trnBestAgainstMeWater);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnBestAgainstMeWater, edit_exclude_trnBestAgainstMeWater);

    Button button_unit_trnBuilders=(Button)view.findViewById(R.id.button_unit_trnBuilders);
    final EditText edit_unit_trnBuilders=(EditText)view.findViewById(R.id.edit_unit_trnBuilders);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnBuilders, edit_unit_trnBuilders);

    Button button_exclude_trnBuilders=(Button)view.findViewById(R.id.button_exclude_trnBuilders);
    final EditText edit_exclude_trnBuilders=(EditText)view.findViewById(R.id.edit_exclude_trnBuilders);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnBuilders, edit_exclude_trnBuilders);

    Button button_unit_trnCanCarryThese=(Button)view.findViewById(R.id.button_unit_trnCanCarryThese);
    final EditText edit_unit_trnCanCarryThese=(EditText)view.findViewById(R.id.edit_unit_trnCanCarryThese);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnCanCarryThese, edit_unit_trnCanCarryThese);

    Button button_exclude_trnCanCarryThese=(Button)view.findViewById(R.id.button_exclude_trnCanCarryThese);
    final EditText edit_exclude_trnCanCarryThese=(EditText)view.findViewById(R.id.edit_exclude_trnCanCarryThese);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnCanCarryThese, edit_exclude_trnCanCarryThese);

    Button button_unit_trnCanNotCarryThese=(Button)view.findViewById(R.id.button_unit_trnCanNotCarryThese);
    final EditText edit_unit_trnCanNotCarryThese=(EditText)view.findViewById(R.id.edit_unit_trnCanNotCarryThese);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnCanNotCarryThese, edit_unit_trnCanNotCarryThese);

    Button button_exclude_trnCanNotCarryThese=(Button)view.findViewById(R.id.button_exclude_trnCanNotCarryThese);
    final EditText edit_exclude_trnCanNotCarryThese=(EditText)view.findViewById(R.id.edit_exclude_trnCanNotCarryThese);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnCanNotCarryThese, edit_exclude_trnCanNotCarryThese);

    Button button_unit_trnValidTargets=(Button)view.findViewById(R.id.button_unit_trnValidTargets);
    final EditText edit_unit_trnValidTargets=(EditText)view.findViewById(R.id.edit_unit_trnValidTargets);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnValidTargets, edit_unit_trnValidTargets);

    Button button_exclude_trnValidTargets=(Button)view.findViewById(R.id.button_exclude_trnValidTargets);
    final EditText edit_exclude_trnValidTargets=(EditText)view.findViewById(R.id.edit_exclude_trnValidTargets);
    pickUnitTypeForUnitListButtonAndText(button_exclude_trnValidTargets, edit_exclude_trnValidTargets);

    Button button_unit_trnRequiresUE=(Button)view.findViewById(R.id.button_unit_trnRequiresUE);
    final EditText edit_unit_trnRequiresUE=(EditText)view.findViewById(R.id.edit_unit_trnRequiresUE);
    pickUnitTypeForUnitListButtonAndText(button_unit_trnRequiresUE, edit_unit_trnRequiresUE);
    }

  /**
   * Each pick replaces the field text with the chosen unit's translated type name; a cancel or an
   * unknown sample leaves the field as it was.
   */
  private void pickUnitTypeButtonAndText(Button button_ref_someone, final EditText unitNameToDisplayOn)
    {
    button_ref_someone.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        UiDialogs uiDialogs=new UiDialogs(null);
        uiDialogs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(),new BuildableListFragment.OnBuildableClickListener()
          {
          @Override
          public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean onCancel, boolean isLongClick)
            {
            if (!onCancel)
              {
              Unit sample=UnitSamples.getSample(data.clazz);
              if (sample!=null)
                {
                String trn=trn(sample.unitTypeName, "");
                unitNameToDisplayOn.setText(trn);
                }
              }
            return true;
            }
          });
        }
      });
    }

  /**
   * Each pick appends the translated name, adding ", " when the field already has text, so
   * repeated picks build the comma list that delimitedToKeyList splits.
   */
  private void pickUnitTypeForUnitListButtonAndText(Button button_ref_someone, final EditText unitNamesToDisplayOn)
    {
    button_ref_someone.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        UiDialogs uiDialogs=new UiDialogs(null);
        uiDialogs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(),new BuildableListFragment.OnBuildableClickListener()
          {
          @Override
          public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean onCancel, boolean isLongClick)
            {
            if (!onCancel)
              {
              Unit sample=UnitSamples.getSample(data.clazz);
              if (sample!=null)
                {
                String trn=trn(sample.unitTypeName, "");
                String currentUnits=unitNamesToDisplayOn.getText().toString();

                if (!ZTSPacket.isStrEmpty(currentUnits))
                  {
                  currentUnits+=", ";
                  }
                currentUnits+=trn;
                unitNamesToDisplayOn.setText(currentUnits);
                }
              }
            return true;
            }
          });
        }
      });
    }
  //</editor-fold>

  //<editor-fold desc="populate combos and switchers all">
  // the translation is used only if it maps back to a key, otherwise the original text is kept
  private static String trn(String origtxt, String tag)
    {
    String tmp=origtxt;
    origtxt=Lang.getString(tag+origtxt, origtxt);
    // The lookup key is tag plus text, so with tag "SPEC_" the text "X" is looked up as "SPEC_X";
    // a result that differs but cannot be mapped back to a key by Lang is replaced by the original
    // text.
    if (!Tools.cmpString(origtxt, tmp)&&Tools.isStrEmpty(Lang.getKeyIfOnly(origtxt)))
      {
      origtxt=tmp;
      }
    return origtxt;
    }

  /**
   * Maps a race id string to its display name; unknown ids come back unchanged. trnToKeyRace does
   * the reverse.
   */
  private String trnRace(String origtxt)
    {
    ArrayList<Races.RaceHolder> races=Races.getAllRaces();
    for (Races.RaceHolder r : races)
      {
      if (Tools.cmpString(origtxt, r.raceIDString))
        {
        origtxt=r.name;
        break;
        }
      }
    return origtxt;
    }

  /**
   * Parallel to soundEvents: index i pairs a type with its event. The type names also build the
   * view ids "autocomplete_<type>_soundPacks" and "button_<type>_soundPacks", so both arrays must
   * keep the same length and order.
   */
  String[] soundTypes=new String[] { "attack", "move", "select", "damage", "heal", "mend", "spell" };
  ESoundEvents[] soundEvents=new ESoundEvents[] { ESoundEvents.UNIT_ATTACK, ESoundEvents.UNIT_AFFIRM_MOVE, ESoundEvents.UNIT_SELECTED
   ,ESoundEvents.UNIT_DAMAGE,ESoundEvents.UNIT_HEAL,ESoundEvents.UNIT_MEND_BUILD,ESoundEvents.UNIT_CONVERT};

  /**
   * In single-race games the races field is disabled and gets no suggestion list.
   */
  private void loadListRaces(View view)
    {
    MultiAutoCompleteTextView multiAutoCompleteTextView=(MultiAutoCompleteTextView)view.findViewById(R.id.autocomplete_trnRaces);
    Button button_trnRaces=(Button)view.findViewById(R.id.button_trnRaces);
    if (Races.isMultiRaceGame())
      {
      ArrayList<String> listDisplay=new ArrayList<>();
      for (Races.RaceHolder r : Races.getAllRaces())
        {
        listDisplay.add(r.name);
        }
      setupAnyAutoCompleteComponent(multiAutoCompleteTextView, button_trnRaces, listDisplay);
      }
    else
      {
      multiAutoCompleteTextView.setEnabled(false);
      }
    }

  /**
   * Filled by loadListTerrains: group ids go to itemsTerrainGroups (walk rows), all others to
   * itemsTerrain (emulated terrains).
   */
  ArrayList<String> itemsTerrain=new ArrayList<>();
  ArrayList<String> itemsTerrainGroups=new ArrayList<>();

  private void loadListTerrains(View view)
    {
    // The lists are appended to without clearing, so they are meant to be filled once per view.
    int size=Const.terrainTypes.size();
    for (int i=0; i<size; i++)
      {
      Const.TerrainType terrainType=Const.terrainTypes.valueAt(i);
      if (terrainType.isGroup())
        {
        itemsTerrainGroups.add(terrainType.idString);
        }
      else
        {
        itemsTerrain.add(terrainType.idString);
        }
      }

    final AutoCompleteTextView autocomplete_trnEmulatesTerrains=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnEmulatesTerrains);
    Button autocomplete_trnEmulatesTerrains_button=(Button)view.findViewById(R.id.button_trnEmulatesTerrains);
    setupAnyAutoCompleteComponent(autocomplete_trnEmulatesTerrains, autocomplete_trnEmulatesTerrains_button, itemsTerrain);
    }

  /**
   * Collects all loaded sound pack names and attaches them to every sound field whose field and
   * button ids both exist in the layout.
   */
  private void loadListSounds(View view)
    {
    ArrayList<String> packNames=new ArrayList<>();
    if (LoadSounds.soundPacks!=null)
      for (int i=0; i<LoadSounds.soundPacks.size(); i++)
        {
        packNames.add(LoadSounds.soundPacks.valueAt(i).soundPackName);
        }

    // Use gathered soundTypes array
    for (String soundType : soundTypes)
      {
      int autocompleteId=view.getResources().getIdentifier("autocomplete_"+soundType+"_soundPacks", "id", view.getContext().getPackageName());
      int buttonId=view.getResources().getIdentifier("button_"+soundType+"_soundPacks", "id", view.getContext().getPackageName());

      if (autocompleteId!=0&&buttonId!=0)
        {
        AutoCompleteTextView autoComplete=(AutoCompleteTextView)view.findViewById(autocompleteId);
        Button button=(Button)view.findViewById(buttonId);
        if (autoComplete!=null&&button!=null)
          {
          setupAnyAutoCompleteComponent(autoComplete, button, packNames);
          }
        }
      }
    }

  /**
   * Rebuilds itemsCategories with translated names first, then attaches it to the main category
   * field, the chip picker and every category list field.
   */
  private void loadListCategories(View view)
    {
    itemsCategories.clear();
    for (Category cat : CategoryHandler.getAllCategories())
      {
      itemsCategories.add(cat.categoryName);
      }
    // The field now points to a new list; components set up earlier keep the previous list, and
    // bonus rows created later use this one.
    itemsCategories=addItemsTrnedAndNonTranslatedsToTheEnd(itemsCategories, "");

    final AutoCompleteTextView autocomplete_trnCategories=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnCategories);
    Button button_trnCategories=(Button)view.findViewById(R.id.button_trnCategories);
    setupAnyAutoCompleteComponent(autocomplete_trnCategories, button_trnCategories, itemsCategories);

    EditText chip_trnCategories=(EditText)view.findViewById(R.id.chip_trnCategories);
    Button bchip_trnCategories=(Button)view.findViewById(R.id.bchip_trnCategories);
    setupTextAndChipComponent(chip_trnCategories, bchip_trnCategories, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnBuilders=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnBuilders);
    Button button_cat_trnBuilders=(Button)view.findViewById(R.id.button_cat_trnBuilders);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnBuilders, button_cat_trnBuilders, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnBestAgainstMeGround=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnBestAgainstMeGround);
    Button button_cat_trnBestAgainstMeGround=(Button)view.findViewById(R.id.button_cat_trnBestAgainstMeGround);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnBestAgainstMeGround, button_cat_trnBestAgainstMeGround, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnDetectedStealthUnits=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnDetectedStealthUnits);
    Button button_cat_trnDetectedStealthUnits=(Button)view.findViewById(R.id.button_cat_trnDetectedStealthUnits);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnDetectedStealthUnits, button_cat_trnDetectedStealthUnits, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnEquivalents=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnEquivalents);
    Button button_cat_trnEquivalents=(Button)view.findViewById(R.id.button_cat_trnEquivalents);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnEquivalents, button_cat_trnEquivalents, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnBestAgainstMeWater=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnBestAgainstMeWater);
    Button button_cat_trnBestAgainstMeWater=(Button)view.findViewById(R.id.button_cat_trnBestAgainstMeWater);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnBestAgainstMeWater, button_cat_trnBestAgainstMeWater, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnCanCarryThese=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnCanCarryThese);
    Button button_autocomplete_cat_trnCanCarryThese=(Button)view.findViewById(R.id.button_cat_trnCanCarryThese);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnCanCarryThese, button_autocomplete_cat_trnCanCarryThese, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnCanNotCarryThese=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnCanNotCarryThese);
    Button button_autocomplete_cat_trnCanNotCarryThese=(Button)view.findViewById(R.id.button_cat_trnCanNotCarryThese);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnCanNotCarryThese, button_autocomplete_cat_trnCanNotCarryThese, itemsCategories);

    final AutoCompleteTextView autocomplete_cat_trnValidTargets=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_cat_trnValidTargets);
    Button button_autocomplete_cat_trnValidTargets=(Button)view.findViewById(R.id.button_cat_trnValidTargets);
    setupAnyAutoCompleteComponent(autocomplete_cat_trnValidTargets, button_autocomplete_cat_trnValidTargets, itemsCategories);
    }

  /**
   * Every non-null loaded sprite id is offered for each of the six arrow feature fields.
   */
  private void loadListSpriteArrowSprites(View view)
    {
    ArrayList<String> listNames=new ArrayList<>();
    for (LoadGraphics.SpriteLoad spriteId : LoadGraphics.graphicsContent.sprites)
      {
      if (spriteId!=null)
        {
        listNames.add(spriteId.idString);
        }
      }
    AutoCompleteTextView autocomplete_ATTACK_ARROW_arrowSprites=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_ATTACK_ARROW_arrowSprites);
    Button bt_ATTACK_ARROW_arrowSprites=(Button)view.findViewById(R.id.button_ATTACK_ARROW_arrowSprites);
    setupAnyAutoCompleteComponent(autocomplete_ATTACK_ARROW_arrowSprites, bt_ATTACK_ARROW_arrowSprites, listNames);

    AutoCompleteTextView autocomplete_ATTACK_FIREBURN_arrowSprites=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_ATTACK_FIREBURN_arrowSprites);
    Button bt_ATTACK_FIREBURN_arrowSprites=(Button)view.findViewById(R.id.button_ATTACK_FIREBURN_arrowSprites);
    setupAnyAutoCompleteComponent(autocomplete_ATTACK_FIREBURN_arrowSprites, bt_ATTACK_FIREBURN_arrowSprites, listNames);

    AutoCompleteTextView autocomplete_HEAL_arrowSprites=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_HEAL_arrowSprites);
    Button bt_HEAL_arrowSprites=(Button)view.findViewById(R.id.button_HEAL_arrowSprites);
    setupAnyAutoCompleteComponent(autocomplete_HEAL_arrowSprites, bt_HEAL_arrowSprites, listNames);

    AutoCompleteTextView autocomplete_MEND_arrowSprites=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_MEND_arrowSprites);
    Button bt_MEND_arrowSprites=(Button)view.findViewById(R.id.button_MEND_arrowSprites);
    setupAnyAutoCompleteComponent(autocomplete_MEND_arrowSprites, bt_MEND_arrowSprites, listNames);

    AutoCompleteTextView autocomplete_CONVERT_arrowSprites=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_CONVERT_arrowSprites);
    Button bt_CONVERT_arrowSprites=(Button)view.findViewById(R.id.button_CONVERT_arrowSprites);
    setupAnyAutoCompleteComponent(autocomplete_CONVERT_arrowSprites, bt_CONVERT_arrowSprites, listNames);

    AutoCompleteTextView autocomplete_EXPLOSION_arrowSprites=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_EXPLOSION_arrowSprites);
    Button bt_EXPLOSION_arrowSprites=(Button)view.findViewById(R.id.button_EXPLOSION_arrowSprites);
    setupAnyAutoCompleteComponent(autocomplete_EXPLOSION_arrowSprites, bt_EXPLOSION_arrowSprites, listNames);
    }

  private void loadListAnimations(View view)
    {
    // Death animation tags are those with the "t:" prefix and attack-type tags those with "a:".
    ArrayList<String> listAnimTagsDie=AnimationTagManager.getAllTags("t:");
    AutoCompleteTextView autocomplete_CASE_DIE_animationDefs=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_CASE_DIE_animationDefs);
    Button bt_CASE_DIE_animationDefs=(Button)view.findViewById(R.id.button_CASE_DIE_animationDefs);
    setupAnyAutoCompleteComponent(autocomplete_CASE_DIE_animationDefs, bt_CASE_DIE_animationDefs, listAnimTagsDie);

    ArrayList<String> listAnimTagsAtk=AnimationTagManager.getAllTags("a:");
    AutoCompleteTextView autocomplete_CASE_ATKTYPE_animationDefs=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_CASE_ATKTYPE_animationDefs);
    Button bt_CASE_ATKTYPE_animationDefs=(Button)view.findViewById(R.id.button_CASE_ATKTYPE_animationDefs);
    setupAnyAutoCompleteComponent(autocomplete_CASE_ATKTYPE_animationDefs, bt_CASE_ATKTYPE_animationDefs, listAnimTagsAtk);
    }

  /**
   * Offers sprite ids to the four decor fields, keeping only sprites with a texture and an id.
   */
  private void loadListSpriteDecorAll(View view)
    {
    ArrayList<String> listNames=new ArrayList<>();
    for (LoadGraphics.SpriteLoad spriteId : LoadGraphics.graphicsContent.sprites)
      {
      if (spriteId!=null&&spriteId.texture!=null&&spriteId.idString!=null)
        {
        if (spriteId.texture.imgColumns>1) //animation candidates only
          {
          listNames.add(spriteId.idString);
          }
        }
      }
    AutoCompleteTextView autocomplete_trnDecorMoveSpriteID=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnDecorMoveSpriteID);
    Button bt_trnDecorMoveSpriteID=(Button)view.findViewById(R.id.button_trnDecorMoveSpriteID);
    setupAnyAutoCompleteComponent(autocomplete_trnDecorMoveSpriteID, bt_trnDecorMoveSpriteID, listNames);

    AutoCompleteTextView autocomplete_trnDecorAttackSpriteID=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnDecorAttackSpriteID);
    Button bt_trnDecorAttackSpriteID=(Button)view.findViewById(R.id.button_trnDecorAttackSpriteID);
    setupAnyAutoCompleteComponent(autocomplete_trnDecorAttackSpriteID, bt_trnDecorAttackSpriteID, listNames);

    AutoCompleteTextView autocomplete_trnDecorMendSpriteID=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnDecorMendSpriteID);
    Button bt_trnDecorMendSpriteID=(Button)view.findViewById(R.id.button_trnDecorMendSpriteID);
    setupAnyAutoCompleteComponent(autocomplete_trnDecorMendSpriteID, bt_trnDecorMendSpriteID, listNames);

    AutoCompleteTextView autocomplete_trnDecorSpellcastSpriteID=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnDecorSpellcastSpriteID);
    Button bt_trnDecorSpellcastSpriteID=(Button)view.findViewById(R.id.button_trnDecorSpellcastSpriteID);
    setupAnyAutoCompleteComponent(autocomplete_trnDecorSpellcastSpriteID, bt_trnDecorSpellcastSpriteID, listNames);
    }

  /**
   * The spec-action field suggests translated names; readWriteForm strips the SPEC_ prefix from
   * keys when reading it back.
   */
  private void loadListUnitSpecs(View view)
    {
    MultiAutoCompleteTextView autocomplete_trnSpecUnitActions=(MultiAutoCompleteTextView)view.findViewById(R.id.autocomplete_trnSpecUnitActions);
    Button button_trnSpecUnitActions=(Button)view.findViewById(R.id.button_trnSpecUnitActions);

    setupAnyAutoCompleteComponent(autocomplete_trnSpecUnitActions, button_trnSpecUnitActions, getSpecUnitActionsTranslated());
    }

  /**
   * Lists every ESpecUnitAction name, translated with the SPEC_ lookup prefix, with the translated
   * ones first.
   */
  public static ArrayList<String> getSpecUnitActionsTranslated()
    {
    ArrayList<String> allSpecs=new ArrayList<>();
    for (Unit.ESpecUnitAction ee : Unit.ESpecUnitAction.values())
      {
      allSpecs.add(ee.toString());
      }

    allSpecs=addItemsTrnedAndNonTranslatedsToTheEnd(allSpecs, "SPEC_");
    return allSpecs;
    }
  /**
   * Exact enum names are offered so that EUiVisualType.valueOf accepts the chosen text on read.
   */
  private void loadListVisualTypes(View view)
    {
    this.itemsVisualTypes.clear();
    UiDefinition.EUiVisualType[] viscases=UiDefinition.EUiVisualType.values();
    for (UiDefinition.EUiVisualType e : viscases)
      {
      itemsVisualTypes.add(e.toString());
      }
    }

  /**
   * Each entry reads "name (TYPE)". The order follows LocalUnitDrafts.getListUds(), which
   * buttonLoadUnitDraft indexes with the spinner position.
   */
  private void loadListSavedDrafts(View view)
    {
    ArrayList<String> drafts=new ArrayList<>();
    ArrayList<UnitDefinition> listUds=LocalUnitDrafts.getListUds();
    for (UnitDefinition lud : listUds)
      {
      drafts.add(lud.stringsName+" ("+lud.unitTypeName+")");
      }

    Spinner unitDrafts=(Spinner)view.findViewById(R.id.spinner_unitDrafts);
    ArrayAdapter<String> adapter0=new ArrayAdapter<String>(ZTSApplication.getContext(), android.R.layout.simple_spinner_item, drafts);
    adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    unitDrafts.setAdapter(adapter0);
    }

  /**
   * Unit file entries in the same order as the effect-affect spinner items; replaced with a new
   * list on each refresh from the worker thread.
   */
  public ArrayList<FileIdentificationUnit> efAffItemsListed=new ArrayList<>();
  /**
   * Shows a progress dialog and walks all effect files on a worker thread, applying the
   * upper-cased filter to each effect's nice name. A matching effect adds one spinner entry for
   * each unit it changes, caster and target, naming the effect and the unit id. The spinner is
   * filled and the dialog closed on the UI thread.
   */
  private void loadListEffectAffects(View view, Activity activity)
    {
    Spinner unitEffAff=(Spinner)view.findViewById(R.id.spinner_unitEffAff);
    EditText filterField=(EditText)view.findViewById(R.id.edit_filterEffAff);
    String filter=filterField.getText().toString().toUpperCase();

    final VisualPack.ArtDialog artDialogProgress=VisualPack.ArtDialog.makeArtDialog(activity);
    artDialogProgress.txtTitle.setText("Loading Effect Affects");
    artDialogProgress.txtMsg.setText(Tools.tx("general_loading_text"));
    artDialogProgress.btCancel.setVisibility(View.GONE);
    artDialogProgress.btOK.setEnabled(false);
    artDialogProgress.show();

    new Thread(()->
      {
      ArrayList<String> efAffItems=new ArrayList<>();
      efAffItemsListed=new ArrayList<>();
      int counter=0;
      int size=Unit.getAllUnitTypes().length;
      for (FileIdentificationEffect fileData : FileHandling.getAllEffectFileIdent())
        {
        counter++;
        // Apply filter if provided
        if (Tools.isStrEmpty(filter)||fileData.getEffectNiceName().toUpperCase().contains(filter))
          {
          int effectId=fileData.id;
          Const.EffectDef effectDef=EffectManager.getEffectDefSafe(effectId);
          if (effectDef.hasPropertyChangerUnitIDForCaster())
            {
            FileIdentificationUnit udef=FileHandling.getFileDataOfUnit(effectDef.propertyChangerUnitIDForCaster);
            String effectNameDisplayWithUnitName=effectDef.getName()+" ("+udef.idString+")";
            efAffItems.add(effectNameDisplayWithUnitName);
            efAffItemsListed.add(udef); // Use the found unit definition
            }
          if (effectDef.hasPropertyChangerUnitID())
            {
            FileIdentificationUnit udef=FileHandling.getFileDataOfUnit(effectDef.propertyChangerUnitID);
            String effectNameDisplayWithUnitName=effectDef.getName()+" ("+udef.idString+")";
            efAffItems.add(effectNameDisplayWithUnitName);
            efAffItemsListed.add(udef); // Use the found unit definition
            }
          }
        int cntFinal=counter;
        String nicename=fileData.getEffectNiceName();
        activity.runOnUiThread(()->
          {
          artDialogProgress.txtMsg.setText(Tools.tx("general_loading_text")+" ("+cntFinal+"/"+size+")\n"+nicename);
          });
        }
      activity.runOnUiThread(()->
        {
        artDialogProgress.cancel();
        ArrayAdapter<String> adapterUnitEffAff=new ArrayAdapter<String>(ZTSApplication.getContext(), android.R.layout.simple_spinner_item, efAffItems);
        adapterUnitEffAff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitEffAff.setAdapter(adapterUnitEffAff);
        });
      }).start();
    }

  /**
   * Puts items whose translation differs first and items left unchanged after, each group in input
   * order. With tag "", ["A","B"] where only B translates to "Bee" gives ["Bee","A"].
   */
  public static ArrayList<String> addItemsTrnedAndNonTranslatedsToTheEnd(ArrayList<String> list, String preHideSpec)
    {
    ArrayList<String> nonTranslateds=new ArrayList<>();
    ArrayList<String> untranslateds=new ArrayList<>();
    for (String item : list)
      {
      String trnedItem=trn(item, preHideSpec);
      if (ZTSPacket.cmpString(trnedItem, item))
        {
        untranslateds.add(trnedItem);
        }
      else
        {
        nonTranslateds.add(trnedItem);
        }
      }
    nonTranslateds.addAll(untranslateds);
    return nonTranslateds;
    }

  ArrayList<String> itemsCategories=new ArrayList<>();
  ArrayList<String> itemsVisualTypes=new ArrayList<>();

  ArrayList<String> itemsEffects=new ArrayList<>();

  /**
   * Fills itemsEffects with every effect id, translated ones first, and attaches it to the cast,
   * cast-default and weapon fields.
   */
  private void loadEffectsCastables(View view)
    {
    itemsEffects.clear();
    for (FileIdentificationEffect fileDate : FileHandling.fileIdentificationsEffects.values())
      {
      itemsEffects.add(fileDate.idString);
      }

    itemsEffects=addItemsTrnedAndNonTranslatedsToTheEnd(itemsEffects, "");

    AutoCompleteTextView autocomplete_trnWeaponEffects_Cast=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnWeaponEffects_Cast);
    Button getButton_trnWeaponEffects_Cast=(Button)view.findViewById(R.id.button_trnWeaponEffects_Cast);
    setupAnyAutoCompleteComponent(autocomplete_trnWeaponEffects_Cast, getButton_trnWeaponEffects_Cast, itemsEffects);

    AutoCompleteTextView autocomplete_trnWeaponEffects_CastDefault=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnWeaponEffects_CastDefault);
    Button button_trnWeaponEffects_CastDefault=(Button)view.findViewById(R.id.button_trnWeaponEffects_CastDefault);
    setupAnyAutoCompleteComponent(autocomplete_trnWeaponEffects_CastDefault, button_trnWeaponEffects_CastDefault, itemsEffects);

    AutoCompleteTextView autocomplete_trnWeaponEffects_Weapon=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnWeaponEffects_Weapon);
    Button button_trnWeaponEffects_Weapon=(Button)view.findViewById(R.id.button_trnWeaponEffects_Weapon);
    setupAnyAutoCompleteComponent(autocomplete_trnWeaponEffects_Weapon, button_trnWeaponEffects_Weapon, itemsEffects);
    }

  /**
   * The transform type keys are offered unchanged to all four transform fields.
   */
  private void loadListTransforms(View view)
    {
    ArrayList<String> listTransforms=new ArrayList<>();
    for (String transform : Const.getTransformTypes().keySet())
      {
      listTransforms.add(transform);
      }
    AutoCompleteTextView autocomplete_trnTransformOnDie=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnTransformOnDie);
    Button button_trnTransformOnDie=(Button)view.findViewById(R.id.button_trnTransformOnDie);
    setupAnyAutoCompleteComponent(autocomplete_trnTransformOnDie, button_trnTransformOnDie, listTransforms);

    AutoCompleteTextView autocomplete_trnTransformOnRevive=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnTransformOnRevive);
    Button button_trnTransformOnRevive=(Button)view.findViewById(R.id.button_trnTransformOnRevive);
    setupAnyAutoCompleteComponent(autocomplete_trnTransformOnRevive, button_trnTransformOnRevive, listTransforms);

    AutoCompleteTextView autocomplete_trnTransformTo1=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnTransformTo1);
    Button button_trnTransformTo1=(Button)view.findViewById(R.id.button_trnTransformTo1);
    setupAnyAutoCompleteComponent(autocomplete_trnTransformTo1, button_trnTransformTo1, listTransforms);

    AutoCompleteTextView autocomplete_trnTransformTo2=(AutoCompleteTextView)view.findViewById(R.id.autocomplete_trnTransformTo2);
    Button button_trnTransformTo2=(Button)view.findViewById(R.id.button_trnTransformTo2);
    setupAnyAutoCompleteComponent(autocomplete_trnTransformTo2, button_trnTransformTo2, listTransforms);
    }

//<editor-fold desc="autocomplete logic / tags to text">
  private void setDropdownWidthToLongestItem(AutoCompleteTextView autoCompleteTextView, List<String> items)
    {
    // Each item is measured in the dropdown item layout, and 16 dp is added to the widest. The
    // item gets its layout params from the field's parent: a marquee text view reads them when measured.
    Context context=ZTSApplication.getContext();
    LayoutInflater inflater=LayoutInflater.from(context);

    int maxWidth=0;

    for (String item : items)
      {
      TextView tempView=(TextView)inflater.inflate(android.R.layout.simple_dropdown_item_1line, (ViewGroup)autoCompleteTextView.getParent(), false);
      tempView.setText(item);

      tempView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      int itemWidth=tempView.getMeasuredWidth();

      if (itemWidth>maxWidth)
        {
        maxWidth=itemWidth;
        }
      }

    // 16 dp converted to pixels with the screen density.
    int padding=(int)(16*context.getResources().getDisplayMetrics().density); // 16dp padding
    autoCompleteTextView.setDropDownWidth(maxWidth+padding);
    }

  /**
   * setShowSoftInputOnFocus controls whether focusing the field opens the soft keyboard.
   */
  public static void setShowKeyboardOnFocus(EditText editText, boolean show)
    {
    editText.setShowSoftInputOnFocus(show);
    }

  /**
   * Opens a chip picker on a copy of the items taken now; later changes to the list are not shown.
   */
  private void setupTextAndChipComponent(EditText autoCompleteMe, Button getButton, ArrayList<String> items)
    {
    if (getButton!=null)
      {
      ArrayList<String> transItems=new ArrayList<>(items);
      getButton.setOnClickListener((v)->
        {
        VisualPack.makeArtDialogChipView(getActivity(), transItems, autoCompleteMe, ", ", ",");
        });
      }
    }

  /**
   * Attaches suggestions to a field. Threshold 1 means one typed character starts suggestions, and
   * the keyboard is off until focus. The custom filter matches only the last comma token as a
   * lower-case substring, so "Archer, kn" matches items containing "kn". Multi fields get a comma
   * tokenizer, and the dropdown is sized to the widest item.
   */
  private void setupAnyAutoCompleteComponent(final AutoCompleteTextView autoCompleteMe, Button getButton, ArrayList<String> itemsPure)
    {
    autoCompleteMe.setThreshold(1);
    setShowKeyboardOnFocus(autoCompleteMe, false);

    autoCompleteMe.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(itemsPure))
      {
      @Override
      public Filter getFilter()
        {
        return new Filter()
                 {
                 @Override
                 protected FilterResults performFiltering(CharSequence constraint)
                   {
                   FilterResults results=new FilterResults();
                   List<String> filteredList=new ArrayList<>();

                   // only the last comma separated token is matched
                   String filterPattern="";
                   if (constraint!=null)
                     {
                     String[] parts=constraint.toString().split(",");
                     filterPattern=parts[parts.length-1].trim().toLowerCase();
                     }

                   if (filterPattern.isEmpty())
                     {
                     // An empty last token, e.g. after "Archer, ", lists every item.
                     filteredList.addAll(itemsPure);
                     }
                   else
                     {
                     for (String item : itemsPure)
                       {
                       if (item.toLowerCase().contains(filterPattern))
                         {
                         filteredList.add(item);
                         }
                       }
                     }

                   results.values=filteredList;
                   results.count=filteredList.size();
                   return results;
                   }

                 @Override
                 protected void publishResults(CharSequence constraint, FilterResults results)
                   {
                   // clear and addAll change the adapter's own copy; itemsPure is never modified,
                   // so later filters always start from the full list.
                   clear();
                   if (results.values!=null)
                     {
                     List<String> filteredList=(List<String>)results.values;
                     addAll(filteredList);
                     }
                   notifyDataSetChanged();
                   }
                 };
        }
      });

    if (autoCompleteMe instanceof MultiAutoCompleteTextView)
      {
      ((MultiAutoCompleteTextView)autoCompleteMe).setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
      }

    // Focus opens the list at once and turns the keyboard on only 200 ms later, so the first tap
    // shows suggestions rather than the keyboard; losing focus turns it off again.
    autoCompleteMe.setOnFocusChangeListener((v, hasFocus) ->
      {
      if (hasFocus)
        {
        autoCompleteMe.showDropDown();
        Log.e("UNIT_EDIT", "dropdown on focus");
        autoCompleteMe.postDelayed(new Runnable()
          {
          @Override
          public void run()
            {
            setShowKeyboardOnFocus(autoCompleteMe, true);
            }
          }, 200);
        }
      else
        {
        setShowKeyboardOnFocus(autoCompleteMe, false);
        }
      });

    if (getButton!=null)
      {
      getButton.setOnClickListener((v)->
        {
        autoCompleteMe.showDropDown();
        });
      }

    autoCompleteMe.addTextChangedListener(new TextWatcher()
      {
      String lastextchgtxt="";

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        Log.e("UNIT_EDIT", "on text change:"+s+" bef"+before);
        // Without a dropdown button, any growth of the text hides the soft keyboard.
        if (getButton==null&&lastextchgtxt.length()<s.length())
          {
          InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(autoCompleteMe.getWindowToken(), 0);
          }
        lastextchgtxt=s.toString();
        if (lastextchgtxt==null)
          {
          lastextchgtxt="";
          }
        }

      @Override
      public void afterTextChanged(Editable s)
        {
        Log.e("UNIT_EDIT", "afterTextChanged:"+s);
        // After each change a multi field reopens its list 100 ms later, but only while the
        // activity is alive, the fragment added and the field attached.
        if (autoCompleteMe instanceof MultiAutoCompleteTextView)
          {
          autoCompleteMe.removeCallbacks(null);
          autoCompleteMe.postDelayed(() ->
            {
            Activity activity=getActivity();
            if (activity!=null&&!activity.isFinishing()&&!activity.isDestroyed()&&isAdded()&&autoCompleteMe.isAttachedToWindow())
              {
              autoCompleteMe.showDropDown();
              }
            }, 100);
          }
        }
      });

    setDropdownWidthToLongestItem(autoCompleteMe, itemsPure);
    }
  //</editor-fold>

  public void readWriteForm(boolean writeUDtoForm, Object ud, View view)
    {
    if (!(view instanceof ViewGroup))
      {
      Log.e("UNIT_EDIT", "Root view is not a ViewGroup.");
      return;
      }

    ViewGroup viewGroup=(ViewGroup)view;
    for (int i=0; i<viewGroup.getChildCount(); i++)
      {
      View child=viewGroup.getChildAt(i);
      if (child instanceof ViewGroup)
        {
        readWriteForm(writeUDtoForm, ud, child);
        }
      else
        {
        String resourceName;
        try
          {
          // Views without an id throw here and are skipped.
          resourceName=child.getResources().getResourceEntryName(child.getId());
          }
        catch (Exception e)
          {
          continue;
          }

        // These names are handled by hand in formLoadUdToForm and formReadUnitFromForm, so the
        // reflective pass must leave them alone.
        if (resourceName.endsWith("_soundPacks")
              ||resourceName.endsWith("_arrowSprites")
              ||resourceName.endsWith("animationDefs")
              ||resourceName.endsWith("_trnBonusList")
              ||resourceName.endsWith("_trnBonusList")
              ||resourceName.endsWith("_trnWalkTerrain")
              ||resourceName.contains("currentUnitNameID")
              ||resourceName.contains("UiVisual")
              ||ZTSPacket.cmpString(resourceName, "description")
              ||ZTSPacket.cmpString(resourceName, "name")
              ||resourceName.contains("trnDecorMoveSpriteID")
              ||resourceName.contains("trnDecorAttackSpriteID")
              ||resourceName.contains("trnDecorMendSpriteID")
              ||resourceName.contains("trnDecorSpellcastSpriteID")
              ||resourceName.contains("trnWeaponEffects"))
          {
          continue;
          }

        boolean isAutoComplete=child instanceof MultiAutoCompleteTextView;
        boolean isAutoComplete2=child instanceof AutoCompleteTextView;
        boolean isEditText=child instanceof EditText;
        boolean isSwitch=child instanceof Switch;
        boolean isUnitListReference=false;
        boolean isUnitListCategories=false;
        boolean isUnitListUnitTypes=false;
        boolean isUnitListExclusionUnitTypes=false;

        // the view id is the field name with a type prefix
        String prefix="autocomplete_";
        // MultiAutoCompleteTextView is also an AutoCompleteTextView and an EditText, so the multi
        // branch is tested first. Views of either kind whose names lack autocomplete_ fall through
        // to the plain EditText rules.
        if (isAutoComplete&&resourceName.startsWith("autocomplete_"))
          {
          if (resourceName.startsWith("autocomplete_cat_"))
            {
            isUnitListCategories=true;
            prefix="autocomplete_cat_";
            }
          }
        else if (isAutoComplete2&&resourceName.startsWith("autocomplete_"))
          {
          // plain autocomplete keeps the autocomplete_ prefix
          }
        else if (isEditText&&!resourceName.startsWith("chip_"))
          {
          if (resourceName.startsWith("edit_unit_"))
            {
            isUnitListUnitTypes=true;
            prefix="edit_unit_";
            }
          else if (resourceName.startsWith("edit_exclude_"))
            {
            isUnitListExclusionUnitTypes=true;
            prefix="edit_exclude_";
            }
          else if (resourceName.startsWith("edit_"))
            {
            prefix="edit_";
            }
          else if (resourceName.startsWith("number_"))
            {
            prefix="number_";
            }
          else if (resourceName.startsWith("unit_ref_"))
            {
            isUnitListReference=true;
            prefix="unit_ref_";
            }
          else
            {
            // An unrecognised EditText name keeps the whole name as the field name.
            prefix="";
            }
          }
        else if (isSwitch)
          {

          if (resourceName.startsWith("switch_"))
            {
            prefix="switch_";
            }
          else
            {
            continue;
            }
          }
        else
          {
          continue;
          }

        // With prefix "autocomplete_cat_", "autocomplete_cat_<field>" gives "<field>".
        String fieldName=resourceName.substring(prefix.length());
        Field field;
        try
          {
          // getDeclaredField only sees fields declared in that class itself, so a field is found
          // only when Unit or Buildable declares it directly.
          field=Unit.class.getDeclaredField(fieldName);
          }
        catch (NoSuchFieldException e)
          {
          // If the field is not found in Unit.class, try Buildable.class
          try
            {
            field=Buildable.class.getDeclaredField(fieldName);
            }
          catch (NoSuchFieldException e2)
            {
            // If the field is not found in either class, log an error and continue
            Log.e("UNIT_EDIT", "Field not found: "+fieldName+" in Unit or Buildable");
            continue;
            }
          }
        // Needed for private fields; without it get and set throw IllegalAccessException.
        field.setAccessible(true);

        try
          {
          // When reading, a newly created UnitList whose key came out empty is removed again, so
          // an empty form never adds an empty list; an existing list keeps its other members.
          if (isUnitListReference)
            {
            EditText editText=(EditText)child;
            String value=editText.getText().toString().trim();

            Log.e("UNIT_EDIT", "isUnitListReference: "+fieldName);
            UnitList unitList=(UnitList)field.get(ud);
            if (writeUDtoForm)
              {
              if (unitList!=null&&!Tools.isStrEmpty(unitList.copyFromUnit))
                {
                String transformed=trn(unitList.copyFromUnit, "");
                editText.setText(transformed);
                }
              else
                {
                editText.setText("");
                }
              }
            else
              {
              boolean isNew=false;
              if (unitList==null)
                {
                unitList=new UnitList();
                isNew=true;
                }
              unitList.copyFromUnit=trnToKey(value);
              field.set(ud, unitList);
              if (isNew)
                {
                if (Tools.isStrEmpty(unitList.copyFromUnit))
                  {
                  field.set(ud, null);
                  }
                }
              }
            }
          else if (isUnitListCategories)
            {
            EditText editText=(EditText)child;
            String value=editText.getText().toString();

            Log.e("UNIT_EDIT", "isUnitListCategories: "+fieldName);
            UnitList unitList=(UnitList)field.get(ud);
            if (writeUDtoForm)
              {
              if (unitList!=null&&unitList.categories!=null&&unitList.categories.length>0)
                {
                String transformed=keyListToDelimited(Arrays.asList(unitList.categories));
                editText.setText(transformed);
                }
              else
                {
                editText.setText("");
                }
              }
            else
              {
              boolean isNew=false;
              if (unitList==null)
                {
                unitList=new UnitList();
                isNew=true;
                }
              // An empty field gives null categories, and a newly created list is then removed
              // again as above.
              unitList.categories=delimitedToKeyList(value).toArray(new String[0]);
              if (unitList.categories.length==0)
                {
                unitList.categories=null;
                }
              field.set(ud, unitList);
              if (isNew)
                {
                if (unitList.categories==null)
                  {
                  field.set(ud, null);
                  }
                }
              }
            }
          else if (isUnitListUnitTypes)
            {
            EditText editText=(EditText)child;
            String value=editText.getText().toString();

            Log.e("UNIT_EDIT", "isUnitListUnitTypes: "+fieldName);
            UnitList unitList=(UnitList)field.get(ud);
            if (writeUDtoForm)
              {
              if (unitList!=null&&unitList.unitTypes!=null&&unitList.unitTypes.length>0)
                {
                String transformed=keyListToDelimited(Arrays.asList(unitList.unitTypes));
                editText.setText(transformed);
                }
              else
                {
                editText.setText("");
                }
              }
            else
              {
              boolean isNew=false;
              if (unitList==null)
                {
                unitList=new UnitList();
                isNew=true;
                }
              // Same pattern as categories, for the included unit types.
              unitList.unitTypes=delimitedToKeyList(value).toArray(new String[0]);
              if (unitList.unitTypes.length==0)
                {
                unitList.unitTypes=null;
                }
              field.set(ud, unitList);
              if (isNew)
                {
                if (unitList.unitTypes==null)
                  {
                  field.set(ud, null);
                  }
                }
              }
            }
          else if (isUnitListExclusionUnitTypes)
            {
            EditText editText=(EditText)child;
            String value=editText.getText().toString();

            Log.e("UNIT_EDIT", "isUnitListExclusionUnitTypes: "+fieldName);
            UnitList unitList=(UnitList)field.get(ud);
            if (writeUDtoForm)
              {
              if (unitList!=null&&unitList.excludeUnitTypes!=null&&unitList.excludeUnitTypes.length>0)
                {
                String transformed=keyListToDelimited(Arrays.asList(unitList.excludeUnitTypes));
                editText.setText(transformed);
                }
              else
                {
                editText.setText("");
                }
              }
            else
              {
              boolean isNew=false;
              if (unitList==null)
                {
                unitList=new UnitList();
                isNew=true;
                }
              // Same pattern again, for the excluded unit types.
              unitList.excludeUnitTypes=delimitedToKeyList(value).toArray(new String[0]);
              if (unitList.excludeUnitTypes.length==0)
                {
                unitList.excludeUnitTypes=null;
                }
              field.set(ud, unitList);
              if (isNew)
                {
                if (unitList.excludeUnitTypes==null)
                  {
                  field.set(ud, null);
                  }
                }
              }
            }
          else if (isAutoComplete)
            {
            MultiAutoCompleteTextView autoCompleteTextView=(MultiAutoCompleteTextView)child;
            Class<?> fieldType=field.getType();

            if (writeUDtoForm)
              {
              List<String> list=new ArrayList<>();
              if (fieldType.equals(String[].class))
                {
                String[] array=(String[])field.get(ud);
                if (array!=null)
                  {
                  list.addAll(Arrays.asList(array));
                  }
                }
              else if (fieldType.equals(ArrayList.class))
                {
                list=(ArrayList<String>)field.get(ud);
                }
              else if (fieldType.equals(String.class))
                {
                String value=(String)field.get(ud);
                autoCompleteTextView.setText(value);
                return;
                }
              else
                {
                Log.e("UNIT_EDIT", "MultiAutoCompleteTextView field unsupported type: "+fieldName);
                return;
                }
              String prefix2="SPEC_";
              if (!Tools.cmpString(fieldName, "trnSpecUnitActions"))
                {
                prefix2="";
                }
              String strTRansformed;
              if (Tools.cmpString(fieldName, "trnRaces"))
                {
                strTRansformed=keyListToDelimited(list, true, "");
                }
              else
                {
                strTRansformed=keyListToDelimited(list, false, prefix2);
                }
              Log.e("UNIT_EDIT", "---------------->"+fieldName+" turn keylist to display comma delimited: "+strTRansformed);
              autoCompleteTextView.setText(strTRansformed);
              }
            else
              {
              String value=autoCompleteTextView.getText().toString();
              Log.e("UNIT_EDIT", "---------------->"+fieldName+" turn list to keylist: "+value);
              String prefix2="";

              if (Tools.cmpString(fieldName, "trnSpecUnitActions"))
                {
                prefix2="SPEC_";
                }
              ArrayList<String> listKeyValues=delimitedToKeyList(value, Tools.cmpString(fieldName, "trnRaces"), prefix2);

              if (listKeyValues.size()>0)
                {
                if (fieldType.equals(String[].class))
                  {
                  field.set(ud, listKeyValues.toArray(new String[0]));
                  }
                else if (fieldType.equals(ArrayList.class))
                  {
                  field.set(ud, listKeyValues);
                  }
                else if (fieldType.equals(String.class))
                  {
                  // For a String field the raw comma text is stored, not the converted keys.
                  field.set(ud, value);
                  }
                else
                  {
                  Log.e("UNIT_EDIT", "AutoCompleteTextView field unsupported type: "+fieldName);
                  }
                }
              else
                {
                field.set(ud, null);
                }
              }
            }
          else if (isAutoComplete2)
            {
            // Single suggestion fields support only String fields: the translation is shown, and
            // the key is stored on read.
            AutoCompleteTextView autoCompleteTextView=(AutoCompleteTextView)child;
            Class<?> fieldType=field.getType();
            if (fieldType.equals(String.class))
              {
              if (writeUDtoForm)
                {
                String value=(String)field.get(ud);
                String transformed=trn(value, "");
                autoCompleteTextView.setText(transformed);
                }
              else
                {
                String value=autoCompleteTextView.getText().toString();
                String key=trnToKey(value);
                field.set(ud, key);
                }
              }
            else
              {
              Log.e("UNIT_EDIT", "AutoCompleteTextView field not String: "+fieldName);
              }
            }
          else if (isEditText&&!resourceName.startsWith("chip_"))
            {
            // Strings, ints and floats are supported. Text that does not parse, e.g. "" for an
            // int, throws, is logged by the catch below, and leaves the field at its previous
            // value.
            EditText editText=(EditText)child;
            String value=editText.getText().toString();

            if (writeUDtoForm)
              {
              if (field.getType().equals(String.class))
                {
                editText.setText((String)field.get(ud));
                }
              else if (field.getType().equals(int.class))
                {
                editText.setText(String.valueOf(field.getInt(ud)));
                }
              else if (field.getType().equals(float.class))
                {
                editText.setText(String.valueOf(field.getFloat(ud)));
                }
              else
                {
                Log.e("UNIT_EDIT", "Unsupported EditText field type for: "+fieldName);
                }
              }
            else
              {
              if (field.getType().equals(String.class))
                {
                field.set(ud, value);
                }
              else if (field.getType().equals(int.class))
                {
                field.setInt(ud, Integer.parseInt(value));
                }
              else if (field.getType().equals(float.class))
                {
                field.setFloat(ud, Float.parseFloat(value));
                }
              else
                {
                Log.e("UNIT_EDIT", "Unsupported EditText field type for: "+fieldName);
                }
              }
            }
          else if (isSwitch)
            {
            // Only boolean fields are moved; a switch on any other type is logged and skipped.
            Switch toggleSwitch=(Switch)child;
            Class<?> fieldType=field.getType();

            if (fieldType.equals(boolean.class))
              {
              if (writeUDtoForm)
                {
                toggleSwitch.setChecked(field.getBoolean(ud));
                }
              else
                {
                field.setBoolean(ud, toggleSwitch.isChecked());
                }
              }
            else
              {
              Log.e("UNIT_EDIT", "Switch field not boolean: "+fieldName);
              }
            }
          }
        catch (Exception e)
          {
          Log.e("UNIT_EDIT", "Error processing field: "+fieldName, e);
          }
        }
      }
    }

  public String keyListToDelimited(List<String> listKeys)
    {
    return keyListToDelimited(listKeys, false, "");
    }

  /**
   * Translates each key, as a race name when isRace is true, and joins them with ", ". Null or
   * empty input gives "".
   */
  public String keyListToDelimited(List<String> listKeys, boolean isRace, String preHideSpec)
    {
    if (listKeys==null||listKeys.isEmpty())
      {
      return "";
      }

    List<String> transformedList=new ArrayList<>();
    for (String key : listKeys)
      {
      String transformed=isRace?trnRace(key):trn(key, preHideSpec);
      transformedList.add(transformed);
      }

    return String.join(", ", transformedList);
    }

  public ArrayList<String> delimitedToKeyList(String delimitedList)
    {
    return delimitedToKeyList(delimitedList, false, "");
    }

  /**
   * Splits on ","; trnListToKeyList then trims each part, drops empty parts and turns each into a
   * key. "a, , b" gives two keys.
   */
  public ArrayList<String> delimitedToKeyList(String delimitedList, boolean isRace, String preHideSpec)
    {
    if (delimitedList==null||delimitedList.trim().isEmpty())
      {
      return new ArrayList<>();
      }

    String[] parts=delimitedList.split(",");
    ArrayList<String> partsList=new ArrayList<>(Arrays.asList(parts));

    return trnListToKeyList(partsList, preHideSpec, isRace);
    }

  /**
   * With a lookup prefix, a key that starts with it loses its first occurrence, so text whose key
   * is "SPEC_X" becomes "X". Races are matched by display name instead.
   */
  public static ArrayList<String> trnListToKeyList(ArrayList<String> transformedList, String preHideSpec, boolean isRaceStr)
    {
    ArrayList<String> result=new ArrayList<>();
    for (String transformed : transformedList)
      {
      transformed=transformed.trim();
      if (ZTSPacket.isStrEmpty(transformed))
        {
        continue;
        }

      String key;
      if (isRaceStr)
        {
        key=trnToKeyRace(transformed);
        }
      else
        {
        if (!Tools.isStrEmpty(preHideSpec))
          {
          key=trnToKey(transformed);
          if (key.startsWith(preHideSpec))
            {
            key=key.replaceFirst(preHideSpec, "");
            }
          }
        else
          {
          key=trnToKey(transformed);
          }
        }
      result.add(key);
      }
    return result;
    }

  /**
   * Lang.getKeyIfOnly gives the key for a translated text; when it gives nothing, the text itself
   * is returned.
   */
  private static String trnToKey(String trnValue)
    {
    String s=Lang.getKeyIfOnly(trnValue);
    if (s!=null&&!s.isEmpty())
      {
      trnValue=s;
      }
    return trnValue==""?null:trnValue;
    }

  /**
   * Maps a race display name back to its raceIDString; unknown names come back unchanged.
   */
  private static String trnToKeyRace(String trnValue)
    {
    ArrayList<Races.RaceHolder> races=Races.getAllRaces();
    for (Races.RaceHolder r : races)
      {
      if (Tools.cmpString(trnValue, r.name))
        {
        trnValue=r.raceIDString;
        break;
        }
      }
    return trnValue;
    }


  public static class CustomGsonBuilder //contains custom method to skip fields on the json create
    {
    /**
     * Builds a Gson whose serializer writes only the fields declared in clazz itself. Null values
     * are dropped, and zero Integers, zero Floats or Doubles and false booleans are dropped when
     * the matching flag is set. Names in namesForced are always written. The adapter is registered
     * for clazz exactly.
     */
    public static <T> Gson createGsonSkippingValues(Class<T> clazz, boolean skipZeroInts, boolean skipZeroFloats,
                                                    boolean skipFalseBooleans, Set<String> namesForced)
      {
      JsonSerializer<T> serializer=(src, typeOfSrc, context) ->
        {
        JsonObject json=new JsonObject();
        Field[] fields=clazz.getDeclaredFields();

        for (Field field : fields)
          {
          field.setAccessible(true);
          String fieldName=field.getName();

          if (namesForced.contains(fieldName))
            {
            json.add(fieldName, context.serialize(getFieldValue(field, src)));
            continue;
            }

          Object fieldValue=getFieldValue(field, src);
          if (fieldValue==null)
            {
            continue;
            }

          if (fieldValue instanceof Number)
            {
            // Only Integer zeros count as zero ints, so a zero Long or Short is still written.
            double numericValue=((Number)fieldValue).doubleValue();
            if (skipZeroInts&&fieldValue instanceof Integer&&numericValue==0)
              {
              continue;
              }
            if (skipZeroFloats&&(fieldValue instanceof Float||fieldValue instanceof Double)&&numericValue==0)
              {
              continue;
              }
            }
          else if (fieldValue instanceof Boolean&&skipFalseBooleans&&!(Boolean)fieldValue)
            {
            continue;
            }

          json.add(fieldName, context.serialize(fieldValue));
          }
        return json;
        };

      return new GsonBuilder()
               .setPrettyPrinting()
               .registerTypeAdapter(clazz, serializer)
               .create();
      }

    /**
     * Any reflection error yields null, which drops the field unless its name is forced.
     */
    private static Object getFieldValue(Field field, Object obj)
      {
      try
        {
        return field.get(obj);
        }
      catch (Exception e)
        {
        return null;
        }
      }
    }


  }
