package galnetia.theme;

/** The launcher activity: the theme screen, with this app's ad SDK id. */
public class MainActivity extends ThemeListActivity {
    @Override
    protected String onInit() {
        // Kept in string resources, so changing the id needs no code change.
        return getString(R.string.startapp_app_id);
    }
}
