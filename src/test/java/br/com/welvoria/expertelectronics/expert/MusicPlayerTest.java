/*
 * Checks the music player inside MainActivity against a fake MediaStore: Media is registered under
 * the MediaStore authority and answers every query with the same three songs. The single test
 * starts the player by hand and then reads the song lists straight from the attached ListFragments
 * through list() and title(). It checks them three times: unfiltered, after a search text, and in
 * the favourites tab after one song is stored through FavoritesOperations. Each stage builds on
 * the player state left by the one before.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import br.com.welvoria.expertelectronics.expert.DB.FavoritesOperations;
import br.com.welvoria.expertelectronics.expert.Fragments.AllSongFragment;
import br.com.welvoria.expertelectronics.expert.Fragments.FavSongFragment;
import br.com.welvoria.expertelectronics.expert.Model.SongsList;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest extends AppTest {

    /** The phone's audio media, as MediaStore gives them. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query gets the same three rows in this order, whatever the uri, projection,
         * selection or sort order, so the player always sees exactly three songs with only TITLE,
         * ARTIST and DATA columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor songs = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA});
            songs.addRow(new Object[]{"Highway Song", "Band A", "/music/a.mp3"});
            songs.addRow(new Object[]{"Quiet Night", "Band B", "/music/b.mp3"});
            songs.addRow(new Object[]{"Highway Return", "Band C", "/music/c.mp3"});
            return songs;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not kept: insert gives no uri, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the adapter of the first attached fragment of the given class, or fails the test
     * with an AssertionError naming that class when none is attached.
     */
    private static ListAdapter list(MainActivity player, Class<? extends ListFragment> tab) {
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return ((ListFragment) fragment).getListAdapter();
        }
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    private static String title(ListAdapter list, int position) {
        return ((SongsList) list.getItem(position)).getTitle();
    }

    @Test
    public void thePlayerListsTheLibraryByTheSearchTextAndTheFavourites() {
        // The fake must be registered before the player starts, so that its song queries reach
        // Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity player = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "DEMO", null)).setup().get();
        // the first commit hides the player: start it and show it by hand
        ReflectionHelpers.callInstanceMethod(player, "init");
        player.mpButton.performClick();
        idle();
        TabLayout tabs = player.findViewById(R.id.tabs);
        // Index 2 is the third tab, the same page that setCurrentItem(2) opens further down.
        assertEquals("Favorites", tabs.getTabAt(2).getText().toString());
        assertEquals(3, list(player, AllSongFragment.class).getCount());

        // The options menu is kept in a private field named menu, so it is read by reflection.
        // setQuery with submit false only changes the text, so the list has to filter on text
        // change rather than on submit.
        Menu menu = ReflectionHelpers.getField(player, "menu");
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("HIGHWAY", false);
        idle();
        ListAdapter found = list(player, AllSongFragment.class);
        // The upper-case query still matches the two mixed-case Highway titles and drops Quiet
        // Night, so matching ignores case. The rows keep the provider's order, row 0 before row 2.
        assertEquals(2, found.getCount());
        assertEquals("Highway Song", title(found, 0));
        assertEquals("Highway Return", title(found, 1));

        // The favourite is stored directly rather than through the UI. Moving to page 2 attaches
        // the favourites fragment before list() looks for it.
        new FavoritesOperations(player).addSongFav(new SongsList("Highway Return", "Band C", "/music/c.mp3"));
        player.findViewById(R.id.btn_refresh).performClick();
        ((ViewPager) player.findViewById(R.id.songs_viewpager)).setCurrentItem(2);
        idle();
        ListAdapter favourites = list(player, FavSongFragment.class);
        assertEquals(1, favourites.getCount());
        assertEquals("Highway Return", title(favourites, 0));
        assertEquals("/music/c.mp3", ((SongsList) favourites.getItem(0)).getPath());
    }
}
