/*
 * Shows one form whose contents switch between an about text, an ovulation date entry and a
 * computed fertile window, with each menu command rebuilding the form through initForm. onScrItems
 * records how many items are on the form, so the next screen can remove exactly those first. Dates
 * are saved through RWstreams as millisecond strings, and each save appends a new record.
 * fileIndex holds the id of the last saved record: Open reads from it, and destroyApp writes it
 * into record 1.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

//|---------------------------------------------------------------|
//|                                                               |
//|  This application calculates from the first day of ovulation  |
//|  a fertile date range of the cycle                            |
//|                                                               |
//|---------------------------------------------------------------|

// BabySafe class,  -- Main MIDlet 
public class BabySafe extends MIDlet implements 
   ItemStateListener, CommandListener {
	private Display display;
	// Global form
	private Form fmMain;
	// Global commands
	private Command cmReset;
	private Command cmCalcC;
	private Command cmAbout;
	private Command cmOpRMS;
	private Command cmWrRMS;
	private Command cmDeRMS;
	private Command cmExit;
	// Global positions, etc
	private int onScrItems;
	// Global informational item
	private int numRecords;
	private StringItem AboutInfo1;
	private StringItem AboutInfo2;

	private DateField dfOvulationDate;
	private DateField dfCycleTime1;
	private DateField dfCycleTime2;
	/**
	 * These hold the form positions returned by append, and -1 means the item is not shown.
	 */
	private int dateIndex;
	private int textIndex1;
	private int textIndex2;
	/**
	 * This starts at 2 because record 1 is kept for the index, so the first saved date should get
	 * id 2.
	 */
	private int fileIndex;
	/**
	 * This is the reference time, which starts at today 11:45 and then follows the last date
	 * picked or loaded.
	 */
	private Date    currentTime;
	private Date    newTime1;
	private Date    newTime2;
	private Timer   tm;
	private boolean dateOK = false;
	private RWstreams filio  = new RWstreams();

/**
* The application's constructor. First it will set the application's
* event handler, which will be the class. The application then
* creates and sets the initial display - a form with some
* explanatory text about the running MIDlet.
*/
public BabySafe() {
	display = Display.getDisplay(this);
   fileIndex = 2;
	onScrItems = 0;
	numRecords = 0;
	fmMain  = new Form("Baby-Safe Calculator");
   currentTime=new Date();
   dfOvulationDate= new DateField("Date of Ovulation", DateField.DATE);
   AboutInfo1 = 
      new StringItem("Alex Sample", " Baby-Safe Calculator");
   AboutInfo2 = 
      new StringItem("Version 1.0", " This tool calculates the optimal time for maximum fertility in a woman's menstrual cycle based on the date that Ovulation began." );
   // Today's date is kept but the time is set to 11:45:00, so the date field and the reference
   // time start on the same moment.
   Calendar c = Calendar.getInstance();
   c.setTime(currentTime);
   c.set(Calendar.HOUR_OF_DAY, 11);
   c.set(Calendar.MINUTE, 45);
   c.set(Calendar.SECOND,0);
   currentTime=c.getTime();
   dfOvulationDate.setDate(currentTime);
	cmReset 
         = new Command("New", Command.SCREEN, 1);
	cmCalcC 
         = new Command("Calculate", Command.SCREEN, 1);
	cmWrRMS = new Command( "Save", Command.SCREEN, 1);
	cmOpRMS = new Command( "Open", Command.SCREEN, 1);
	cmDeRMS = new Command("Delete", Command.SCREEN, 1);
	cmAbout = new Command( "About", Command.SCREEN, 1);
	cmExit  = new Command("Exit", Command.EXIT,1);
	fmMain.addCommand(cmExit);
	fmMain.addCommand(cmReset);
	fmMain.addCommand(cmCalcC);
	fmMain.addCommand(cmWrRMS);
	fmMain.addCommand(cmOpRMS);
	fmMain.addCommand(cmDeRMS);
	fmMain.addCommand(cmAbout);
	fmMain.setCommandListener(this);
	fmMain.setItemStateListener(this);
   dateIndex = textIndex1 = textIndex2 = -1;
   filio.openRMS();
   // Record 1 holds the fileIndex written at the last exit, but here it is only printed, so
   // fileIndex stays 2.
   String displtim = filio.readRMS(1);  // Index in records
   System.out.println(displtim);
   filio.closeRMS();
	// The app opens on the about screen.
	initForm(4);
}

