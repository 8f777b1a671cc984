/*
 * Lists the favourite songs from the favourites store, narrowed by the host's current query, and
 * reports a tapped song back to the host activity. onAttach must run before onViewCreated, because
 * the filter asks the host for its query. The filtered list is kept in songs, so a tap's position
 * indexes the same list the adapter shows.
 */
package br.com.welvoria.expertelectronics.expert.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import br.com.welvoria.expertelectronics.expert.DB.FavoritesOperations;
import br.com.welvoria.expertelectronics.expert.Model.SongsList;

import java.util.ArrayList;

/**
 * The music player's favourites tab: the kept songs whose title holds the search text. A tap
 * hands the list and the song to the host.
 */
public class FavSongFragment extends ListFragment {

    public interface createDataParsed {
        void onDataPass(String name, String path);

        void fullSongList(ArrayList<SongsList> songList, int position);

        void currentSong(SongsList songsList);

        String queryText();
    }

    private createDataParsed host;
    private ArrayList<SongsList> songs = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // createDataParsed.
        host = (createDataParsed) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any change of query needs the view to be created again, since the filter runs only here.
        songs = SongListAdapter.filter(new FavoritesOperations(requireContext()).getAllFavorites(), host.queryText());
        setListAdapter(new SongListAdapter(requireContext(), songs));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        host.fullSongList(songs, position);
        host.currentSong(songs.get(position));
        host.onDataPass(songs.get(position).getTitle(), songs.get(position).getPath());
    }
}
