/*
 * Lists the phone's music: it queries the media store for title, artist and path, sorted by title,
 * and wraps each row in a SongsList. It reports the full count to the host activity, filters the
 * list by the host's query text, and shows the result. A tap sends the filtered list, the position
 * and the chosen song to the host. The resolver arrives only through getInstance; when it is null
 * the list is empty.
 */
package br.com.welvoria.expertelectronics.expert.Fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import br.com.welvoria.expertelectronics.expert.Model.SongsList;

import java.util.ArrayList;

/**
 * The music player's "all songs" tab: the audio media on the phone whose title holds the search
 * text. A tap hands the list and the song to the host.
 */
public class AllSongFragment extends ListFragment {

    /** What the host is told: the library size first, then the list and the song tapped. */
    public interface createDataParse {
        /**
         * Gets the title and path of the tapped song, last of the three tap calls.
         */
        void onDataPass(String name, String path);

        void fullSongList(ArrayList<SongsList> songList, int position);

        void getLength(int length);

        void currentSong(SongsList songsList);

        String queryText();
    }

    private ContentResolver contentResolver;
    private createDataParse host;
    private ArrayList<SongsList> songs = new ArrayList<>();

    public static AllSongFragment getInstance(ContentResolver contentResolver) {
        AllSongFragment fragment = new AllSongFragment();
        // Set only here, so a fragment created with the plain constructor queries nothing and
        // shows an empty list.
        fragment.contentResolver = contentResolver;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement createDataParse, or this cast throws
        // ClassCastException.
        host = (createDataParse) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayList<SongsList> library = new ArrayList<>();
        Cursor cursor = contentResolver == null ? null : contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                library.add(new SongsList(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            }
            cursor.close();
        }
        // The count is taken before filtering, so it is the size of the whole library and not of
        // the list shown.
        host.getLength(library.size());
        // songs holds the filtered list, and tap positions index into it rather than into the
        // library.
        songs = SongListAdapter.filter(library, host.queryText());
        setListAdapter(new SongListAdapter(requireContext(), songs));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The host gets the filtered list with the position first, then the song, then its title
        // and path.
        host.fullSongList(songs, position);
        host.currentSong(songs.get(position));
        host.onDataPass(songs.get(position).getTitle(), songs.get(position).getPath());
    }
}
