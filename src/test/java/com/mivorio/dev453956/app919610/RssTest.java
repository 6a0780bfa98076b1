package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void startServer() throws IOException {
        server = LocalServer.start(8089, folder.getRoot());
    }

    @After
    public void stopServer() {
        // Stopping frees the port, so the next test's startServer can bind it again.
        server.stop();
    }

    /**
     * Each call replaces the whole feed, so a later serve() changes what the next load sees. Item
     * strings go in verbatim with no XML escaping, so titles and descriptions must already be
     * valid XML text.
     */
    private void serve(String... items) throws IOException {
        File feed = new File(folder.getRoot(), "Rss94603/feed.xml");
        // A fresh temporary folder has no Rss94603 subfolder, and FileWriter would fail without
        // it.
        feed.getParentFile().mkdirs();
        FileWriter out = new FileWriter(feed);
        out.write("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>");
        for (String item : items) {
            out.write(item);
        }
        out.write("</channel></rss>");
        // Closing flushes the writer; without it the server could send an empty or truncated feed.
        out.close();
    }

    private static String item(String title, String day, String description) {
        return "<item><title>" + title + "</title><link>http://127.0.0.1:8089/" + title + ".html</link><guid>g-" + title
                + "</guid><pubDate>" + day + " Jan 2024 10:00:00 +0000</pubDate><description>" + description + "</description></item>";
    }

    /**
     * Polls at most 200 times, idling the main looper and sleeping 10 ms each round, so it waits
     * about two seconds at worst. The sleep gives work on other threads time to post to the main
     * looper. The last check fails the test if the condition never held.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Delivers the list's recorded start of RssService and waits for the cards.
    private void runService(final RecyclerView recycler, final int cards) throws InterruptedException {
        // This removes the oldest recorded service start, so each load that the screen starts must
        // be taken exactly once.
        Intent intent = shadowOf(app).getNextStartedService();
        // handleIntent runs the download and parse synchronously on the test thread, so the feed
        // is read from the local server before the wait begins.
        Robolectric.buildIntentService(RssService.class, intent).create().handleIntent();
        // The adapter count shows the data has arrived; the child count shows the RecyclerView has
        // laid the cards out, which cardText needs to find their view holders.
        idleUntil(() -> recycler.getAdapter().getItemCount() == cards && recycler.getChildCount() == cards);
    }

    /**
     * Reads the text of one view inside the card at an adapter position; the card must be laid
     * out.
     */
    private static String cardText(RecyclerView recycler, int position, int id) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private Rss94603 loadedList() throws Exception {
        // The feed order is Alpha, Beta, Gamma, but their dates are 02, 03 and 01 Jan, so a list
        // sorted newest first reads Beta, Alpha, Gamma.
        serve(item("Alpha", "02", "First"), item("Beta", "03", "Second"), item("Gamma", "01", "Third"));
        // setup() takes the screen through create, start and resume, and the test expects that to
        // record one start of RssService for runService.
        Rss94603 screen = Robolectric.buildActivity(Rss94603.class).setup().get();
        runService((RecyclerView) screen.findViewById(R.id.recycler), 3);
        return screen;
    }

    @Test
    public void servedFeedLoadsAsCardsNewestFirst() throws Exception {
        RecyclerView recycler = (RecyclerView) loadedList().findViewById(R.id.recycler);
        assertEquals("Beta", cardText(recycler, 0, R.id.title));
        assertEquals("Alpha", cardText(recycler, 1, R.id.title));
        assertEquals("Gamma", cardText(recycler, 2, R.id.title));
        // The footer of a card shows the item's description.
        assertEquals("Second", cardText(recycler, 0, R.id.footer));
    }

    @Test
    public void secondLoadAddsNoDuplicatesAndUpdatesTheChangedItem() throws Exception {
        Rss94603 screen = loadedList();
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The same three guids come back, with Beta moved to 04 Jan and given a new description.
        serve(item("Alpha", "02", "First"), item("Beta", "04", "Second, corrected"), item("Gamma", "01", "Third"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService(recycler, 3);
        // runService's count check already held after the first load, so only this wait proves the
        // second load has reached the card.
        idleUntil(() -> cardText(recycler, 0, R.id.footer).equals("Second, corrected"));
        // Counting provider rows rather than cards catches duplicates that the list itself might
        // hide; three rows mean the second load updated rows and added none.
        Cursor entries = app.getContentResolver().query(FeedContract.ItemsContract.CONTENT_URI, null, null, null, null);
        assertEquals(3, entries.getCount());
        entries.close();
    }

    @Test
    public void failedLoadEndsTheRefreshState() throws Exception {
        // No serve() call here, so the feed file is missing, the server answers 404 and this first
        // load fails.
        Rss94603 screen = Robolectric.buildActivity(Rss94603.class).setup().get();
        Robolectric.buildIntentService(RssService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // A pull: the spinner shows and a new load starts, as the failed one has ended.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        screen.loadFeed(true);
        // A recorded start shows that the failed load did not leave the screen refusing a new one.
        Intent load = shadowOf(app).getNextStartedService();
        assertNotNull(load);
        Robolectric.buildIntentService(RssService.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner, switched on by hand above, must be cleared when the second load, which also
        // fails, ends.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void shareOfAnEntryWithoutTitleSendsTheLink() throws Exception {
        Rss94603 screen = loadedList();
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ContentValues noTitle = new ContentValues();
        noTitle.putNull("title");
        // Blanks the title of the row with guid g-Beta, the newest entry and so card 0.
        app.getContentResolver().update(FeedContract.ItemsContract.CONTENT_URI, noTitle, "guid=?", new String[]{"g-Beta"});
        // The card must pick up the provider change by itself; a null title shows as an empty
        // string.
        idleUntil(() -> cardText(recycler, 0, R.id.title).equals(""));

        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action).performClick();
        // The list wraps the share intent in a chooser, so the text is read from its EXTRA_INTENT;
        // the pager's share below starts its intent without such a wrapper.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no title, only the link is shared, not the "title: link" form checked in
        // shareSendsTheEntrysTitleAndLink.
        assertEquals("http://127.0.0.1:8089/Beta.html", share.getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity pager = openPager(screen, 0);
        shadowOf(pager).clickMenuItem(R.id.share);
        assertEquals("http://127.0.0.1:8089/Beta.html", shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Taps a card, checks that the tap targets the pager, builds the pager from that same intent
     * and waits until one of its pages shows a title.
     */
    private RSSClassicContentActivity openPager(Rss94603 screen, int position) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        final RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        idleUntil(() -> shownTitle(pager) != null);
        return pager;
    }

    /**
     * Takes the page whose fragment has its menu visible and a view as the one on screen; gives
     * null while no such page exists, which openPager waits out.
     */
    private static String shownTitle(RSSClassicContentActivity pager) {
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            if (fragment.isMenuVisible() && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.title)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void tappedCardOpensThePagerOnItsItemAndPagingShowsTheNext() throws Exception {
        // Adapter position 1 is Alpha in the newest-first order Beta, Alpha, Gamma.
        RSSClassicContentActivity pager = openPager(loadedList(), 1);
        assertEquals("Alpha", shownTitle(pager));
        // The action bar shows the channel title from the feed, "News".
        assertEquals("News", pager.getSupportActionBar().getTitle());
        Toolbar toolbar = (Toolbar) pager.findViewById(R.id.toolbar);
        // A pager opened from a card has a refresh item; the pager tested in
        // pagerMenuIsBuiltForAnEmptyChannelAndAnEntryWithoutLinkAndUpLeaves has none.
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh));

        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Page index 2 shows Gamma, so the pager keeps the list's newest-first order.
        assertEquals("Gamma", shownTitle(pager));
    }

    @Test
    public void shareSendsTheEntrysTitleAndLink() throws Exception {
        Rss94603 screen = loadedList();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With a title, the shared text has the form "title: link".
        assertEquals("Beta: http://127.0.0.1:8089/Beta.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Position 2 is Gamma, the oldest entry.
        RSSClassicContentActivity pager = openPager(screen, 2);
        shadowOf(pager).clickMenuItem(R.id.share);
        assertEquals("Gamma: http://127.0.0.1:8089/Gamma.html", shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listBackInFrontReloadsItsOwnFeed() {
        ActivityController<Rss94603> first = Robolectric.buildActivity(Rss94603.class).setup();
        first.pause();
        // Another list screen opening may record its own service starts, and clearing them all
        // means the next recorded start can only come from first.resume().
        Robolectric.buildActivity(Rss94607.class).setup();
        shadowOf(app).clearStartedServices();

        first.resume();
        // The reload must use Rss94603's own feed URL, not that of the screen shown in between.
        assertEquals(app.getString(R.string.Rss94603_rss_feed_url), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    // A pager opened on the given channel, as a card tap opens it but without an up intent.
    private RSSClassicContentActivity pagerOn(long channelId) {
        // Only the channel id and the in-app link flag are set, so the pager has no up intent to
        // go back to.
        Intent intent = new Intent(app, RSSClassicContentActivity.class);
        intent.putExtra("CHANNELID", channelId);
        intent.putExtra("OPEN_LINK_IN_APP", true);
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is rebuilt once the pager has loaded its data, so the toolbar reflects that
        // data.
        pager.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    @Test
    public void pagerMenuIsBuiltForAnEmptyChannelAndAnEntryWithoutLinkAndUpLeaves() {
        // Channel 5 has no rows at all; the test only needs the pager and its menu to be built
        // without throwing.
        pagerOn(5);

        // Channel 6 has one entry but no channel row, and the entry has no link.
        ContentValues unlinked = entry(6, "Item", "2024-01-01 10:00:00");
        unlinked.putNull("link");
        app.getContentResolver().insert(FeedContract.ItemsContract.CONTENT_URI, unlinked);
        RSSClassicContentActivity pager = pagerOn(6);
        Toolbar toolbar = (Toolbar) pager.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.refresh));

        shadowOf(pager).clickMenuItem(android.R.id.home);
        // With no up intent, Up starts nothing and only finishes the pager.
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void entryInsertTakesAnIntegerChannelIdAndARefreshKeepsTheReadState() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = entry(0, "Read", "2024-01-01 10:00:00");
        // An Integer channel id replaces the long 0 set by entry(), so the provider has to accept
        // either type.
        values.put("channel_id", 3);
        Uri uri = resolver.insert(FeedContract.ItemsContract.CONTENT_URI, values);
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        resolver.update(uri, read, null, null);

        values.put("description", "Corrected");
        // A second insert with the same channel, title and date returns the existing row's URI
        // rather than a new one.
        assertEquals(uri, resolver.insert(FeedContract.ItemsContract.CONTENT_URI, values));
        Cursor c = resolver.query(uri, null, null, null, null);
        c.moveToFirst();
        // The read flag set before the re-insert is still 1 afterwards.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("has_been_read")));
        c.close();
    }

    @Test
    public void providerAnswersChannelEntryAndEntryListUris() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put("title", "Feed");
        channel.put("link", "http://127.0.0.1:8089/feed.xml");
        Uri channelUri = resolver.insert(FeedContract.ChannelsContract.CONTENT_URI, channel);
        // Inserting the same channel again returns the URI of the existing row.
        assertEquals(channelUri, resolver.insert(FeedContract.ChannelsContract.CONTENT_URI, channel));
        // Inserts are accepted only on the collection URI; a single channel's URI is rejected.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(channelUri, channel));
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2024-01-05 10:00:00");
        assertEquals(1, resolver.update(channelUri, stamp, null, null));

        long channelId = ContentUris.parseId(channelUri);
        Uri older = resolver.insert(FeedContract.ItemsContract.CONTENT_URI, entry(channelId, "Old", "2024-01-01 10:00:00"));
        Uri newer = resolver.insert(FeedContract.ItemsContract.CONTENT_URI, entry(channelId, "New", "2024-01-02 10:00:00"));
        // A repeated entry returns the existing row, so the channel ends up with two entries.
        assertEquals(newer, resolver.insert(FeedContract.ItemsContract.CONTENT_URI, entry(channelId, "New", "2024-01-02 10:00:00")));
        ContentValues rename = new ContentValues();
        rename.put("title", "Older");
        assertEquals(1, resolver.update(older, rename, null, null));

        // The entrieslist URI lists the entries of one channel, its id being the last path
        // segment.
        Uri list = Uri.parse("content://" + FeedContract.AUTHORITY + "/entrieslist/" + channelId);
        Cursor entries = resolver.query(list, null, null, null, null);
        assertEquals(2, entries.getCount());
        entries.moveToLast();
        // The older entry comes last, so this list is sorted newest first as well.
        assertEquals("Older", entries.getString(entries.getColumnIndexOrThrow("title")));
        entries.close();
        // The entry list URI can be read but not deleted from.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(list, null, null));

        assertEquals(1, resolver.delete(newer, null, null));
        // Only "Older" is left, so the selection removes exactly one row.
        assertEquals(1, resolver.delete(FeedContract.ItemsContract.CONTENT_URI, "channel_id=?", new String[]{Long.toString(channelId)}));
        assertEquals(1, resolver.delete(channelUri, null, null));
        Cursor channels = resolver.query(FeedContract.ChannelsContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, channels.getCount());
        channels.close();
    }

    /**
     * Fills only the columns these provider tests need; there is no link, guid or description.
     */
    private static ContentValues entry(long channelId, String title, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("pubdate", pubdate);
        return values;
    }
}
