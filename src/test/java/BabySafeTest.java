/*
 * Tests for the BabySafe MIDlet, run in MicroEmulator's headless host with the memory record store
 * option. Each test reaches the current Form through attach and then acts like a user: fire
 * dispatches a command by its label, pick sets a DateField and reports the change, and shown reads
 * a field's date back. Restart starts the MIDlet again without a new host, so saved records stay,
 * which the open and exit tests depend on. The record helper reads the store directly to check
 * what Exit wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Each test starts BabySafe in MicroEmulator's Headless host, as the phone starts it, and drives the
// form through the host's command dispatch.
public class BabySafeTest {
   private BabySafe midlet;
   private DisplayAccess display;
   private Form form;

   @Before
   public void start() throws Exception {
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BabySafe"});
      attach();
   }

   // Starts BabySafe again in the same host and record store, as the phone does on the next launch.
   private void restart() throws Exception {
      ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      attach();
   }

   private void attach() throws Exception {
      midlet = (BabySafe) MIDletBridge.getCurrentMIDlet();
      display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      // The first screen may not be current yet when the MIDlet starts, so this polls for at most
      // 100 × 50 ms, about five seconds; if none appears, form ends up null.
      for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
         Thread.sleep(50);
      }
      form = (Form) display.getCurrent();
   }

   private void fire(String label) throws Exception {
      // The command list is read by reflection with access checks turned off, because the test
      // needs the Command objects actually added to the form.
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      Vector commands = (Vector) getCommands.invoke(form);
      for (int i = 0; i < commands.size(); i++) {
         Command command = (Command) commands.elementAt(i);
         // The first command with a matching label is used; if no label matches, the loop ends and
         // the AssertionError below is thrown.
         if (command.getLabel().equals(label)) {
            display.commandAction(command, form);
            return;
         }
      }
      throw new AssertionError("no command " + label);
   }

   // Picks a date in the field at the given place, as the phone does.
   private void pick(int index, Date date) {
      DateField field = (DateField) form.get(index);
      field.setDate(date);
      // Setting a date from code does not notify the form's listener, so the test calls
      // itemStateChanged itself, as the phone does when a user edits the field.
      midlet.itemStateChanged(field);
   }

   private Date shown(int index) {
      return ((DateField) form.get(index)).getDate();
   }

   private static Date date(int year, int month, int day) {
      Calendar c = Calendar.getInstance();
      // Clearing first drops the current time's fields, so two calls with the same arguments give
      // equal Dates, which the open tests compare with assertEquals.
      c.clear();
      c.set(year, month, day, 11, 45);
      return c.getTime();
   }

   private static int dayOfMonth(Date date) {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.DAY_OF_MONTH);
   }

   private void assertAbout() {
      assertEquals(2, form.size());
      assertEquals("Alex Sample", ((StringItem) form.get(0)).getLabel());
      assertEquals("Version 1.0", ((StringItem) form.get(1)).getLabel());
   }

   @Test
   public void startShowsAbout() {
      assertEquals("Baby-Safe Calculator", form.getTitle());
      assertAbout();
   }

   @Test
   public void newShowsTodayInTheDateField() throws Exception {
      fire("New");
      assertEquals(1, form.size());
      Calendar today = Calendar.getInstance();
      Calendar shown = Calendar.getInstance();
      shown.setTime(shown(0));
      // Only the year and the day of the year are compared, because the time of day shown need not
      // match the moment the test reads the clock.
      assertEquals(today.get(Calendar.YEAR), shown.get(Calendar.YEAR));
      assertEquals(today.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
   }

   @Test
   public void calculateGivesTheFertileRange() throws Exception {
      fire("New");
      pick(0, date(2027, Calendar.JUNE, 1));
      fire("Calculate");
      assertEquals(2, form.size());
      // For a picked date of June 1, the two result fields must show days 23 and 29 of their
      // months.
      assertEquals(23, dayOfMonth(shown(0)));
      assertEquals(29, dayOfMonth(shown(1)));
   }

   @Test
   public void openBringsBackTheSavedDate() throws Exception {
      fire("New");
      Date first = date(2027, Calendar.MAY, 3);
      Date second = date(2027, Calendar.JULY, 9);
      pick(0, first);
      fire("Open"); // nothing saved yet: the date shown stays
      assertEquals(first, shown(0));
      fire("Save");
      pick(0, second);
      fire("Open");
      assertEquals(first, shown(0));
      fire("Exit");
      restart();
      fire("New");
      fire("Open");
      assertEquals(first, shown(0));
   }

   @Test
   public void openAfterDeleteKeepsTheDateShown() throws Exception {
      fire("New");
      Date second = date(2027, Calendar.JULY, 9);
      pick(0, date(2027, Calendar.MAY, 3));
      fire("Save");
      fire("Delete");
      pick(0, second);
      fire("Open");
      assertEquals(second, shown(0));
   }

   @Test
   public void aboutComesBackAfterAnotherScreen() throws Exception {
      fire("New");
      fire("About");
      assertAbout();
   }

   @Test
   public void exitWritesTheLastSavedRecordId() throws Exception {
      fire("Exit"); // nothing saved yet: the id the first date will get
      // With nothing saved, Exit writes "2", the id the first saved date will get.
      assertEquals("2", record(1));
      restart();
      fire("New");
      pick(0, date(2027, Calendar.MAY, 3));
      fire("Save");
      pick(0, date(2027, Calendar.JULY, 9));
      fire("Save");
      fire("Exit");
      // Exit leaves a different MIDlet current, so the old instance has been destroyed.
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
      assertEquals("3", record(1)); // record 1 is kept for this id, so the dates are 2 and 3
   }

   private static String record(int id) throws Exception {
      // Passing false means the store must already exist; opening a missing store throws instead
      // of creating it.
      RecordStore store = RecordStore.openRecordStore("egg1file", false);
      byte[] record = store.getRecord(id);
      store.closeRecordStore();
      // The record is read with readUTF, so it must hold a string written in the matching writeUTF
      // format.
      return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
   }
}
