/*
 * Shows a theme showcase screen: a looping pager of preview screenshots inside a phone frame, a
 * side list of other themes fetched through WebHandler, and an apply button that hands this
 * package's name to an external component. onCreate starts the ad SDK and splash, then runs
 * initViews, setLayoutViews and setData in that order, because later steps use views found
 * earlier. The shared handler drives a 2-second slideshow that lifecycle callbacks and the
 * fullscreen preview stop and restart. Preview taps grow a copy of the page from the pager
 * rectangle to a full-width rectangle, and the animating flag keeps open and close from
 * overlapping. Apply and rate timestamps in default shared preferences decide when the rate dialog
 * appears.
 */
package galnetia.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.util.ArrayList;
import java.util.List;

public abstract class ThemeListActivity extends Activity {
    /**
     * Window-coordinate bounds of the pager inside the phone frame; filled after layout and used
     * as the start of the zoom-in and the end of the zoom-out.
     */
    private final Rect rectSmall = new Rect();
    /**
     * Target bounds for the fullscreen preview: full screen width, height fixed by a factor of
     * that width, centred vertically.
     */
    private final Rect rectFull = new Rect();
    private View viewContent;
    private View viewFull;
    private ImageView imageFull;
    private ListView mListView;
    private Button btn;
    private ImageView imageBackground;
    private ViewPager mViewPager;
    private PagerAdapter pagerAdapter;
    private ImageView imagePhone;
    /**
     * Bound to the main looper so the slideshow runnable touches views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Advances the pager one page and wraps to the first, then reposts itself, forming a chain
     * that runs until removeCallbacks is called. With 5 pages, from page 4 the next index 5 is not
     * below 5, so it jumps back to 0.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            int nextItem = mViewPager.getCurrentItem() + 1;
            if (nextItem < pagerAdapter.getCount())
                mViewPager.setCurrentItem(nextItem, true);
            else
                mViewPager.setCurrentItem(0, true);
            mHandler.postDelayed(this, 2000);
        }
    };
    private WebHandler mWebHandler;
    /**
     * True while a zoom animation runs; openFull and closeFull return at once while it is set, so
     * a second tap cannot start a competing animation.
     */
    private boolean animating = false;

    /**
     * Supplies the string that onCreate passes to the ad SDK's init before anything else runs.
     */
    protected abstract String onInit();

    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is initialised before super.onCreate and before the splash is requested, so
        // showSplash finds it ready.
        StartAppSDK.init(this, onInit(), true);
        super.onCreate(savedInstanceState);

