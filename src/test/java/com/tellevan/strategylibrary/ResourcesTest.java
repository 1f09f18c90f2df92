/*
 * Checks that the packed resources agree with the ids in the R classes. The checks cover layouts
 * inflated with the views the code looks up, values read by id (string, string arrays, animation,
 * drawable, colour), and messages the code looks up by name showing words on the account and shop
 * screens. Every check reads through the same application context and its Resources.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The packed resources (build/aapt.sh) answer the ids that the R classes of the code give; the texts that the
 * code asks for by name show their words on the screens, with the values formatted into them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * One application context per test instance, shared by both fields.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void layoutsInflateWithTheViewsTheCodeLooksUp() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // WebDialogHandler's help dialog
        View help = inflater.inflate(com.tellevan.ztscore.R.layout.zts_dialog_webview, null);
        // Checks each view's type as well as its id, because the code casts these views.
        assertTrue(help.findViewById(com.tellevan.ztscore.R.id.helpView) instanceof WebView);
        assertTrue(help.findViewById(com.tellevan.ztscore.R.id.progressBar) instanceof ProgressBar);
        assertNotNull(help.findViewById(com.tellevan.ztscore.R.id.btnOk));
        // ZTSMultiToggleButton's rows
        View row = inflater.inflate(com.tellevan.ztscore.R.layout.muti_button, null);
        assertTrue(row.findViewById(com.tellevan.ztscore.R.id.txt) instanceof TextView);
        assertTrue(row.findViewById(com.tellevan.ztscore.R.id.icon) instanceof ImageView);
    }

    @Test
    public void valuesAndFilesAnswerTheirGivenIds() {
        assertEquals("Age of Strategy", res.getString(com.tellevan.ztscore.R.string.app_name));
        // Pins the id that the R class gives this string, so the packed table and the R class must
        // agree.
        assertEquals(0x7f130b89, com.tellevan.ztscore.R.string.app_name);
        // the settings' language list: a name for each language code, English among them
        String[] names = res.getStringArray(R.array.Language);
        String[] codes = res.getStringArray(R.array.languageAlias);
        // The two arrays run in parallel: a code's index gives its language name.
        assertEquals(names.length, codes.length);
        assertTrue(Arrays.asList(codes).contains("en"));
        assertEquals("English", names[Arrays.asList(codes).indexOf("en")]);
        // anim keeps its type 0x7f01, which aapt gives to attr: build/aapt.sh moves it
        assertNotNull(AnimationUtils.loadAnimation(context, R.anim.scale_up_enter));
        // A StateListDrawable shows that the selector XML was packed and not just a plain image.
        assertTrue(res.getDrawable(R.drawable.button_ui, null) instanceof StateListDrawable);
        // getColor returns the ARGB int, so the alpha byte is compared too.
        assertArrayEquals(new int[] {0xFF1E5BFF}, new int[] {res.getColor(R.color.solid_blue, null)});
    }

    /** Texts that the code asks for by name show their words on the account screen, not notfound:name. */
    @Test
    public void accountScreenRefusesATooShortNameAndUnequalPasswordsInWords() {
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A two-letter name is refused with the length message.
        assertEquals("Account fail name length", createAccount(screen, "al", "secret", "secret"));
        // The passwords differ only in the case of one letter, which still counts as unequal.
        assertEquals("Account fail reenter", createAccount(screen, "carol", "secret", "secreT"));
    }

    /** The fifth upgrade bought in the shop grants ACH_5_UPGRADES, and its pop-up names it. */
    @Test
    public void theAchievementPopUpNamesTheAchievement() {
        // Loads what the splash screen loads before the shop is used.
        DocsTest.loadAsTheSplash();
        // The gems are set before the shop opens, so the five purchases below can be paid.
        new AccountDataHandler().getAccountData().gemSet(200);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each purchase shows a dialog that is confirmed before the next click, so after the fifth
        // the latest dialog is the achievement pop-up.
        for (int slot : new int[] {R.id.a1, R.id.a2, R.id.a3, R.id.a4, R.id.b1}) {
            shop.findViewById(slot).performClick();
            ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
        }
        VisualPack.ArtDialog popUp = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
        assertEquals("Msg achievement reached Ach 5 upgrades", popUp.txtMsg.getText().toString());
    }

    /** Fills in the account screen to create an account, clicks create; returns the message that it shows. */
    static String createAccount(AccountActivity screen, String name, String pass, String passAgain) {
        View v = screen.getSupportFragmentManager().findFragmentById(R.id.account_container).getView();
        ((RadioButton) v.findViewById(R.id.rbLogin)).setChecked(false);
        ((TextView) v.findViewById(R.id.edName)).setText(name);
        ((TextView) v.findViewById(R.id.edPass)).setText(pass);
        ((TextView) v.findViewById(R.id.edPassAgain)).setText(passAgain);
        v.findViewById(R.id.btCreate).performClick();
        // Reads the latest dialog, so the message must come from this click.
        return ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).txtMsg.getText().toString();
    }
}
