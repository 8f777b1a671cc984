/*
 * Shows the song the host returns from getSong as the only row, or nothing when it is null.
 * Tapping the row sends its title and path back to the host through onDataPass. The host activity
 * must implement createDataParsed.
 */
package br.com.welvoria.expertelectronics.expert.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import br.com.welvoria.expertelectronics.expert.Model.SongsList;

import java.util.ArrayList;

/**
 * The music player's current-song tab: the song the host is playing, if any. A tap plays it again.
 */
public class CurrentSongFragment extends ListFragment {

    public interface createDataParsed {
        void onDataPass(String name, String path);

        SongsList getSong();

        boolean getPlaylistFlag();

        int getPosition();
    }

    private createDataParsed host;
    private final ArrayList<SongsList> songs = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement createDataParsed.
        host = (createDataParsed) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is cleared before it is refilled, because a view created again would otherwise
        // show the song twice.
        songs.clear();
        SongsList song = host.getSong();
        // No current song leaves the list empty.
        if (song != null) songs.add(song);
        setListAdapter(new SongListAdapter(requireContext(), songs));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // There is at most one row, so position is 0 here.
        host.onDataPass(songs.get(position).getTitle(), songs.get(position).getPath());
    }
}
