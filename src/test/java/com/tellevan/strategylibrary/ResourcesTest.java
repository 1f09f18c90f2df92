package com.tellevan.strategylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The packed resources (build/aapt.sh) answer the ids that the R classes of the code give. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void layoutsInflateWithTheViewsTheCodeLooksUp() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // WebDialogHandler's help dialog
        View help = inflater.inflate(com.tellevan.ztscore.R.layout.zts_dialog_webview, null);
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
        assertEquals(0x7f130b89, com.tellevan.ztscore.R.string.app_name);
        // the settings' language list: a name for each language code, English among them
        String[] names = res.getStringArray(R.array.Language);
        String[] codes = res.getStringArray(R.array.languageAlias);
        assertEquals(names.length, codes.length);
        assertTrue(Arrays.asList(codes).contains("en"));
        assertEquals("English", names[Arrays.asList(codes).indexOf("en")]);
        // anim keeps its type 0x7f01, which aapt gives to attr: build/aapt.sh moves it
        assertNotNull(AnimationUtils.loadAnimation(context, R.anim.scale_up_enter));
        assertTrue(res.getDrawable(R.drawable.button_ui, null) instanceof StateListDrawable);
        assertArrayEquals(new int[] {0xFF1E5BFF}, new int[] {res.getColor(R.color.solid_blue, null)});
    }
}
