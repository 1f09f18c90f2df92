package com.tellevan.strategylibrary.core.ZTS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.library.zts.ZTSApplication;

import java.util.Calendar;
import java.util.Random;

/**
 * Static helpers for sharing: putting a logo watermark on a bitmap and picking a hashtag.
 */
public class ToolsSocial {

    // Method to apply a logo watermark to a bitmap
    public static Bitmap applyLogoWatermark(Bitmap originalBitmap, int resourceLogoId) {
        // Load the logo from resources
        Bitmap logo = BitmapFactory.decodeResource(ZTSApplication.getContext().getResources(), resourceLogoId);
        Log.e("FACEBOOK", "watermark?");
        // If the logo resource can't be decoded, the original bitmap is returned unchanged, so
        // callers can't tell whether a watermark was applied.
        if (logo == null) return originalBitmap;  // Appropriately handle null bitmap here
        Bitmap results= applyLogoWatermark(originalBitmap, logo);
        Log.e("FACEBOOK", "watermark done");
        return results;
    }
    /**
     * Draws onto a new bitmap of the same size and config, leaving the original untouched. The
     * logo is recycled at the end, so the passed logo must not be used afterwards.
     */
    private static Bitmap applyLogoWatermark(Bitmap originalBitmap, Bitmap logo) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, originalBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // Constants for logo placement and size
        int logoWidth = width / 5; // Logo takes a fifth of the width
        // Integer math keeps the logo's aspect ratio. With width 1000, logoWidth is 200, so a
        // 100x50 logo is drawn 200x100, and padding is 40.
        int logoHeight = (logo.getHeight() * logoWidth) / logo.getWidth(); // Aspect ratio
        int padding = width / 25; // Offset from the edges

        // Draw semi-transparent rectangle
        Rect rect = new Rect(width - logoWidth - (2 * padding), height - logoHeight - (2 * padding), width, height);
        // The backdrop reaches the bottom-right corner and leaves one padding around the logo.
        // With the numbers above, it starts at x=720 and the logo spans x=760..960.
        Paint paintRect = new Paint();
        paintRect.setColor(Color.BLACK);
        // 168 of 255 is about 66% opacity.
        paintRect.setAlpha(168);  // Semi-transparent
        paintRect.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paintRect);

        // Calculate new position for logo
        Rect dst = new Rect(width - logoWidth - padding, height - logoHeight - padding, width - padding, height - padding);
        Paint paintLogo = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintLogo.setAlpha(255); // Opaque for the logo to ensure it's not blended too much
        canvas.drawBitmap(logo, null, dst, paintLogo);

        // Recycling frees the logo's pixel memory as soon as it has been drawn.
        logo.recycle();
        return result;
    }

    public static String getDynamicHashtag(String gameName) {
        // Uses the device's default time zone and calendar.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Random random = new Random();
        double rand = random.nextDouble();  // Get a random number between 0 and 1

        // Special handling for specific days or conditions
        if (dayOfWeek == Calendar.SATURDAY && rand < 0.5) {
            return "#ScreenshotSaturday";
        }
        if (dayOfWeek == Calendar.SUNDAY && rand < 0.5) {
            return "#GamingCommunity";
        }

        // Randomly decide to use a specific or general hashtag
        if (random.nextDouble() < 0.7) {  // 70% chance to use a specific hashtag
            return getThemeSpecificTag(gameName,random);
        } else {
            return random.nextBoolean() ? "#StrategyGame" : "#TurnBasedStrategy";
        }
    }

    /**
     * Unknown game names fall back to the general pair. Each pair is equally likely.
     */
    private static String getThemeSpecificTag(String gameName, Random rand) {
        String[] tags;
        switch (gameName) {
            case "AOA":
                tags = new String[]{"#Wargaming", "#TabletopGaming"};
                break;
            case "AOS":
                tags = new String[]{"#MedievalStrategy", "#StrategyGame"};
                break;
            case "AOF":
                tags = new String[]{"#FantasyGame", "#IndieGame"};
                break;
            case "AOG":
                tags = new String[]{"#4X", "#SpaceStrategy"};
                break;
            case "AOW":
                tags = new String[]{"#WW2Games", "#WorldWar2"};
                break;
            case "AOM":
                tags = new String[]{"#MilitaryStrategy", "#ModernWarfare"};
                break;
            default:
                tags = new String[]{"#StrategyGame", "#TurnBasedStrategy"};
                break;
        }
        return tags[rand.nextInt(tags.length)];
    }
}
