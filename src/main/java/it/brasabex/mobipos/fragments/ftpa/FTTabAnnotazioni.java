/*
 * Holds the invoice notes in one text field prefilled with the value given at construction.
 */
package it.brasabex.mobipos.fragments.ftpa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import it.brasabex.mobipos.R;

/**
 * Tab Annotazioni of a new invoice: the notes printed on it, prefilled with the given ones.
 */
public class FTTabAnnotazioni extends Fragment {
    private final String note;
    private EditText txtNote;

    public FTTabAnnotazioni(String note) {
        this.note = note;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ft_tab_annotazioni, container, false);
        txtNote = view.findViewById(R.id.txtNote);
        txtNote.setText(note);
        return view;
    }

    public String getNote() {
        // Before the view exists the notes given at construction are returned as they are,
        // untrimmed.
        return txtNote != null ? txtNote.getText().toString().trim() : note;
    }
}
