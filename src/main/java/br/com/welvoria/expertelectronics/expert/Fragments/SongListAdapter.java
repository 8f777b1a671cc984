package br.com.welvoria.expertelectronics.expert.Fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.welvoria.expertelectronics.expert.Model.SongsList;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each song of a tab as its title over its second line.
 */
class SongListAdapter extends ArrayAdapter<SongsList> {

    SongListAdapter(Context context, List<SongsList> songs) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, songs);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getSubTitle());
        return view;
    }

    /** The songs whose title holds the query (already in lower case); all of them when it is empty. */
    static ArrayList<SongsList> filter(List<SongsList> songs, String query) {
        ArrayList<SongsList> shown = new ArrayList<>();
        for (SongsList song : songs) {
            if (song.getTitle().toLowerCase().contains(query)) shown.add(song);
        }
        return shown;
    }
}