private void initForm(int type) {
   if (type==1) // Calculate Fertility
   {
      // Each delete shifts the remaining items down, so deleting index 0 onScrItems times clears
      // the form only if that count is correct.
      for (int i=0; i < onScrItems; i++)
	      { fmMain.delete(0); }
      dfCycleTime1 = 
          new DateField("Baby-Safe Start", DateField.DATE);
      dfCycleTime2 = 
          new DateField("Baby-Safe End", DateField.DATE);
      long startTime = dfOvulationDate.getDate().getTime();
      // The window is found in milliseconds: an ovulation date of 1 June 11:45 gives a start of 23
      // June 11:45 and an end of 29 June 11:45.
      startTime += 86400000 * 22; // 22 days after ovulation starts
      long endTime = startTime;
      endTime += 86400000 * 6;  // 6 days for fertility period
      dfCycleTime1.setDate(new Date(startTime));
      dfCycleTime2.setDate(new Date(endTime));
      textIndex1=fmMain.append(dfCycleTime1);
      textIndex2=fmMain.append(dfCycleTime2);
      onScrItems=2;
   }
   else if (type==2) // Put in new date 
   {
      for (int i=0; i < onScrItems; i++)
         { fmMain.delete(0); }
      textIndex1 = -1;
      dateIndex = fmMain.append(dfOvulationDate);
      onScrItems=1;
   }
   else if (type==4) // About
   {
      for (int i=0; i < onScrItems; i++)
         { fmMain.delete(0); }
      dateIndex = fmMain.append(AboutInfo1);
      dateIndex = fmMain.append(AboutInfo2);
      onScrItems=2;
   }
}

// Called by system to start up midlet
public void startApp() {
      display.setCurrent(fmMain);
}

// Called by system to pause midlet
public void pauseApp() {
}

// Called by system to shutdown midlet
public void destroyApp(boolean unconditional) {
   String displtim = Integer.toString(fileIndex);
   filio.openRMS();
   filio.writeRMS(1, displtim); // Index in records
   filio.closeRMS();
}

// Callback handler
public void itemStateChanged(Item item) {
   if (item == dfOvulationDate) {
      // dateOK is true when the picked date is the same as or later than the previous reference
      // time, which is then replaced by the picked date.
      if (dfOvulationDate.getDate().getTime() < currentTime.getTime()) {
         dateOK = false;
      } else {
         dateOK = true;
      }
      currentTime = dfOvulationDate.getDate();
   }
} 

// Handle commands
public void commandAction(Command c, Displayable s) { 
   String displtim;

	if (c == cmWrRMS) {
       filio.openRMS();
       displtim = Long.toString(dfOvulationDate.getDate().getTime());
       // Any index other than 1 appends a new record, so each Save adds a record and fileIndex
       // gets its new id, or -1 if writing failed.
       fileIndex = filio.writeRMS(99, displtim );
       filio.closeRMS();
    } else if (c == cmReset) {
        // Unlike the constructor, New resets to the current moment, without changing the time to
        // 11:45.
        dfOvulationDate.setDate(currentTime = new Date());
        initForm(2);
    } else if (c == cmCalcC) {
       initForm(1);
   } else if (c == cmAbout) {
       initForm(4);
   } else if (c == cmDeRMS) {
       // The handle is closed first, because deleteRecordStore refuses a store that is still open.
       filio.closeRMS();
       filio.deleteRMS();
   } else if (c == cmOpRMS) {
       filio.openRMS();
       displtim = filio.readRMS(fileIndex);
       try {
          // If the read failed, readRMS returns an empty string and parseLong throws, so
          // currentTime keeps its old value and the field is set back to it.
          currentTime = new Date(Long.parseLong(displtim));
       } catch (NumberFormatException e) {
       }
       filio.closeRMS();
       dfOvulationDate.setDate(currentTime);
   } else if (c == cmExit) {
       // notifyDestroyed does not call destroyApp, so fileIndex is saved here before the MIDlet
       // ends.
       destroyApp(false);
       notifyDestroyed();
   }
}

} // end BabySafe
