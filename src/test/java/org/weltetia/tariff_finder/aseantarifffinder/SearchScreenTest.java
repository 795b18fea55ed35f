/*
 * Robolectric tests that drive the search screen through its views. Choosing an FTA fills the
 * exporter spinner, choosing an exporter rebuilds the importing-country checkboxes without it, and
 * Search either starts the results screen with a built query url or refuses with a toast or an
 * offline alert. Every instance helper reads the shared activity field, so each test must first
 * assign it from launch(). The main looper is idled after launch, selection and search, so that
 * work the views post has run before anything is asserted.
 */
package org.weltetia.tariff_finder.aseantarifffinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The search screen, started from the launcher as the app is. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    /**
     * The ATIGA countries in spinner order; expected lists elsewhere are built from it with
     * without() and plus().
     */
    static final List<String> ATIGA = Arrays.asList("Brunei Darussalam", "Cambodia", "Indonesia",
            "Laos PDR", "Malaysia", "Myanmar", "Philippines", "Singapore", "Thailand", "Viet Nam");

    /**
     * Null until a test assigns it from launch(); select, tick, type, clickSearch and openedUrl
     * all fail on a null activity.
     */
    MainActivity activity;

    /** Starts the app's launcher activity, as the home screen does. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class is read from the manifest's launch intent and not named here, so the
        // cast below fails if the launcher stops being MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(launcher, intent).setup().get();
        // Lets anything posted during startup run before the tests read the spinners and boxes.
        idle();
        return (MainActivity) started;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> items(Spinner spinner) {
        Adapter adapter = spinner.getAdapter();
        List<String> items = new ArrayList<>();
        // getItem returns an Object, so each item is kept as its string form.
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    void select(int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        // The item must be in the adapter, since indexOf gives -1 for a missing one.
        spinner.setSelection(items(spinner).indexOf(item));
        idle();
    }

    LinearLayout boxLayout() {
        return activity.findViewById(R.id.layoutImpCountries);
    }

    List<String> boxes() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < boxLayout().getChildCount(); i++) {
            // Every child of the layout is taken to be a CheckBox, and the order of the children
            // is the order the tests assert.
            names.add(((CheckBox) boxLayout().getChildAt(i)).getText().toString());
        }
        return names;
    }

    CheckBox box(String tag) {
        // Boxes are looked up by tag, which is the country name or "ALL", while the label shown on
        // the ALL box reads "All".
        return boxLayout().findViewWithTag(tag);
    }

    void tick(String... tags) {
        // Each click toggles the box, so an odd number of clicks on one tag leaves it ticked.
        for (String tag : tags) box(tag).performClick();
    }

    void type(String keyword) {
        ((EditText) activity.findViewById(R.id.inputKeyword)).setText(keyword);
    }

    void clickSearch() {
        activity.findViewById(R.id.btnSearch).performClick();
        idle();
    }

    /** The url that the started results screen is given, or null when nothing was started. */
    String openedUrl() {
        // getNextStartedActivity removes the intent it returns, so after a second search this
        // reads only that search's intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) return null;
        // Fails the test if anything other than the results screen was started.
        assertEquals(wbActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    static List<String> without(List<String> list, String left) {
        List<String> copy = new ArrayList<>(list);
        // remove(Object) drops only the first match and leaves the copy unchanged when the value
        // is absent.
        copy.remove(left);
        return copy;
    }

    static List<String> plus(List<String> list, String... more) {
        List<String> copy = new ArrayList<>(list);
        copy.addAll(Arrays.asList(more));
        return copy;
    }

    @Test
    public void startShowsTheFirstFtaWithItsCountries() throws Exception {
        activity = launch();

        Spinner fta = activity.findViewById(R.id.fta_spinner);
        assertEquals(Arrays.asList("ATIGA", "AANZFTA", "ACFTA", "AIFTA", "AJCEPA", "AKFTA"), items(fta));
        assertEquals("ATIGA", fta.getSelectedItem());
        assertEquals(ATIGA, items(activity.findViewById(R.id.expCountry_spinner)));
        // The exporter defaults to the first item, Brunei Darussalam, so the boxes are the other
        // nine ATIGA countries followed by "All".
        assertEquals(plus(without(ATIGA, "Brunei Darussalam"), "All"), boxes());
    }

    @Test
    public void choosingAnFtaOffersItsCountriesAsExporters() throws Exception {
        activity = launch();

        select(R.id.fta_spinner, "AANZFTA");

        // The AANZFTA exporters are the ten ATIGA countries with Australia and New Zealand added
        // at the end.
        assertEquals(plus(ATIGA, "Australia", "New Zealand"),
                items(activity.findViewById(R.id.expCountry_spinner)));
    }

    @Test
    public void choosingAnExporterRebuildsTheImportingBoxesWithoutIt() throws Exception {
        activity = launch();
        select(R.id.fta_spinner, "AANZFTA");

        select(R.id.expCountry_spinner, "New Zealand");

        // With New Zealand as exporter, the boxes are the other eleven countries followed by
        // "All".
        assertEquals(plus(ATIGA, "Australia", "All"), boxes());
    }

    @Test
    public void importingBoxesAllAndUntickingOne() throws Exception {
        activity = launch();

        // Three clicks end with Cambodia ticked, and it is listed once, so ticking and unticking
        // keep the list free of duplicates.
        tick("Cambodia", "Cambodia", "Cambodia");
        assertEquals(Arrays.asList("Cambodia"), activity.impCountryList);

        tick("ALL");
        for (String country : without(ATIGA, "Brunei Darussalam")) assertTrue(box(country).isChecked());
        // Nine is the ten ATIGA countries less exporter Brunei; the All box itself is not in the
        // list.
        assertEquals(9, activity.impCountryList.size());

        tick("Malaysia");
        // Unticking any single country clears both the All box and the allChecked flag.
        assertFalse(box("ALL").isChecked());
        assertFalse(activity.allChecked);
        assertFalse(activity.impCountryList.contains("Malaysia"));

        // All ticked, then another exporter: the new boxes start ticked and count for Search.
        tick("Malaysia", "ALL");
        select(R.id.expCountry_spinner, "Cambodia");
        type("live animals");
        clickSearch();
        // With exporter Cambodia (KH), imc holds the other nine ATIGA codes joined by "-" in
        // spinner order, and fta is the FTA name in lower case.
        assertEquals("https://tariff-finder.example/ajax/app_mobile.php?k=YOUR_API_KEY"
                + "&imc=BN-ID-LA-MY-MM-PH-SG-TH-VN&exc=KH&fta=atiga&code=live%20animals", openedUrl());
    }

    @Test
    public void searchByButtonOrKeyboardOpensTheResults() throws Exception {
        String url = "https://tariff-finder.example/ajax/app_mobile.php?k=YOUR_API_KEY"
                + "&imc=KH-MY&exc=NZ&fta=aanzfta&code=live%20animals";
        activity = launch();
        select(R.id.fta_spinner, "AANZFTA");
        select(R.id.expCountry_spinner, "New Zealand");
        tick("Cambodia", "Malaysia");
        type("live animals");

        clickSearch();
        assertEquals(url, openedUrl());

        EditText keyword = activity.findViewById(R.id.inputKeyword);
        // IME_MASK_ACTION keeps only the action bits of the field's IME options, so the test fires
        // whatever action the layout gives the keyword field.
        keyword.onEditorAction(keyword.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idle();
        // The keyboard path must produce the same url as the button.
        assertEquals(url, openedUrl());
    }

    @Test
    public void searchRefusesMissingCountryOrShortKeyword() throws Exception {
        activity = launch();
        type("live animals");

        clickSearch();
        // The keyword is long enough here, so the missing importing country is what stops the
        // search.
        assertEquals("You must check at least 1 importing country.", ShadowToast.getTextOfLatestToast());
        assertNull(openedUrl());

        tick("Cambodia");
        // Three characters is one below the minimum of four.
        type("liv");
        clickSearch();
        assertEquals("Keyword must consist of at least 4 characters. Please try again.",
                ShadowToast.getTextOfLatestToast());
        assertNull(openedUrl());
    }

    @Test
    public void searchWhileOfflineShowsNotAvailable() throws Exception {
        activity = launch();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a search must show the offline alert instead of starting the
        // results screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tick("Cambodia");
        type("live animals");

        clickSearch();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Not Available", shadowOf(alert).getTitle().toString());
        // Null here means no activity was started at all.
        assertNull(openedUrl());
    }
}
