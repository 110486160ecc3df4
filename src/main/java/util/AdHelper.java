/*
 * Shows the server's full-screen custom ad at most once per ad id, reading every setting from the
 * "pref" preferences. Picasso loads the image into the dialog while it shows. A tap closes the
 * dialog and opens the stored url.
 */
package util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the server's own full-screen ad (show_custom_ads, CustomAds_full_img, CustomAds_full_url,
 * CustomAds_full_id from initialize). Each ad id is shown once; a tap opens its url.
 */
public class AdHelper {

    public void start(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String id = prefs.getString("CustomAds_full_id", "");
        if (!prefs.getBoolean("show_custom_ads", false) || activity.isFinishing()
                || id.equals(prefs.getString("CustomAds_full_shown", null))) {
            return;
        }
        // The id is stored as shown before the dialog appears, so a later call for the same id
        // returns early even if the image never loads or the user backs out.
        prefs.edit().putString("CustomAds_full_shown", id).apply();

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("CustomAds_full_url", ""))));
        });
        dialog.setContentView(image);
        dialog.setCancelable(true);
        Picasso.get().load(prefs.getString("CustomAds_full_img", "")).into(image);
        dialog.show();
    }
}
