/*
 * Collects a trade agreement, an exporting country, one or more importing countries and a keyword,
 * then opens wbActivity with a search URL built from them. Choosing an FTA swaps both the
 * exporting-country adapter and countriesList. Choosing an exporting country rebuilds the
 * importing checkboxes from countriesList minus that country and empties impCountryList. Checkbox
 * listeners keep impCountryList in step with what is ticked, and allChecked carries an "All"
 * choice across exporting-country changes. searchAction checks connectivity, the selection and the
 * keyword, maps country names to two-letter codes and starts the result screen.
 */
package org.weltetia.tariff_finder.aseantarifffinder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Search screen. The FTA spinner picks which country list applies. The exporting-country spinner
 * rebuilds the importing-country checkboxes from that list. searchAction turns the selections into
 * a query URL and opens wbActivity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Names of the ticked importing countries, with no duplicates because each add checks contains
     * first. It is emptied each time the exporting country changes and is read by searchAction.
     */
    ArrayList<String> impCountryList = new ArrayList<String>();

    String selectedFTA;
    String expCountry, inputKeyword;
    EditText editInputKeyword;
    Spinner expCountrySpinner;
    ArrayAdapter<CharSequence> expCountryAdapter;
    /**
     * Mirrors the "All" checkbox. While true, checkboxes rebuilt for a new exporting country start
     * ticked. It is reset when the FTA changes, and set false when any single country is unticked,
     * because that also unticks cbAll.
     */
    Boolean allChecked = false;

    /**
     * The full country list of the current FTA, used as the source of the importing checkboxes.
     */
    String[] countriesList;
    String fullURL;
    LinearLayout impCountryCheckboxLayout;
    /**
     * One checkbox per importing country, in the same order as the filtered list it was built
     * from; replaced on every exporting-country change.
     */
    CheckBox[] cb1;
    CheckBox cbAll, cb;


    /**
     * Returns true only when there is an active network that reports itself connected; a null
     * NetworkInfo counts as offline.
     */
    private boolean isNetworkAvailable() {
      ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
        return true;
      } else {
          return false;
      }
    }

    public void noNetworkAlert(){
      new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Available")
                .setMessage("You are currently offline. You need to be online for this feature to be available.")
                .setNegativeButton("OK", null)
                .show();
    }

    /**
     * Checks run in a fixed order: connectivity, then at least one importing country, then keyword
     * length. The first check that fails shows its message and nothing is launched.
     */
    public void searchAction(View v){
        if (isNetworkAvailable()) {
            inputKeyword = editInputKeyword.getText().toString();
            if (impCountryList.size() < 1) { // Check importing countries exists
                Toast.makeText(getApplicationContext(), "You must check at least 1 importing country.",
                        Toast.LENGTH_LONG).show();
            } else {
                // Counts raw characters, spaces included, so "rice" (4) passes and "tea" (3) is
                // rejected.
                if (inputKeyword.length() < 4) { // Check keyword length validation
                    Toast.makeText(getApplicationContext(), "Keyword must consist of at least 4 characters. Please try again.",
                            Toast.LENGTH_LONG).show();
                } else {

                    // Prepare full URL

                    String tmpString = "";
                    String tmpExpCountry = "";

                    // Transform Exporting Country to Abbreviated Code
                    switch (expCountry) {
                        case "Brunei Darussalam" : tmpExpCountry = "BN"; break;
                        case "Cambodia" : tmpExpCountry = "KH"; break;
                        case "Indonesia" : tmpExpCountry = "ID"; break;
                        case "Laos PDR" : tmpExpCountry = "LA"; break;
                        case "Malaysia" : tmpExpCountry = "MY"; break;
                        case "Myanmar" : tmpExpCountry = "MM"; break;
                        case "Philippines" : tmpExpCountry = "PH"; break;
                        case "Singapore" : tmpExpCountry = "SG"; break;
                        case "Thailand" : tmpExpCountry = "TH"; break;
                        case "Viet Nam" : tmpExpCountry = "VN"; break;
                        case "Australia" : tmpExpCountry = "AU"; break;
                        case "New Zealand" : tmpExpCountry = "NZ"; break;
                        case "China" : tmpExpCountry = "CN"; break;
                        case "India" : tmpExpCountry = "IN"; break;
                        case "Japan" : tmpExpCountry = "JP"; break;
                        case "Korea" : tmpExpCountry = "KR"; break;
                    }

                    // Transform Selected ArrayList of Importing Countries to String of
                    // Abbreviated Codes, separated by a dash
                    for (int cnt = 0; cnt < impCountryList.size(); cnt++) {
                        String tmpCountry = "";

                        switch( impCountryList.get(cnt) ){
                            case "Brunei Darussalam" : tmpCountry = "BN"; break;
                            case "Cambodia" : tmpCountry = "KH"; break;
                            case "Indonesia" : tmpCountry = "ID"; break;
                            case "Laos PDR" : tmpCountry = "LA"; break;
                            case "Malaysia" : tmpCountry = "MY"; break;
                            case "Myanmar" : tmpCountry = "MM"; break;
                            case "Philippines" : tmpCountry = "PH"; break;
                            case "Singapore" : tmpCountry = "SG"; break;
                            case "Thailand" : tmpCountry = "TH"; break;
                            case "Viet Nam" : tmpCountry = "VN"; break;
                            case "Australia" : tmpCountry = "AU"; break;
                            case "New Zealand" : tmpCountry = "NZ"; break;
                            case "China" : tmpCountry = "CN"; break;
                            case "India" : tmpCountry = "IN"; break;
                            case "Japan" : tmpCountry = "JP"; break;
                            case "Korea" : tmpCountry = "KR"; break;
                        }

                        if ((tmpString!="")&&(tmpCountry!="")) {
                            tmpString += "-" + tmpCountry;
                        } else
                        {
                            tmpString = tmpCountry;
                        }

                    }

                    // The FTA name is lowercased, so "AKFTA" becomes "akfta". Only the keyword
                    // goes through Uri.encode, so "rice bran" is sent with its space
                    // percent-encoded.
                    fullURL = "https://tariff-finder.example/ajax/app_mobile.php?k=YOUR_API_KEY&imc=" +
                            tmpString + "&exc=" + tmpExpCountry + "&fta=" + selectedFTA.toLowerCase() +
                            "&code=" + Uri.encode(inputKeyword);

                    // wbActivity reads this address from the "url" extra.
                    Intent i = new Intent(getApplicationContext(), wbActivity.class);
                    i.putExtra("url", fullURL);
                    startActivity(i);
                }
            }
        } else {
            noNetworkAlert();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        impCountryCheckboxLayout = findViewById(R.id.layoutImpCountries);
        // Starts as the WELTETIA list and is replaced whenever a different FTA is selected.
        countriesList = getResources().getStringArray(R.array.weltetia_countries);
        // Declared final so the keyboard listener below can trigger the same click.
        final Button btnSearch = findViewById(R.id.btnSearch);

        Spinner spinnerFTA = findViewById(R.id.fta_spinner);
        spinnerFTA.setFocusable(true);
        spinnerFTA.setFocusableInTouchMode(true);

        ArrayAdapter<CharSequence> ftaAdapter = ArrayAdapter.createFromResource(this,
                R.array.fta_list, android.R.layout.simple_spinner_item);
        ftaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFTA.setAdapter(ftaAdapter);
        // expCountrySpinner is assigned further down in onCreate. This listener relies on it being
        // set before its body first runs.
        spinnerFTA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching agreement never carries an "All" choice into the new country list.
                allChecked = false;

                Log.v("item:", (String) parent.getItemAtPosition(position));
                selectedFTA = (String) parent.getItemAtPosition(position);

                // If selected item of FTA is ATIGA
                if (selectedFTA.equals("ATIGA")) {
                    // Each branch loads the exporting spinner and countriesList from the same
                    // array, so the importing checkboxes always come from the agreement the
                    // spinner shows. A name matching no branch leaves both unchanged.
                    expCountryAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.weltetia_countries, android.R.layout.simple_spinner_item);
                    expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    expCountrySpinner.setAdapter(expCountryAdapter);
                    expCountryAdapter.notifyDataSetChanged();

                    countriesList = getResources().getStringArray(R.array.weltetia_countries);
                }

                // If selected item of FTA is AANZFTA
                if (selectedFTA.equals("AANZFTA")) {
                    expCountryAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.aanzfta_countries, android.R.layout.simple_spinner_item);
                    expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    expCountrySpinner.setAdapter(expCountryAdapter);
                    expCountryAdapter.notifyDataSetChanged();

                    countriesList = getResources().getStringArray(R.array.aanzfta_countries);
                }

                // If selected item of FTA is ACFTA
                if (selectedFTA.equals("ACFTA")) {
                    expCountryAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.acfta_countries, android.R.layout.simple_spinner_item);
                    expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    expCountrySpinner.setAdapter(expCountryAdapter);
                    expCountryAdapter.notifyDataSetChanged();

                    countriesList = getResources().getStringArray(R.array.acfta_countries);
                }

                // If selected item of FTA is AIFTA
                if (selectedFTA.equals("AIFTA")) {
                    expCountryAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.aifta_countries, android.R.layout.simple_spinner_item);
                    expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    expCountrySpinner.setAdapter(expCountryAdapter);
                    expCountryAdapter.notifyDataSetChanged();

                    countriesList = getResources().getStringArray(R.array.aifta_countries);
                }

                // If selected item of FTA is AJCEPA
                if (selectedFTA.equals("AJCEPA")) {
                    expCountryAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.ajcepa_countries, android.R.layout.simple_spinner_item);
                    expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    expCountrySpinner.setAdapter(expCountryAdapter);
                    expCountryAdapter.notifyDataSetChanged();

                    countriesList = getResources().getStringArray(R.array.ajcepa_countries);
                }

                // If selected item of FTA is AKFTA
                if (selectedFTA.equals("AKFTA")) {
                    expCountryAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.akfta_countries, android.R.layout.simple_spinner_item);
                    expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    expCountrySpinner.setAdapter(expCountryAdapter);
                    expCountryAdapter.notifyDataSetChanged();

                    countriesList = getResources().getStringArray(R.array.akfta_countries);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts on blank_list until an FTA choice replaces its adapter.
        expCountrySpinner = findViewById(R.id.expCountry_spinner);
        expCountryAdapter = ArrayAdapter.createFromResource(this,
                R.array.blank_list, android.R.layout.simple_spinner_item);
        expCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expCountrySpinner.setAdapter(expCountryAdapter);
        expCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Without this, checkboxes from every earlier exporting country would pile up in
                // the layout.
                impCountryCheckboxLayout.removeAllViews();  // Clean previous list

                expCountry = (String) parent.getItemAtPosition(position);
                Log.v("Exporting Country:", expCountry);

                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // remove would throw. remove drops the first entry equal to the exporter, so 10
                // names with "Malaysia" exporting leave 9 checkboxes.
                ArrayList<String> impCountries = new ArrayList<String>(Arrays.asList(countriesList));
                impCountries.remove(expCountry);

                // Final so the "All" listener can capture the count.
                final int tmpcnt = impCountries.size();

                cbAll = new CheckBox (getApplicationContext());
                cbAll.setText("All");
                cbAll.setTag("ALL");
                cbAll.setTextColor(Color.BLACK);

                // Set up onCheckListener of All checkbox
                cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            allChecked = true;
                            Log.v("All Country:", "checked");

                            for (int cnt=0; cnt<tmpcnt; cnt++) {
                                cb1[cnt].setChecked(true);
                            }
                        }
                        else {
                            allChecked = false;
                            Log.v("All Country:", "unchecked");
                        }
                    }
                });

                // Clear the current list of Importing Countries before appending
                impCountryList.clear();

                // Generate selected list of Importing Countries
                // Looping to add to impCountryList list based on user selection.
                cb1 = new CheckBox[tmpcnt];

                // Each box keeps its country name in both text and tag. Its listener reads the
                // tag, so the tag must stay equal to the name used by searchAction's code mapping.
                for (int cnt=0; cnt<tmpcnt; cnt++){
                    cb1[cnt] = new CheckBox (getApplicationContext());
                    cb1[cnt].setText(impCountries.get(cnt));
                    // Ids run from 0 to tmpcnt-1 in list order.
                    cb1[cnt].setId(cnt);
                    cb1[cnt].setTag(impCountries.get(cnt));
                    cb1[cnt].setTextColor(Color.BLACK);
                    impCountryCheckboxLayout.addView(cb1[cnt]);

                    // Set up onCheckedListener for each Importing Country
                    cb1[cnt].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked){
                                Log.v("Checked: ", String.valueOf(buttonView.getTag()));

                                if (!impCountryList.contains(String.valueOf(buttonView.getTag()))){
                                    impCountryList.add(String.valueOf(buttonView.getTag()));
                                }
                            } else{
                                // Unticking any country also unticks "All". Its listener then sets
                                // allChecked false, so the next exporting country starts with
                                // nothing ticked.
                                if(impCountryList.contains(String.valueOf(buttonView.getTag()))) {
                                    impCountryList.remove(String.valueOf(buttonView.getTag()));

                                    if (cbAll.isChecked()) {
                                        cbAll.setChecked(false);
                                    }
                                }
                            }
                        }
                    });

                    // Ticked once its listener is set, so the country also reaches impCountryList.
                    if (allChecked) {
                        cb1[cnt].setChecked(true);
                        Log.v("Pressed: ", "ALL");
                    }
                }

                // Added after the loop, so "All" appears below the country boxes.
                impCountryCheckboxLayout.addView(cbAll);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        editInputKeyword = findViewById(R.id.inputKeyword);

        // Set up setOnEditorActionListener for keyword input textbox
        editInputKeyword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search action runs the same path as tapping the button. Returning
                // true marks the action as consumed, and any other action is left to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btnSearch.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

}
