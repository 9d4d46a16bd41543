/*
 * Tests of the calls several screens share. FirebaseAdapter keeps snapshots keyed by their
 * database key and reports inserts, changes and removals to its observers. formatShortDate turns a
 * past time into a label naming the largest whole unit elapsed. The bitmap helpers rotate, crop to
 * a square and round-trip a picture through bytes. snapshot() reads a path once by idling until
 * the listener answers; the adapter test builds its rows from it, and shown() flattens them into
 * "title/views" strings to compare. The date test shifts the default time zone so the wall clock
 * reads a chosen moment, and restores it at the end.
 */
package com.FenbeTia.FenbeTia_android;

import static com.FenbeTia.FenbeTia_android.extensionfunctions.ExtensionFunctionsKt.*;
import static java.util.Calendar.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The calls the app's screens share: FirebaseAdapter, formatShortDate and the picture helpers. */
public class CallsTest extends AppTest {

    /**
     * The listener can only assign into an array because locals captured by an anonymous class
     * must be effectively final. idle() delivers the queued answer, and the method returns null if
     * no data arrived.
     */
    static DataSnapshot snapshot(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot data) { snapshot[0] = data; }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return snapshot[0];
    }

    static List<Object> shown(FirebaseAdapter adapter) {
        List<Object> titles = new ArrayList<>();
        // A row missing either child reads as "null" in its place, so a wrong snapshot still shows
        // up in the comparison.
        for (DataSnapshot snapshot : adapter.getSnapshots()) titles.add(snapshot.child("title").getValue() + "/" + snapshot.child("views").getValue());
        return titles;
    }

    @Test
    public void firebaseAdapterUpsertsRemovesAndChangesByKey() {
        FirebaseAdapter adapter = new FirebaseAdapter();
        List<String> told = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { told.add("inserted " + start); }
            @Override public void onItemRangeChanged(int start, int count) { told.add("changed " + start); }
            @Override public void onItemRangeRemoved(int start, int count) { told.add("removed " + start); }
        });
        String yaris = "listings/-LBNzv------Kx9Pe34p", golf = "listings/-LBsKSyk---125RQ4F5Z";
        // Each add on a new key reports an insert at its position: here "inserted 0", then
        // "inserted 1".
        adapter.add(snapshot(yaris), 0, false);
        adapter.add(snapshot(golf), 1, false);
        write(yaris + "/views", 4L);
        // The key is already held, so this add updates the row in place at position 0 ("changed
        // 0") instead of inserting at 2. The row now shows 4 views.
        adapter.add(snapshot(yaris), 2, false);
        // With the flag true, the row is reported at position 0 ("inserted 0") rather than at the
        // given 2, and the order becomes Honda, Yaris, Golf.
        adapter.add(snapshot("listings/-LBcegUN---0Y6Na3vWD"), 2, true);
        assertEquals(Arrays.asList("Honda CBR125R/10", "Toyota Yaris 2012/4", "Volkswagen Golf/17"), shown(adapter));

        // Removing a key the adapter does not hold reports nothing, which is why the recorded
        // events go straight from "inserted 0" to "removed 2".
        adapter.remove(snapshot("listings/-Gone"));
        adapter.remove(snapshot(golf));
        write(yaris + "/views", 5L);
        // Golf was removed from position 2, so the Yaris is still at position 1 and the change is
        // reported as "changed 1".
        adapter.change(snapshot(yaris));
        assertEquals(Arrays.asList("Honda CBR125R/10", "Toyota Yaris 2012/5"), shown(adapter));
        assertEquals(Arrays.asList("inserted 0", "inserted 1", "changed 0", "inserted 0", "removed 2", "changed 1"), told);
        try {
            // Changing a key that is not held throws IndexOutOfBoundsException instead of being
            // ignored.
            adapter.change(snapshot(golf));
            fail("a change of a key the adapter does not hold went through");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void formatShortDateNamesTheLargestWholeUnitElapsed() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The clock is read as 12:30 on a Wednesday between the 15th and the 24th (through the default time
            // zone), so a step back of one or two of any unit below a month stays within the larger units.
            LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(24);
            while (day.getDayOfWeek() != DayOfWeek.WEDNESDAY || day.getDayOfMonth() < 15 || day.getDayOfMonth() > 24) day = day.plusDays(1);
            // Offset is the target instant minus now. A SimpleTimeZone with that raw offset makes
            // Calendar and formatShortDate read the clock as the chosen 12:30. The search starts
            // 24 days back so the offset stays within the int the constructor takes.
            long offset = day.atTime(12, 30).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "Wednesday"));

            // Each field is paired with its unit word. Stepping back 1 and 2 of a field must give
            // "1 week" and "2 weeks", for example, with an "s" only when n is above 1.
            int[] fields = {YEAR, MONTH, WEEK_OF_YEAR, DAY_OF_YEAR, HOUR_OF_DAY, MINUTE};
            String[] units = {"year", "month", "week", "day", "hour", "minute"};
            for (int i = 0; i < fields.length; i++) {
                for (int n = 1; n <= 2; n++) {
                    Calendar date = Calendar.getInstance();
                    date.add(fields[i], -n);
                    assertEquals(n + " " + units[i] + (n > 1 ? "s" : ""), formatShortDate(RuntimeEnvironment.getApplication(), date.getTimeInMillis()));
                }
            }
            // No time elapsed at all gives "moments ago" instead of a unit count.
            assertEquals("moments ago", formatShortDate(RuntimeEnvironment.getApplication(), System.currentTimeMillis()));

            // Read as 12:30 on the 1st of a month, the day before (the last of a month, or of a year) is one day back,
            // and a year less a day back is 11 months.
            LocalDate first = LocalDate.now(ZoneOffset.UTC).plusDays(15).withDayOfMonth(1);
            offset = first.atTime(12, 30).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "First"));
            Calendar yesterday = Calendar.getInstance(), yearLessADay = Calendar.getInstance();
            yesterday.add(DAY_OF_YEAR, -1);
            yearLessADay.add(YEAR, -1);
            // A year back and a day forward is just short of a whole year. The year is therefore
            // not named, and the label falls to 11 months.
            yearLessADay.add(DAY_OF_YEAR, 1);
            assertEquals("1 day", formatShortDate(RuntimeEnvironment.getApplication(), yesterday.getTimeInMillis()));
            assertEquals("11 months", formatShortDate(RuntimeEnvironment.getApplication(), yearLessADay.getTimeInMillis()));
        } finally {
            // The real default zone is restored even after a failed assertion, so later tests do
            // not run on the shifted clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void picturesAreSquaredTurnedAndCarriedAsBytes() {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A 90° turn swaps the sides: 300x200 becomes 200x300.
        Bitmap turned = rotate(photo, 90f);
        assertEquals(Arrays.asList(200, 300), Arrays.asList(turned.getWidth(), turned.getHeight()));
        // The square takes the shorter side, so 300x200 gives 200x200.
        Bitmap square = toSquare(photo);
        assertEquals(Arrays.asList(200, 200), Arrays.asList(square.getWidth(), square.getHeight()));
        // Squaring the turned 200x300 and passing it through toByteArray and toBitmap still gives
        // 200x200.
        Bitmap back = toBitmap(toByteArray(toSquare(turned)));
        assertEquals(Arrays.asList(200, 200), Arrays.asList(back.getWidth(), back.getHeight()));
    }
}
