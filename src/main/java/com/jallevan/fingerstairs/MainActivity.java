/*
 * Runs a full-screen game where the player scrolls a list of track images and a counter climbs
 * with each scroll step. Scrolling that stays idle for three seconds off the main screen ends the
 * round through myfinish, which shows the result and captures a shareable bitmap. GameState
 * animates each transition and reports back through the callback methods. The yesClick flag holds
 * input between a call into GameState and its matching callback. A round runs startGame, then
 * myfinish, then repeat, which returns to the menu once onRepeatGameEnd fires.
 */
package com.jallevan.fingerstairs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends ActionBarActivity implements GameState.GameStateCallback {

    private static final String TAG = "MainActivity";
    public GAdv adV;

    public Share shareAll;
    public SendStat WAStat;
    public GameState gameState;
    public SFun sFun;

    public SharedPreferences sPref;

    private ListView lv;
    private TrackAdapter trka;

    /**
     * Input gate: cleared before each GameState transition and set again by its callbacks; while
     * false, the buttons, myfinish and repeat do nothing.
     */
    private boolean yesClick = true;
    private boolean startGame = false;
    /**
     * Set by the first finish that shows the WAStat ad, so that ad appears at most once per
     * activity instance.
     */
    private boolean showAdv = false;
    private boolean endGame = false;
    /**
     * True until startGame and again after onRepeatGameEnd; only while false does idle scrolling
     * arm the finish timer.
     */
    private boolean mainScreen = true;
    /**
     * Counts started rounds; its parity decides which ad call, if any, runs in myfinish and
     * repeat.
     */
    private int countGames = 0;
    private String share_link = "";
    private int countStairs = 0;

    private int shw, shh;
    public Bitmap bitmap_share;
    private String sharerText;

    /**
     * Runs on the main thread, so myfinish touches views safely when the delayed runnable fires.
     */
    final Handler timerHdl = new Handler();
    final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            myfinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before setContentView, which is why this comes
        // ahead of the layout.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        adV = new GAdv(this);
        shareAll = new Share(this);
        WAStat = new SendStat(this);
        WAStat.requestData();
        sFun = new SFun(this);
        gameState = new GameState(this);
        gameState.setCallback(this);

        share_link = getResources().getString(R.string.share_link);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int displayH = displaymetrics.heightPixels;
        int displayW = displaymetrics.widthPixels;

        Log.d(TAG,"display: "+String.valueOf(displayW)+" "+String.valueOf(displayH));

        shw = displayW;
        shh = displayH;
        ((TextView) findViewById(R.id.digits)).setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(displayH*0.045));
        ((TextView) findViewById(R.id.share_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(displayH*0.033));

        // Aspect ratios of the button images, used to keep their proportions when resized below.
        BitmapDrawable bd1=(BitmapDrawable) getResources().getDrawable(R.mipmap.button11);
        float ratio1 = (float)bd1.getBitmap().getHeight()/bd1.getBitmap().getWidth();
        BitmapDrawable bd2=(BitmapDrawable) getResources().getDrawable(R.mipmap.button21);
        float ratio2 = (float)bd2.getBitmap().getHeight()/bd2.getBitmap().getWidth();

        // Buttons are 40% of screen height wide, with height from the image ratio: at 1920 px a
        // 400x200 image gives 768 by 384.
        findViewById(R.id.button1_start).getLayoutParams().width = (int)(shh*0.4);
        findViewById(R.id.button1_start).getLayoutParams().height = (int)(shh*0.4*ratio1);
        findViewById(R.id.button2_more).getLayoutParams().width = (int)(shh*0.4);
        findViewById(R.id.button2_more).getLayoutParams().height = (int)(shh*0.4*ratio2);
        // The share panel is a square 90% of screen width, e.g. 972 px on a 1080 px wide display.
        findViewById(R.id.share_inner).getLayoutParams().width = (int)(shw*0.9);
        findViewById(R.id.share_inner).getLayoutParams().height = (int)(shw*0.9);

        int[] prgmImages = new int[]{R.mipmap.track};
        lv = (ListView)findViewById(R.id.tracklist);
        trka = new TrackAdapter(this, prgmImages , shw);
        lv.setAdapter(trka);
        // Opens the list at the item middleInt returns, aligned to the top edge.
        lv.setSelectionFromTop(trka.middleInt(),0);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.i("scrollState", String.valueOf(scrollState));
                // End the game once scrolling has been idle for 3 seconds
                if ((scrollState==SCROLL_STATE_IDLE)&&(!mainScreen)) {
                    timerHdl.postDelayed(timerRun, 3000);
                } else {
                    timerHdl.removeCallbacks(timerRun);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Each change of the first visible item, in either direction, adds a random 0 to 6
                // (nextInt(7) is exclusive), so a step can add nothing.
                if (mLastFirstVisibleItem<firstVisibleItem) {
                    Random r = new Random();
                    int ri = r.nextInt(7);
                    countStairs = countStairs + ri;
                }
                if (mLastFirstVisibleItem>firstVisibleItem) {
                    Random r = new Random();
                    int ri = r.nextInt(7);
                    countStairs = countStairs + ri;
                }
                mLastFirstVisibleItem=firstVisibleItem;
                ((TextView)findViewById(R.id.digits)).setText(String.valueOf(countStairs));

            }
        });

        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    // bitmap_share and sharerText stay null until myfinish has run once.
                    shareAll.shareButtons(bitmap_share,"vk", sharerText);
                }
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share,"share", sharerText);
                }
            }
        });

        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share, "in", sharerText);
                }
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share, "save", sharerText);
                }
            }
        });

        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        // Empty listeners make these views clickable, so they consume taps instead of letting them
        // reach views behind.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.topbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    startGame();
                }
            }
        });

        // Tries the market scheme first; if no app handles it, ActivityNotFoundException falls
        // back to the web store search.
        findViewById(R.id.button2_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));
                    }
                }
            }
        });

    }

    /**
     * Resets the counter after GameState starts the transition; yesClick returns through
     * onStartGameEnd.
     */
    public void startGame() {
        yesClick = false;
        mainScreen = false;

        gameState.startGame();

        countStairs = 0;
        ((TextView)findViewById(R.id.digits)).setText("0");
        findViewById(R.id.digits).setVisibility(View.VISIBLE);
        // The first round makes countGames 1, which is odd.
        countGames++;
    }

    public void myfinish() {
        if (yesClick) {
            // Ad choice by round: round 1 uses adV, round 2 uses WAStat once, round 3 uses adV,
            // round 4 shows none, and odd rounds keep using adV.
            if (((countGames % 2) == 0) && (!showAdv)) {
                showAdv = true;
                WAStat.showAD(1800);
            } else {
                if ((countGames % 2) != 0) adV.showAD(600);
            }

            yesClick = false;
            endGame = true;

            gameState.finishGame();

            findViewById(R.id.digits).setVisibility(View.INVISIBLE);
            // Picks the step word by plural class, e.g. 21 uses step1, 3 uses step2 and 12 uses
            // step3.
            int countstep = plurals(countStairs);
            String step;
            if (countstep==1) {
                step = getString(R.string.step1);
            } else if (countstep==2) {
                step = getString(R.string.step2);
            } else {
                step = getString(R.string.step3);
            }

            ((TextView)findViewById(R.id.share_text)).setText(String.format(getString(R.string.run),countStairs)+" "+ step);
            // Share text adds the app name, hash string and share link to the on-screen result.
            sharerText = String.format(getString(R.string.run),countStairs)+" "+ step+" " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;

            // The drawing cache is on only long enough for createBitmap to build a separate bitmap
            // of the result panel.
            findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
            bitmap_share = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
            findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
        }
    }

    /**
     * Triggered by the repeat button, the back button and onBackPressed; repeat shows an ad on
     * even rounds.
     */
    public void repeat() {
        if (yesClick) {
            yesClick = false;
            endGame = false;
            if (countGames % 2 == 0) adV.showAD(600);

            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            // A zero-distance smooth scroll halts any fling still moving the list.
            lv.smoothScrollBy(0,0);
            // Cancels a pending finish so myfinish cannot fire while returning to the menu.
            timerHdl.removeCallbacks(timerRun);
            gameState.repeatGame();
        }
    }

    // Plural form for the step count: 1 (one), 2 (few) or 5 (many)
    private Integer plurals(int n) {
        // Uses absolute values, so negative counts get the same form as positive ones.
        int n10 = Math.abs(n) % 10;
        int n100 = Math.abs(n) % 100;
        // Teens are checked first: 11, 12 and 111 are "many" even though their last digit may be 1
        // to 4.
        if (n100 >= 11 && n100 <= 19) {
            return 5;
        }else if (n10 == 1) {
            return 1;
        } else if ((n10 >= 2) && (n10 <= 4)) {
            return 2;
        } else {
            return 5;
        }
    }

    @Override
    public void onBackPressed()
    {
        // A hidden menu means a round or result is showing, so back returns to the menu instead of
        // leaving; while yesClick is false, repeat ignores the press.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else
            super.onBackPressed();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle step is forwarded to shareAll's VK methods.
        shareAll.resumeVK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shareAll.destroyVK();
    }

    @Override
    public void onPause() {
        super.onPause();
        shareAll.pauseVK();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to shareAll.
        shareAll.activityResultVK(requestCode, resultCode, data);
    }

    @Override
    public void onRepeatGameEnd() {
        yesClick = true;
        findViewById(R.id.digits).setVisibility(View.INVISIBLE);
        countStairs = 0;
        mainScreen = true;
        // Clears the timer again in case an idle scroll armed it during the return animation.
        timerHdl.removeCallbacks(timerRun);
    }

    @Override
    public void onStartGameEnd() {
        // Re-enables input once the start transition ends; the round can end from here on.
        yesClick = true;
    }

    @Override
    public void onFinishGameEnd() {
        yesClick = true;
    }
}
