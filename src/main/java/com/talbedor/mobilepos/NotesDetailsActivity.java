/*
 * Edits a single note: when started with a non-zero NotesID extra it loads that note, otherwise it
 * starts blank as a new one. intNotesID is the shared state that decides the action, where 0 means
 * no saved row, so saving inserts, and any other value means saving updates that row.
 * blnIsTextChanged is set by both text watchers and cleared after a load or a successful save, and
 * confirmCloseActivity reads it to ask before discarding edits. After each save the form is
 * emptied and intNotesID reset to 0, so a further save creates another note.
 */
package com.talbedor.mobilepos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

public class NotesDetailsActivity extends AppCompatActivity {
    EditText txtNotesTitle, txtNotesDetails;
    UIHelper uiHelper;
    int intNotesID;

    /**
     * True once either field has changed since the last load or successful save; the watchers also
     * fire on programmatic setText calls.
     */
    boolean blnIsTextChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_details);

        uiHelper = new UIHelper(this);

        txtNotesTitle = findViewById(R.id.txtNotesTitle);
        txtNotesDetails = findViewById(R.id.txtNotesDetails);

        txtNotesTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                blnIsTextChanged = true;
            }
        });

        txtNotesDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                blnIsTextChanged = true;
            }
        });

        // A missing extra yields 0, the same value that marks a new note.
        intNotesID = getIntent().getIntExtra("NotesID", 0);

        if (intNotesID == 0) {
            // With id 0 nothing is loaded and both fields stay empty.
            intNotesID = 0;
        } else {
            loadNotesDetails();
        }
    }

    void loadNotesDetails() {
        try {
            // Only the first row of the cursor is used.
            Cursor cNoteDetails = clsNotes.selectNotesDetails(this, intNotesID);

            // If no row matches, the fields stay empty while intNotesID keeps the passed id, so a
            // later save updates that id.
            if (cNoteDetails.moveToNext()) {
                txtNotesTitle.setText(databaseHelper.getStringFromCursorByColumnName(cNoteDetails, "NotesTitle"));
                txtNotesDetails.setText(databaseHelper.getStringFromCursorByColumnName(cNoteDetails, "NotesDetails"));
                // The loaded text is not a change of the user's.
                blnIsTextChanged = false;
            }
            cNoteDetails.close();
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    public void fabSaveNotes_Click(View view) {
        saveNotes(false);
    }

    void saveNotes(boolean blnCloseAfterSave) {
        try {
            // The trimmed text is written back so the fields show exactly what gets saved; these
            // setText calls fire the watchers and mark the form changed until the save succeeds.
            txtNotesTitle.setText(txtNotesTitle.getText().toString().trim());
            txtNotesDetails.setText(txtNotesDetails.getText().toString().trim());

            // The title is checked before the details, so if both are empty only the title shows
            // an error; the early return leaves the form and intNotesID untouched.
            if (txtNotesTitle.getText().toString().equals("")) {
                txtNotesTitle.setError(getString(R.string.field_is_required));
                return;
            }

            if (txtNotesDetails.getText().toString().equals("")) {
                txtNotesDetails.setError(getString(R.string.field_is_required));
                return;
            }

            // Clears error marks left by an earlier failed attempt.
            txtNotesTitle.setError(null);
            txtNotesDetails.setError(null);

            // 0 means this note has no row yet.
            if (intNotesID == 0) {
                clsNotes.insertNotes(this, txtNotesTitle.getText().toString(),
                        txtNotesDetails.getText().toString());
            } else {
                clsNotes.updateNotes(this, intNotesID, txtNotesTitle.getText().toString(),
                        txtNotesDetails.getText().toString());
            }

            // Also resets intNotesID to 0, so the inserted note's id is not kept here.
            clearAllFields();

            // Save-and-close finishes at once; a plain save keeps the empty form open with a
            // snackbar whose Close action finishes the screen.
            if (blnCloseAfterSave) {
                finish();
            } else {
                uiHelper.snackBarLong(txtNotesDetails, getString(R.string.note_saved), R.string.close,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    void clearAllFields() {
        intNotesID = 0;
        txtNotesTitle.setText("");
        txtNotesDetails.setText("");
        // The note is saved, so the emptied form holds no unsaved text.
        blnIsTextChanged = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notes_details, menu);
        ((MenuBuilder) menu).setOptionalIconsVisible(true);
        return true;
    }

    void confirmDeleteNotesDetails() {
        // With id 0 there is no stored row to delete, so only an error is shown.
        if (intNotesID == 0) {
            uiHelper.showErrorMessageDialog(getString(R.string.note_not_saved_yet));
        } else {
            AlertDialog.Builder adbConfirmDeleteNote = new AlertDialog.Builder(this);
            // Not cancelable, so the user must answer Yes or No.
            adbConfirmDeleteNote.setCancelable(false);
            adbConfirmDeleteNote.setTitle(getString(R.string.delete_note));
            adbConfirmDeleteNote.setMessage(getString(R.string.confirm_delete_note));
            adbConfirmDeleteNote.setNegativeButton(getString(R.string.no), null);
            adbConfirmDeleteNote.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        // The screen closes only when deleteNotes returns true; otherwise it stays
                        // open with the note shown.
                        if (clsNotes.deleteNotes(getApplicationContext(), intNotesID))
                            finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            adbConfirmDeleteNote.show();
        }
    }

    void confirmCloseActivity() {
        // Without unsaved changes the screen closes directly with no prompt.
        if (blnIsTextChanged) {
            AlertDialog.Builder adbConfirmCloseDetails = new AlertDialog.Builder(this);
            adbConfirmCloseDetails.setCancelable(false);
            adbConfirmCloseDetails.setTitle(getString(R.string.unsaved_data));
            adbConfirmCloseDetails.setMessage(getString(R.string.confirm_close_unsaved_data));
            adbConfirmCloseDetails.setNegativeButton(getString(R.string.no), null);
            adbConfirmCloseDetails.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            finish();
                        }
                    }
            );

            adbConfirmCloseDetails.show();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuNotesDeleteNoteDetails) {
            confirmDeleteNotesDetails();
        } else if (item.getItemId() == R.id.mnuNotesSaveNoteDetails) {
            saveNotes(false);
        } else if (item.getItemId() == R.id.mnuNotesSaveAndCloseNoteDetails) {
            saveNotes(true);
        } else {
            // Any other item goes through the unsaved-changes check instead of closing outright.
            confirmCloseActivity();
        }
        return true;
    }
}
