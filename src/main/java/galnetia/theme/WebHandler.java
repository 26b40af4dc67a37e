/*
 * Fetches a JSON theme catalog from the catalog_url string on a new background thread and delivers
 * it to the main thread. The catalog's "themes" array becomes a list of Model objects, and its two
 * launcher strings go into the static COMPONENT fields. On the main looper the fields are set and
 * then onThemes is called. Any failure on the background thread instead delivers an empty list and
 * leaves the fields unchanged. Subclasses supply the Context and consume the list. The static
 * helpers report whether a package is installed and whether a network is connected.
 */
package galnetia.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of the theme catalog: reads it off the main thread and hands the themes to onThemes
 * on the main thread, with the launcher that applies them in COMPONENT_PACKAGE/COMPONENT_CLASS.
 */
abstract class WebHandler {
    /**
     * Written only on the main thread after a fully successful parse, just before onThemes runs;
     * null until then, and a failed call keeps whatever an earlier call stored.
     */
    static String COMPONENT_PACKAGE;
    static String COMPONENT_CLASS;

    abstract Context getContext();

    abstract void onThemes(List<Model> themes);

    /**
     * Returns at once and the result arrives later through onThemes; each call starts its own
     * thread, so overlapping calls each deliver, in whatever order their reads finish.
     */
    void call() {
        final String address = getContext().getString(R.string.catalog_url);
        // Bound to the main looper, so both callbacks run on the main thread whichever thread
        // called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A body that is not JSON, such as "<html>", throws here; the catch below
                    // turns it into an empty list, so a partial list is never delivered.
                    final JSONObject catalog = new JSONObject(read(address));
                    JSONArray items = catalog.getJSONArray("themes");
                    final List<Model> themes = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++)
                        themes.add(new Model(items.getJSONObject(i)));
                    // Read after the themes, so a catalog missing either key fails as a whole even
                    // when its themes parse.
                    final String componentPackage = catalog.getString("componentPackage");
                    final String componentClass = catalog.getString("componentClass");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Set on the main thread together with onThemes, so main-thread
                            // readers see the launcher and the list change at the same moment.
                            COMPONENT_PACKAGE = componentPackage;
                            COMPONENT_CLASS = componentClass;
                            onThemes(themes);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onThemes(Collections.<Model>emptyList());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Plain request with default connection settings; a status that getInputStream treats as an
     * error throws, and call reports that as an empty list.
     */
    private static String read(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // Decodes the whole body as UTF-8 whatever charset the response names.
            return out.toString("UTF-8");
        } finally {
            // Runs after try-with-resources has closed the stream, on success and on failure.
            connection.disconnect();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * the false case.
     */
    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A null active network, as with no connection at all, gives false; a true result says nothing
     * about whether the catalog server answers.
     */
    static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
