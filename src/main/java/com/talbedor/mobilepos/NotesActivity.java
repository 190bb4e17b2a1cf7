/*
 * Lists notes whose titles match the search box and opens the details screen to edit one or start
 * a new one. searchNotes rebuilds arrNotes from the cursor that clsNotes.searchNotes returns and
 * installs a fresh SimpleAdapter over it. It runs once on create, after every change to the search
 * text, and whenever the details screen returns. The click handler reads arrNotes by list
 * position, so arrNotes and the adapter must be replaced together, as searchNotes does.
 */
package com.talbedor.mobilepos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesActivity extends AppCompatActivity {
    UIHelper uiHelper;
    EditText txtNotesTitleSearch;
    ListView lstNotes;
    ListAdapter adNotes;
    ArrayList<HashMap<String, String>> arrNotes;

    /**
     * One request code serves both the open-existing and the new-note launches, so
     * onActivityResult handles them alike.
     */
    final int intNotesDetailsRequestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uiHelper = new UIHelper(this);

        lstNotes = findViewById(R.id.lstNotes);
        txtNotesTitleSearch = findViewById(R.id.txtNotesTitleSearch);

        lstNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes arrNotes directly because the adapter is built from that same
                // list. The id is kept as a string in the map and parsed back here.
                int intNotesID = Integer.parseInt(arrNotes.get(position).get("NotesID"));
                Intent intentNotesDetails = new Intent(getApplicationContext(), NotesDetailsActivity.class);
                intentNotesDetails.putExtra("NotesID", intNotesID);
                // Started for a result only so that returning triggers onActivityResult and a
                // refreshed list.
                startActivityForResult(intentNotesDetails, intNotesDetailsRequestCode);
            }
        });

        txtNotesTitleSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every inserted or deleted character reruns the query against the database.
                searchNotes();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Fills the list before the user types anything, using whatever the search box holds at
        // that point.
        searchNotes();
    }

    public void fabNewNote_Click(View view) {
        // No NotesID extra is added, so the details screen reads the default 0 and treats the note
        // as new.
        Intent intentNotesDetails = new Intent(this, NotesDetailsActivity.class);
        startActivityForResult(intentNotesDetails, intNotesDetailsRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so the list refreshes after a save, a delete or a plain
        // close.
        if (requestCode == intNotesDetailsRequestCode) {
            searchNotes();
        }
    }

    void searchNotes() {
        try {
            // The search text is trimmed first, so "abc " and "abc" run the same search.
            Cursor cNotes = clsNotes.searchNotes(this, txtNotesTitleSearch.getText().toString().trim());

            arrNotes = new ArrayList<>();
            HashMap<String, String> mapNotes;

            while (cNotes.moveToNext()) {
                mapNotes = new HashMap<>();
                mapNotes.put("NotesID", databaseHelper.getStringFromCursorByColumnName(cNotes, "NotesID"));
                mapNotes.put("NotesDate", databaseHelper.getStringFromCursorByColumnName(cNotes, "NotesDate"));
                mapNotes.put("NotesTitle", databaseHelper.getStringFromCursorByColumnName(cNotes, "NotesTitle"));
                arrNotes.add(mapNotes);
            }
            cNotes.close();

            // Only title and date are bound to the row views; NotesID stays in each map for the
            // click lookup.
            adNotes = new SimpleAdapter(this,
                    arrNotes, R.layout.template_notes,
                    new String[]{"NotesTitle", "NotesDate"},
                    new int[]{R.id.labNotesTitle, R.id.labNotesDate});

            lstNotes.setAdapter(adNotes);
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, just closes the screen.
        finish();
        return true;
    }
}
