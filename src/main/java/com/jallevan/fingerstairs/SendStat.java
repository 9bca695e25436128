/*
 * Fetches a promotional message for the device language and this app's package from a remote
 * endpoint, builds a dialog from it, shows it on request and posts click statistics back.
 * requestData starts RequestTask, whose onPostExecute fills the window fields and then starts
 * DownloadImageTask; that task's onPostExecute builds windowDialog from those fields, so showAD
 * has a dialog to show only once this chain has run. The window fields are written in these
 * onPostExecute callbacks and read by showAD and the dialog's click listeners. Each button click
 * reports a statistic through sendInfo, clears windowText and calls requestData again to load the
 * next message.
 */
package com.jallevan.fingerstairs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendStat extends Application
{
    private static String TAG = "SendStat";

    private static String LIST_URL  = "http://stats.example/";

    /**
     * statUrl receives the POSTed click statistics; requestUrl is queried with lang and package to
     * get the message to show.
     */
    private static String statUrl = LIST_URL + "stat.php";
    private static String requestUrl = LIST_URL + "tip.php";

    private static String noButtonColor = "#ff796a";
    private static String yesButtonColor = "#95dc72";
    private static String textButtonColor = "#ffffff";

    /**
     * Filled from the server response in RequestTask.onPostExecute and empty until then; showAD
     * treats empty text as nothing to show.
     */
    private String windowLink = "";
    private String windowText = "";
    private String imageLink = "";

    private String windowButtonYes = "";
    private String windowButtonNo = "";
    /**
     * Id of the current message, sent back as the "id" form field with each click.
     */
    private int    statId;
    private String windowPackage = "";
    /**
     * Language code from the default locale (e.g. "en"), used as the lang query parameter and the
     * locale form field.
     */
    private String MY_LANG = "";
    /**
     * When true, sendInfo only logs the URL and posts nothing.
     */
    private boolean debug = false;

    private AlertDialog windowDialog;
    private LinearLayout linearlayout;
    private ImageView dialogIcons;
    private TextView dialogText;

    private Context myActivity;
    private String packageName;

    /**
     * Arguments of the last sendInfo call; SendTask reads them when its background work runs
     * rather than when it is created.
     */
    private int sendId;
    private String sendButton;

    /**
     * Pixel sizes: the constructor sets dp values and then multiplies them by the screen density.
     */
    private float textButtonSize;
    private float imgSize;
    private float textSize;
    private float allMargins;

    public SendStat(Context context)
    {
        this.myActivity  = context;
        this.packageName = context.getPackageName();

        MY_LANG = java.util.Locale.getDefault().getLanguage();

        // Pixels per dp, found by converting 1 dp; on a screen where 1 dp is 2 px, the phone image
        // size of 90 becomes 180 px.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, myActivity.getResources().getDisplayMetrics());

        // Large and extra-large screens get bigger text, image and margins.
        if (!isTablet(myActivity)) {
            textButtonSize = 20;
            imgSize        = 90;
            textSize       = 18;
            allMargins     = 5;
        } else {
            textButtonSize = 22;
            imgSize        = 120;
            textSize       = 20;
            allMargins     = 15;
        }

        imgSize        = imgSize * density;
        textSize       = textSize * density;
        allMargins     = allMargins * density;
        textButtonSize = textButtonSize * density;
    }

    /**
     * Sends a GET with the query "?lang=<MY_LANG>&package=<packageName>", e.g.
     * "?lang=en&package=com.jallevan.fingerstairs"; the reply is handled asynchronously by
     * RequestTask.
     */
    public void requestData()
    {
        Log.d(TAG, "RequestLink: " + requestUrl + "?lang=" + MY_LANG +"&package="+packageName);
        new RequestTask().execute(requestUrl + "?lang=" + MY_LANG +"&package="+packageName);
    }

    public void setDebug(boolean setDebug)
    {
        debug = setDebug;
    }

    /**
     * Posts dialogUpdater to run after delay milliseconds; if windowDialog has not been built yet
     * by then, the runnable does nothing.
     */
    public void showAD(int delay)
    {
        Log.d(TAG, "windowText: " + windowText);
        Log.d(TAG, "windowLink: " + windowLink);
        Log.d(TAG, "windowPackage: " + windowPackage);

        // Skips when there is no text, or when there is neither a package nor a link for the yes
        // button to open; because clicks clear windowText, this also stops the same message from
        // being shown again until a new response arrives.
        if (windowText.equals("") || (windowLink.equals("") && windowPackage.equals("") )) return;
        dialogHdl.postDelayed(dialogUpdater, delay);
    }

    /**
     * Stores id and button for SendTask and starts the POST to url unless debug is set.
     */
    public void sendInfo(String url, int id, String button) {
        sendId = id;
        sendButton = button;

        Log.d(TAG, url);

        if (!debug) {
           new SendTask().execute(url);
        }
    }

    /**
     * Masks out the screen-size bits of screenLayout; SCREENLAYOUT_SIZE_LARGE and
     * SCREENLAYOUT_SIZE_XLARGE count as tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * POSTs a form with id, show=1, the button name set to 1 (e.g. click_yes=1) and locale; the
     * result is only logged.
     */
    class SendTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            HttpPost httppost = new HttpPost(uri[0]);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(sendId)));
                nameValuePairs.add(new BasicNameValuePair("show", "1"));
                nameValuePairs.add(new BasicNameValuePair(sendButton, "1"));
                nameValuePairs.add(new BasicNameValuePair("locale", MY_LANG));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);

                // On any client or I/O exception the response string stays "".
                responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(TAG, result);
        }
    }

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs
     * SendStat; dialogUpdater runs there.
     */
    final Handler dialogHdl = new Handler();
    /**
     * Shows the dialog first and then styles its buttons, since AlertDialog creates its buttons
     * when it is shown.
     */
    final Runnable dialogUpdater = new Runnable() {
        public void run() {
            if (windowDialog != null) {
                windowDialog.show();

                Button noButton = windowDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button yesButton = windowDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                if (noButton != null) {
                    noButton.setBackgroundColor(Color.parseColor(noButtonColor));
                }
                noButton.setTextColor(Color.parseColor(textButtonColor));
                noButton.setTypeface(null, Typeface.BOLD);
                // Size is given in pixels because textButtonSize was already scaled by density in
                // the constructor.
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);

                if (yesButton != null) {
                    yesButton.setBackgroundColor(Color.parseColor(yesButtonColor));
                }
                yesButton.setTextColor(Color.parseColor(textButtonColor));
                yesButton.setTypeface(null, Typeface.BOLD);
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
            }
        }
    };

    /**
     * GETs the message JSON; a non-200 status closes the body and throws an IOException that the
     * catch below absorbs, so the result is "".
     */
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Expects a JSON array whose first object holds link, text, image, button_yes,
                // button_no, id (as a string holding an integer) and pkg. An empty or malformed
                // result, or a missing key, throws JSONException: the fields assigned before that
                // point keep their new values and the rest keep the old ones.
                JSONArray jArray = new JSONArray(result);
                JSONObject jObject = jArray.getJSONObject(0);

                windowLink = jObject.getString("link");
                windowText = jObject.getString("text");
                imageLink = jObject.getString("image");
                windowButtonYes = jObject.getString("button_yes");
                windowButtonNo = jObject.getString("button_no");
                statId = Integer.valueOf(jObject.getString("id"));
                windowPackage = jObject.getString("pkg");

                if (windowText.length() == 0) {
                    windowText = "";
                }
                if (windowLink.length() == 0) {
                    windowLink = "";
                }
                if (windowPackage.length() == 0) {
                    windowPackage = "";
                }

            } catch (JSONException e) {
            }

            // Runs even when parsing failed, using whatever imageLink holds at this point.
            new DownloadImageTask().execute(imageLink);
        }
    }

    /**
     * Decodes the image at the given URL into a Bitmap; any exception is logged and null is
     * returned.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        protected Bitmap doInBackground(String... urls)
        {
            String urldisplay = urls[0];
            Bitmap icon = null;
            try
            {
                InputStream in = new URL(urldisplay).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e)
            {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return icon;
        }

        protected void onPostExecute(Bitmap result)
        {
            // Wraps the downloaded bitmap so it can be set on the ImageView below.
            BitmapDrawable dialogIcon = new BitmapDrawable(result);

            AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(myActivity);

            linearlayout = new LinearLayout(myActivity);
            // Row layout with the default horizontal orientation: icon on the left, text on the
            // right, weighted 0.20 and 0.80.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.weight = 1.0f;
            linearlayout.setLayoutParams(ll);

            dialogIcons = new ImageView(myActivity);
            dialogIcons.setScaleType(ImageView.ScaleType.FIT_START);
            // Square icon of imgSize pixels with allMargins pixels on every side.
            LinearLayout.LayoutParams di = new LinearLayout.LayoutParams((int) imgSize, (int) imgSize);
            di.setMargins((int) allMargins, (int) allMargins, (int) allMargins, (int) allMargins);
            di.weight = 0.20f;
            dialogIcons.setLayoutParams(di);

            dialogText = new TextView(myActivity);
            dialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            LinearLayout.LayoutParams dt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            dt.setMargins((int)allMargins, (int)allMargins, (int)allMargins, (int)allMargins);
            dt.weight = 0.80f;
            dialogText.setLayoutParams(dt);

            linearlayout.addView(dialogIcons);
            linearlayout.addView(dialogText);

            windowDialogBuilder.setView(linearlayout);

            dialogIcons.setImageDrawable(dialogIcon);

            dialogText.setText(windowText);

            // Yes reports click_yes, then opens the store page for windowPackage if set, otherwise
            // windowLink if set, otherwise just cancels; the package takes priority over the link.
            windowDialogBuilder.setPositiveButton(windowButtonYes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    sendInfo(statUrl, statId, "click_yes");

                    if (!windowPackage.equals("")) {
                        try {
                            // The market: scheme needs a store app; when no activity handles it,
                            // the catch opens the same details page over HTTP instead.
                            myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + windowPackage)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + windowPackage)));
                        }
                    } else if (!windowLink.equals("")) {
                            myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
                    }
                    else {
                        dialog.cancel();
                    }

                    // With windowText empty, showAD returns early until requestData's reply sets
                    // new text.
                    windowText = "";

                    requestData();
                }
            }).setNegativeButton(windowButtonNo, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // No cancels the dialog, reports click_no, clears the text and loads the next
                    // message, just as yes does after its action.
                    dialog.cancel();

                    sendInfo(statUrl, statId, "click_no");

                    windowText = "";

                    requestData();
                }
            }).setCancelable(false);

            // setCancelable(false) above means the back key does not close the dialog, so it is
            // closed through the buttons; each download replaces windowDialog, and showAD uses the
            // latest one.
            windowDialog = windowDialogBuilder.create();
        }
    }
}
