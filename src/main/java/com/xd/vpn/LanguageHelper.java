/*
 * Keeps a per-language string table in the private "pref" preferences and uses it to translate
 * text. It translates single strings, walks view trees to translate their text, and shows a bottom
 * sheet that lists the entries of the stored "lang_list". translate reads the current "lang" code
 * from the same preferences that onLanguageSelected writes, so a new choice takes effect once the
 * relaunched activity translates its views. langContent stays empty, and translate returns its
 * input unchanged, until setLanguageContent has loaded a table. The context must be an Activity,
 * because picking a new language casts it in order to finish it.
 */
package com.xd.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import it.versus.vpn.R;

import java.util.Random;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageHelper {

    Context context;
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    /**
     * Maps each source string to an object keyed by language code, for example {"Connect": {"it":
     * "Connetti"}}.
     */
    public JSONObject langContent = new JSONObject();
    Random random = new Random();
    Secrets secrets;

    /**
     * Choosing the stored language only closes the sheet. Any other choice is saved with apply and
     * the activity is restarted with an intent for its own class, so the new instance builds with
     * the new "lang".
     */
    private void onLanguageSelected(String symbol, BottomSheetDialog dialog, View view) {
        String lang = prefs.getString("lang", "en");
        if (lang.equals(symbol)) {
            dialog.dismiss();
        } else {
            prefsEditor.putString("lang", symbol).apply();
            context.startActivity(new Intent(context, context.getClass()));
            ((Activity) context).finish();
        }
    }



    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    public void showLanguageDialog() {
        try {
            // Expects a JSON array of objects that each have "body", "img" and "symbol". With
            // nothing stored, the empty default fails to parse, the JSONException is caught below
            // and no sheet is shown.
            JSONArray languageArray = new JSONArray(prefs.getString("lang_list", ""));
            BottomSheetDialog dialog;

            dialog = new BottomSheetDialog(context,R.style.SheetDialog);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_language_choose);
            dialog.setCancelable(true);

            // Dismiss the dialog on click
            View closeDialog = dialog.findViewById(R.id.close_dialog);
            closeDialog.setOnClickListener(view -> dismissDialog(dialog, view));

            ScrollView scrollView = dialog.findViewById(R.id.scrollView);

            // All rows go into one vertical LinearLayout, because the ScrollView takes that single
            // container as its child.
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject item = languageArray.getJSONObject(i);

                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View myView = inflater.inflate(R.layout.item_lang, null);

                ImageView icon = myView.findViewById(R.id.IMG_icon);
                TextView body = myView.findViewById(R.id.TXT_body);
                // The label passes through translate, so it shows in the current language whenever
                // the table has that key.
                body.setText(translate(item.getString("body")));
                // Picasso fetches the "img" URL asynchronously and scales it to 150x150 before
                // setting it on the row icon.
                Picasso.get()
                        .load(item.getString("img"))
                        .resize(150, 150)
                        .into(icon);

                // The symbol is read once per row, so each click listener carries the code of its
                // own row.
                String symbol = item.getString("symbol");
                myView.setOnClickListener(view -> onLanguageSelected(symbol, dialog, view));

                linearLayout.addView(myView);
            }

            scrollView.addView(linearLayout);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A non-empty object replaces the stored table, and an empty one keeps the table already
     * stored. Either way langContent is parsed again from preferences; if nothing is stored, that
     * parse throws, the exception is caught and the previous table stays in place.
     */
    public void setLanguageContent(JSONObject jsonObject) {
        try {
            if (jsonObject.length() > 0) {
                prefsEditor.putString("lang_content", String.valueOf(jsonObject)).apply();
            }
            langContent = new JSONObject(prefs.getString("lang_content", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up content as a key, then the current language inside it. With lang "it" and
     * {"Connect":{"it":"Connetti"}}, "Connect" becomes "Connetti". A missing key returns the input
     * directly, and a missing language throws, is caught and also returns the input.
     */
    public String translate(String content) {
        try {
            if (langContent.has(content)) {
                return langContent.getJSONObject(content)
                        .getString(prefs.getString("lang", "en"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    public void translateViews(ViewGroup viewGroup) {
        // Walks the children from last to first, recursing into nested groups, so only leaf views
        // are translated. Button and EditText are both TextView subclasses, so the TextView branch
        // also matches them.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View view = viewGroup.getChildAt(i);

            // If the view is a ViewGroup, recursively call this function
            if (view instanceof ViewGroup) {
                translateViews((ViewGroup) view);
            } else {
                // Ensure the view is not null before proceeding
                if (view != null) {
                    // Check for TextView
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        Log.e("--->", textView.getText().toString());
                        textView.setText(translate(textView.getText().toString()));
                    }

                    // Check for Button
                    if (view instanceof Button) {
                        Button button = (Button) view;
                        Log.e("--->", button.getText().toString());
                        button.setText(translate(button.getText().toString()));
                    }

                    // Check for EditText (hint translation)
                    if (view instanceof EditText && ((EditText) view).getHint() != null) {
                        EditText editText = (EditText) view;
                        Log.e("--->", editText.getHint().toString());
                        editText.setHint(translate(editText.getHint().toString()));
                    }
                }
            }
        }
    }

    /**
     * Opens the private "pref" file and creates one editor that every later write reuses.
     */
    public LanguageHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        this.secrets = new Secrets();
    }

}
