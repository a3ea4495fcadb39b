/*
 * Shows a credits screen: the app name and its installed version as a heading, followed by
 * developer links and a list of open source projects with links. The HTML is turned into styled
 * text and set on a TextView with link handling on, so the links respond to taps.
 */
package com.quadatia.filemanager.widgets;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.quadatia.filemanager.noads.R;

public class Credits extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);

        // Starts empty so that, if the package lookup fails, the heading shows only the app name.
        String currentVersion = "";

        try {
            // The version comes from this app's own package info; a null versionName would be
            // appended as the text "null".
            currentVersion += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, and the screen still shows.
            e.printStackTrace();
        }

        // Html.fromHtml turns the markup into a Spanned, with headings and bold as styles and each
        // anchor as a URLSpan holding its target.
        Spanned spanned =
                Html.fromHtml("<h1>" + getString(R.string.app_name) + " <b>" + currentVersion + "</b> </h1><br>\n"
                        + "Developed by <b>AppMaker</b><br>\n"
                        + "<a href=\"http://www.appmaker.example\">www.appmaker.example</a><br>\n"
                        + "<a href=\"https://www.facebook.com/appmaker/\">https://www.facebook.com/appmaker</a><br><br><br>\n"
                        + "Thanks to the following open source projects:\n"
                        + "<br><a href=\"https://github.com/magnusja/libaums\">libaums</a>" + "<br><br>"
                        + "<a href=\"https://github.com/rey5137/material\">MaterialLibrary</a>" + "<br><br>"
                        + "<a href=\"https://github.com/nostra13/Android-Universal-Image-Loader\">Android-Universal-Image-Loader</a>"
                        + "<br><br>"
                        + "<a href=\"https://github.com/bignerdranch/recyclerview-multiselect\">recyclerview-multiselect</a>"
                        + "<br><br>"
                        + "<a href=\"https://github.com/google/gson\">google-gson</a>"
                        + "<br><br>"
                        + "<a href=\"https://github.com/NanoHttpd/nanohttpd\">NanoHTTPD</a>"
                        + "<br><br>"
                        + "<a href=\"http://ionicons.com/\">IonIcons</a>"
                        + "<br><br>"
                        + "<a href=\"http://fontawesome.io//\">Font Awesome</a>"
                        + "<br><br>"
                        + "<b>Google</b>: For the android platform</a><br><br>"
                );

        // The layout set above must hold a TextView with this id for the cast and the setText call
        // to work.
        TextView creditsTextView = (TextView) findViewById(R.id.creditsTextView);
        creditsTextView.setText(spanned);

        // Without LinkMovementMethod the URLSpans would show as links but taps on them would do
        // nothing.
        creditsTextView.setMovementMethod(LinkMovementMethod.getInstance());


    }


}
