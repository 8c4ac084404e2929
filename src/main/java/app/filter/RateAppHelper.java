/*
 * Decides when to ask the user for a store rating and builds the dialog in code.
 * maybeShowRateDialog keeps a launch counter, the first launch time and a dontshowagain flag in
 * shared preferences. showRateDialog sets that flag through the editor it is given before showing
 * three buttons: rate, send feedback, or dismiss.
 */
package app.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class RateAppHelper {
    public static void maybeShowRateDialog(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        long launchCount = sharedPreferences.getLong("launch_count", 0L) + 1;
        edit.putLong("launch_count", launchCount);
        // Example: the first call stores count 1 and the current time. A call three hours later
        // reaches count 2, but a day has not passed. A call 25 hours after the first reaches count
        // 3, and the dialog shows.
        long firstLaunch = sharedPreferences.getLong("date_firstlaunch", 0L);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            edit.putLong("date_firstlaunch", firstLaunch);
        }
        // Ask once the app was launched twice and a day has passed since the first launch
        if (launchCount >= 2 && System.currentTimeMillis() >= firstLaunch + DateUtils.DAY_IN_MILLIS) {
            // Passing the editor makes showRateDialog set dontshowagain,
            // so later launches return early.
            showRateDialog(context, edit);
        }
        // Commits the count and first launch time even when no dialog is shown. When
        // showRateDialog ran, it already committed this editor once, flag included.
        edit.commit();
    }

    /**
     * With a null editor the dialog is shown without setting the flag, so the automatic path can
     * show it again later.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate ");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(context);
        textView.setText("Thanks for using , please take a moment to rate it. Thanks for your support!");
        // setWidth takes pixels.
        textView.setWidth(240);
        textView.setPadding(4, 0, 4, 10);
        linearLayout.addView(textView);
        Button button = new Button(context);
        button.setText("I love it!");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's own store page through a market: Uri built from the package
                // name.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                dialog.dismiss();
            }
        });
        linearLayout.addView(button);
        Button button2 = new Button(context);
        button2.setText("Needs work!");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a plain-text send intent addressed to the feedback address with a fixed
                // subject.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, " Needs Improvement!");
                intent.setType("text/plain");
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        linearLayout.addView(button2);
        Button button3 = new Button(context);
        button3.setText("No, thanks");
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the dialog; the flag set earlier stays set.
                dialog.dismiss();
            }
        });
        linearLayout.addView(button3);
        dialog.setContentView(linearLayout);
        dialog.show();
    }
}