        StartAppAd.showSplash(this, savedInstanceState,
                SplashConfig.getDefaultSplashConfig()
                        .setTheme(SplashConfig.Theme.USER_DEFINED)
                        .setCustomScreen(R.layout.activity_splash)

        );
        setContentView(R.layout.activity_themelist);
        initViews();
        setLayoutViews();
        setData();
    }

    /**
     * Caches the views the rest of the class reads; it must run before setLayoutViews and setData,
     * which dereference these fields.
     */
    private void initViews() {
        btn = findViewById(R.id.btn_apply_text);
        viewContent = findViewById(R.id.theme_content);
        viewFull = findViewById(R.id.screen_full);
        imageFull = findViewById(R.id.image_full);
        viewFull.setOnClickListener((v) -> {
            closeFull();
        });
        mListView = findViewById(R.id.list);
        imageBackground = findViewById(R.id.background_blur);
        mViewPager = findViewById(R.id.pager);
        imagePhone = findViewById(R.id.phone);
    }

    /**
     * Sizes the list and top bar to 32% of the screen width, e.g. 1080 px gives 345 px. It then
     * waits for the phone image's first layout to fit the frame and the pager inside it.
     */
    private void setLayoutViews() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.32f);
        params.width = width;
        mListView.setLayoutParams(params);

        View vTop = findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) vTop.getLayoutParams();
        p.width = width;
        vTop.setLayoutParams(p);

        imagePhone.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the fitting runs a single time; the layout params set below
                // trigger new layout passes that would otherwise call this again.
                imagePhone.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int imgW = imagePhone.getWidth();
                int imgH = imagePhone.getHeight();
                // width / height ratio of the phone frame image
                float phoneRatio = 0.62305295f;
                // Fits the frame inside the available box while keeping its ratio. For a 400 x 800
                // box, 400/800 = 0.5 is below the ratio, so the height is cut to 400 / 0.623 = 642
                // and the width stays 400.
                if (phoneRatio > imgW / (1f * imgH))
                    imgH = (int) (imgW / phoneRatio);
                else
                    imgW = (int) (imgH * phoneRatio);
                FrameLayout.LayoutParams pImg = new FrameLayout.LayoutParams(imgW, imgH);
                pImg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                imagePhone.setLayoutParams(pImg);

                // The pager is sized and inset as fixed fractions of the fitted frame, so it keeps
                // the same place on the frame on any screen.
                int w = (int) (imgW * 0.84f);
                int h = (int) (imgH * 0.8598131f);
                int m = (int) (imgW * 0.075f);
                pImg = new FrameLayout.LayoutParams(w, h);
                pImg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                pImg.leftMargin = m;
                pImg.rightMargin = m;
                mViewPager.setLayoutParams(pImg);

                // Deferred with post so the pager's window location is read after the new layout
                // params have had a chance to apply, not from the old layout.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] pos = new int[2];
                        mViewPager.getLocationInWindow(pos);
                        int x = pos[0];
                        int y = pos[1];
                        rectSmall.set(x, y, x + w, y + h);

                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int viewW = metrics.widthPixels;
                        // Example on a 1080 x 2340 screen: height = 1080 * 1.6388888 = 1769, top =
                        // (2340 - 1769) / 2 = 285, so rectFull is (0, 285, 1080, 2054).
                        int viewH = (int) (metrics.widthPixels * 1.6388888f);
                        int viewY = (metrics.heightPixels - viewH) / 2;
                        rectFull.set(0, viewY, viewW, viewY + viewH);
                    }
                });
            }
        });
    }

    /**
     * Loads the blurred backdrop, wires the theme list and preview pager, starts the theme fetch
     * and the slideshow.
     */
    private void setData() {
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/preview/cover.webp"))
                .asBitmap()
                .transform(new BlurTransform(this))
                .into(imageBackground);
        final Adapter adapter = new Adapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Model m = adapter.getItem(position);
                try {
                    // Opens the store page of the tapped theme; the exception is swallowed, so a
                    // device with no handler for market links does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m.packageName)));
                } catch (Exception e) {
                }
            }
        });
        mViewPager.setPageTransformer(false, new ParallaxPageTransformer());
        pagerAdapter = new PagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);

        // Callback object for the theme fetch; onThemes either reveals or hides the list, shadow
        // and top bar depending on whether any themes came back.
        mWebHandler = new WebHandler() {
            @Override
            Context getContext() {
                return getApplicationContext();
            }

            @Override
            void onThemes(List<Model> themes) {
                if (themes.size() > 0) {
                    findViewById(R.id.shadow).setVisibility(View.VISIBLE);
                    findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);

                    // The button label depends on whether the target component package is already
                    // installed, matching the two branches of onApplyClick.
                    btn.setText(WebHandler.isInstalled(ThemeListActivity.this, COMPONENT_PACKAGE) ? R.string.btn_apply_this_theme : R.string.btn_apply_this_theme_ad);
                    adapter.setItems(themes);

                    // Checked only after a non-empty result, so the rate dialog never appears on
                    // an empty or failed load.
                    shouldShowRateDialog();
                } else {
                    findViewById(R.id.shadow).setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    findViewById(R.id.top_layout).setVisibility(View.GONE);
                }
            }
        };
        mWebHandler.call();
        // Clearing first keeps a single slideshow chain; without it each post would add another
        // chain and pages would advance faster.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 2000);
    }

    @Override
    protected void onPause() {
        // Stops the slideshow while the screen is not visible; onResume restarts it.
        mHandler.removeCallbacks(mRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the chain posted in setData is replaced here
        // rather than doubled.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 2000);
    }

    /**
     * Shows the overflow menu and maps each known item to its action; an unknown id returns false
     * so the menu does not treat it as handled.
     */
    public void onMoreClick(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                final int itemId = item.getItemId();
                if (itemId == R.id.menu_feedback) {
                    ThemeListActivity.this.feedback();
                } else if (itemId == R.id.menu_policy) {
                    ThemeListActivity.this.readPolicy();
                } else if (itemId == R.id.menu_unistall) {
                    ThemeListActivity.this.uninstall();
                } else if (itemId == R.id.menu_share) {
                    ThemeListActivity.this.share();
                } else {
                    return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * A null COMPONENT_PACKAGE means no target is known yet: with a connection an error dialog is
     * shown, without one a no-network dialog, and both offer a retry through load.
     */
    public void onApplyClick(View v) {
        try {
            if (WebHandler.COMPONENT_PACKAGE == null) {
                if (WebHandler.checkInternetConnection(this))
                    errorDialog();
                else
                    noNetworkDialog();
                return;
            }
            if (WebHandler.isInstalled(this, WebHandler.COMPONENT_PACKAGE)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Starts the target component by explicit class and passes this app's package
                    // name as the "package" extra.
                    intent.setClassName(WebHandler.COMPONENT_PACKAGE, WebHandler.COMPONENT_CLASS);
                    intent.putExtra("package", getPackageName());
                    startActivity(intent);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // commit writes synchronously, so the apply time is saved before finish tears
                    // the activity down; shouldShowRateDialog needs it to be non-zero.
                    sp.edit().putLong("_apply_time", System.currentTimeMillis()).commit();
                    finish();
                } catch (Exception e) {
                    // Launch failure is treated like a missing install and offers the store page
                    // instead.
                    showInstallLauncherDialog();

                }
            } else {
                showInstallLauncherDialog();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.title_dialog_nolauncher, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens this app's own store page and records the time and a running count;
     * shouldShowRateDialog uses both to space out later prompts. If startActivity throws, neither
     * value is updated.
     */
    private void feedback() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sp.edit().putLong("_rate_time", System.currentTimeMillis())
                    .putInt("_rate_count", sp.getInt("_rate_count", 0) + 1).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Sends a fixed text through the system chooser; any failure is ignored.
     */
    private void share() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Hey!! Check this out this new theme to change overall look of your phone, Download now from Play store https://play.google.com/store/apps/details?id=com.example.themeapp";
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
        } catch (Exception e) {
        }
    }

    /**
     * Opens the privacy policy text in whatever app handles the link; failures are ignored.
     */
    private void readPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/privacypolicy.txt")));
        } catch (Exception e) {
        }
    }

    /**
     * Asks the system to uninstall this app by its own package name.
     */
    private void uninstall() {
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Zooms a copy of the tapped preview from the pager rectangle to the fullscreen rectangle. The
     * slideshow is stopped first so the pager does not change underneath, and the content is
     * hidden only once the zoom ends.
     */
    private void openFull(String path) {
        if (animating) return;
        animating = true;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        viewFull.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mRunnable);
        Glide.with(ThemeListActivity.this)
                .load(Uri.parse("file:///android_asset/preview/" + path))
                .asBitmap()
                .into(imageFull);
        animate(rectSmall, rectFull)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animating = false;
                        viewContent.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    /**
     * Reverses openFull: the content is shown again before zooming back so it is visible under the
     * shrinking image. Afterwards the overlay is hidden, the slideshow and system UI come back,
     * and the flag is cleared.
     */
    private void closeFull() {
        if (animating) return;
        animating = true;
        viewContent.setVisibility(View.VISIBLE);
        animate(rectFull, rectSmall)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        viewFull.setVisibility(View.GONE);
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.postDelayed(mRunnable, 2000);
                        animating = false;
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Places the overlay image exactly over from at scale 1, then returns an unstarted animator
     * that moves and scales it onto to. Scaling pivots on the view centre, so the target x is
     * corrected by half the size change. From width 300 to width 1080 gives scale 3.6 and toX = 0
     * - 300 * (1 - 3.6) * 0.5 = 390, which puts the scaled left edge at 390 + 150 - 540 = 0.
     */
    private ViewPropertyAnimator animate(Rect from, Rect to) {
        imageFull.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = imageFull.getLayoutParams();
        params.width = from.width();
        params.height = from.height();
        imageFull.setLayoutParams(params);
        imageFull.setX(from.left);
        imageFull.setY(from.top);
        imageFull.setScaleX(1);
        imageFull.setScaleY(1);

        double distX = Math.pow(Math.abs(imageFull.getX() - to.left), 2);
        double distY = Math.pow(Math.abs(imageFull.getY() - to.top), 2);
        // Straight-line distance between the two top-left corners; the duration is half of it in
        // milliseconds, so a 600 px move lasts 300 ms and longer jumps take longer.
        double distance = Math.sqrt(distX + distY);

        float scaleX = 1f * to.width() / from.width();
        float scaleY = 1f * to.height() / from.height();

        float toX = to.left - (from.width() * (1f - scaleX) * 0.5f);
        float toY = to.top - (from.height() * (1f - scaleY) * 0.5f);

        return imageFull.animate()
                .x(toX)
                .y(toY)
                .scaleX(scaleX)
                .scaleY(scaleY)
                .setDuration((long) (distance / 2))
                .setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void onBackPressed() {
        // While the fullscreen preview is open, back closes it instead of leaving the activity.
        if (viewFull.getVisibility() == View.VISIBLE) {
            closeFull();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Offers the store page of the target component. The dialog is shown through runOnUiThread so
     * it can be called from any thread.
     */
    private void showInstallLauncherDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_dialog_nolauncher);
        builder.setMessage(R.string.message_dialog_nolauncher);
        builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WebHandler.COMPONENT_PACKAGE)));
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_no, null);
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    builder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Retry goes through load, which does nothing while there is still no connection.
     */
    private void noNetworkDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_dialog_nointernet);
        builder.setMessage(R.string.message_dialog_nointernet);
        builder.setPositiveButton(R.string.btn_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ThemeListActivity.this.load();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    builder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Starts another fetch only when the callback exists and a connection is reported, so a retry
     * tap offline has no effect.
     */
    protected void load() {
        if (mWebHandler != null && WebHandler.checkInternetConnection(ThemeListActivity.this))
            mWebHandler.call();
    }

    private void errorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_dialog_error);
        builder.setMessage(R.string.message_dialog_error);
        builder.setPositiveButton(R.string.btn_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ThemeListActivity.this.load();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    builder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Serves a fixed list of preview screenshots from the app's assets, one ImageView per page.
     * Each tap either closes the open fullscreen view or opens the tapped page in it.
     */
    private static class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private final String[] items = {
                "screen_1.webp",
                "screen_2.webp",
                "screen_3.webp",
                "screen_4.webp",
                "screen_5.webp"
        };
        final ThemeListActivity activity;
        final boolean clickable = true;

        PagerAdapter(ThemeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches only when
            // both refer to the same non-null view.
            return (view == null || object == null) ? false : ((object instanceof View) && view == object);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            final ImageView view = new ImageView(activity);
            Glide.with(activity)
                    .load(Uri.parse("file:///android_asset/preview/" + items[position]))
                    .asBitmap()
                    .into(view);
            // The view must be added to the container here; ViewPager expects instantiateItem to
            // attach what it returns, and destroyItem removes it again.
            collection.addView(view);

            view.setClickable(clickable);
            if (clickable) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity.viewFull.getVisibility() == View.VISIBLE) {
                            activity.closeFull();
                            return;
                        }
                        // position is captured per page, so the tap opens that page's own
                        // screenshot.
                        activity.openFull(items[position]);
                    }
                });
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
    }

    /**
     * Backs the theme list with an internal copy of the fetched models; setItems replaces the
     * whole content and refreshes the list.
     */
    private static class Adapter extends BaseAdapter {
        private final List<Model> models = new ArrayList<>();
        final Activity activity;
        private final LayoutInflater mInflater;

        Adapter(Activity context) {
            mInflater = context.getLayoutInflater();
            this.activity = context;
        }

        void setItems(List<Model> models) {
            this.models.clear();
            // Copying into the owned list keeps later changes to the caller's list from reaching
            // the adapter without a refresh.
            this.models.addAll(models);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Model getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and their cached Holder, so findViewById runs only when a row
            // is first inflated.
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_theme, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Model model = getItem(position);
            holder.tvName.setText(model.name);
            // Each bind starts a new Glide load into the same ImageView, so a recycled row shows
            // the cover of its current model.
            Glide.with(activity).load(model.cover).asBitmap().into(holder.imThumb);
            return convertView;
        }

        private static class Holder {
            TextView tvName;
            ImageView imThumb;

            Holder(View v) {
                tvName = v.findViewById(R.id.text_name);
                imThumb = v.findViewById(R.id.image_thumb);
            }
        }
    }

    /**
     * Keeps the current and outgoing page fixed while the incoming page slides over it.
     */
    public class ParallaxPageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            // For position at or below 0 the shift cancels the pager's own scroll: at -0.5 with
            // width 300 the page moves +150, undoing the -150 scroll. Pages to the right scroll
            // normally.
            view.setTranslationX(position <= 0 ? -view.getWidth() * position : 0);
        }
    }

    /**
     * Decides whether to show the rate prompt from stored times, and records the show time when it
     * does. The prompt never appears before the first apply, and never once the rate count passes
     * 10.
     */
    private void shouldShowRateDialog() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long applyTime = sp.getLong("_apply_time", 0);
        if (applyTime == 0)
            return;

        int rateCount = sp.getInt("_rate_count", 0);
        if (rateCount > 10)
            return;

        // After at least one rating, the prompt waits (count * 5 + 10) minutes after the last
        // apply and 3 hours after the last rating. With a count of 2 that is 20 minutes. With a
        // count of 0 both waits are skipped.
        if (rateCount > 0) {
            if (System.currentTimeMillis() - applyTime < (rateCount * 5 + 10) * 60000)
                return;

            long rateTime = sp.getLong("_rate_time", 0);
            if (System.currentTimeMillis() - rateTime < 3 * 3600000)
                return;
        }
        long showTime = sp.getLong("show_time", 0);
        // At least 10 minutes must pass between prompts, whatever the rate count.
        if (System.currentTimeMillis() - showTime < 10 * 60000)
            return;

        // The show time is saved before the dialog is built, so the 10-minute gap holds even if
        // the user dismisses the dialog or it fails to appear.
        sp.edit().putLong("show_time", System.currentTimeMillis()).apply();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_dialog_rate, getString(R.string.app_name)));
        builder.setMessage(getString(R.string.message_dialog_rate, getString(R.string.app_name)));
        builder.setPositiveButton(R.string.btn_dialog_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Rating goes through feedback, which bumps the stored count and rate time and so
                // lengthens the next wait.
                ThemeListActivity.this.feedback();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_later, null);
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    builder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

}
