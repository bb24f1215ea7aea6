/*
 * Carries out the main frame's menu commands. It writes the displayed channels to a
 * comma-separated export file, opens and saves datasets and ECU settings files, and runs the
 * notes, options, find and scale dialogs. It also rebuilds the display list and hands ECU and
 * capture work to command threads that are created on first use and started through doWork. Every
 * do* method is synchronized on the handler, so commands run one at a time and share the choosers
 * and dialogs held in fields. The handler is also a daemon thread whose run loop sleeps in wait()
 * and, when notified, runs each queued Entry and then empties the queue. Most commands catch any
 * Throwable, log it through Debug and show a "FAILED" dialog instead of passing the error on.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.Formatter;
import com.daldeno.dsmlink.data.TOC;
import com.daldeno.dsmlink.ecucomm.ECUMap;
import com.daldeno.dsmlink.gui.CommonChooser;
import com.daldeno.dsmlink.gui.FindDialog;
import com.daldeno.dsmlink.gui.GraphPanel;
import com.daldeno.dsmlink.gui.NotesDialog;
import com.daldeno.dsmlink.gui.OptionsDialog;
import com.daldeno.dsmlink.gui.ScaleDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CommandHandler extends Thread
{
	/**
	 * Predefined wait and default cursors, built once in the constructor.
	 */
	protected Cursor waitCursor;
	protected Cursor defaultCursor;

	/**
	 * Field initializers such as the choosers run before this body, so the thread started at the
	 * end sees them. run() begins at once and blocks in wait() until notified.
	 */
	public CommandHandler(MainFrameJFC frame)
	{
		parentFrame = frame;
		
		// The export chooser offers txt and csv filters, and txt is preselected.
		exportFileChooser.addFilter(CommonFileInfo.txtFilter);
		exportFileChooser.addFilter(CommonFileInfo.csvFilter);
		exportFileChooser.setLastFilter(CommonFileInfo.txtFilter);
		
		waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		
		// As a daemon, the waiting loop does not keep the JVM alive after the GUI exits.
		setDaemon(true);
		start();
	}

   /**
    * Kept across exports and reused rather than rebuilt for each call.
    */
   CommonChooser exportFileChooser = new CommonChooser();

   /**
    * Writes one header line and then one row per non-mark datablock, including only the displays
    * the graph panel shows. The first column is vals[0], and display i reads vals[i + 1]. For
    * example, if only displays 0 and 2 are shown, a row holds vals[0], then descs[0] of vals[1],
    * then descs[2] of vals[3]. A cancelled chooser or a null file returns without creating
    * anything.
    */
   synchronized void doFileExport(GraphPanel gphPanel)
	{
		BufferedWriter writer = null;
		try
		{
			// A false return means the user cancelled.
			if (!exportFileChooser.doChooser(parentFrame, "Export",CommonFileInfo.exportDirUpdater))
			{
				return;
			}
			File file = exportFileChooser.getSelectedFile();
			if (file == null)
			{
				return;
			}

			DisplayDesc[] descs = Calcset.getInstance().getDisplayDescs();
			Vector dataBlocks = Calcset.getInstance().getDatablocks();
			writer = new BufferedWriter(new FileWriter(file));
			StringBuffer buff = new StringBuffer();

			buff.append("Timestamp (us)");
			// The same isDescDisplayed test is used for the header and the rows, so column counts
			// match.
			for (int i = 0 ; i < descs.length ; i++)
			{
				if (gphPanel.isDescDisplayed(i))
				{
					buff.append(',').append(descs[i].getName()).append(" (").append(
						descs[i].getUnits()).append(')');
				}
			}
			writer.write(buff.toString());
			writer.newLine();

			for (int j = 0 ; j < dataBlocks.size() ; j++)
			{
				Datablock block = (Datablock) dataBlocks.elementAt(j);
				// skip mark blocks
				if (block.getType() != Datablock.MARK)
				{
					float[] vals = block.getValues();
					buff.setLength(0);
					// The first column comes from the block's first value, which sits under the
					// "Timestamp (us)" header.
					buff.append(Formatter.format(vals[0], 0));
					for (int i = 0 ; i < descs.length ; i++)
					{
						if (gphPanel.isDescDisplayed(i))
						{
							// Values are offset by one because vals[0] holds the first column, not
							// a display.
							buff.append(',').append(descs[i].getDisplayString(vals[i + 1]));
						}
					}
					writer.write(buff.toString());
					writer.newLine();
				}
			}
			// The finally block closes again, which has no effect on an already closed
			// BufferedWriter.
			writer.close();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// On a failure the rows written so far are still flushed and the file is closed.
			try { if (writer != null) writer.close(); } catch (IOException e) {}
		}
	}

   /**
    * Shared by Open and Save As with the dat filter, but each passes its own directory updater, so
    * load and save directories are tracked separately.
    */
   CommonChooser openSaveFileChooser = new CommonChooser(CommonFileInfo.datFilter);
	
	synchronized void doFileOpen()
	{
		try
		{
			if (!openSaveFileChooser.doChooser(parentFrame,JFileChooser.OPEN_DIALOG,CommonFileInfo.lastLoadDirUpdater))
			{
				return;
			}
			File file = openSaveFileChooser.getSelectedFile();
			if (file == null)
			{
				return;
			}

			// Dataset is a singleton, so the load replaces the data every other view reads.
			Dataset.getInstance().load(file.getPath());
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	public synchronized void doFileSaveAs()
	{
		try
		{
			if (!openSaveFileChooser.doChooser(
				parentFrame,
				JFileChooser.SAVE_DIALOG,
				CommonFileInfo.lastSaveDirUpdater))
			{
				return;
			}
			File file = openSaveFileChooser.getSelectedFile();
			if (file == null)
			{
				return;
			}

			Dataset.getInstance().saveAs(file.getPath());
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Saves to the dataset's current location with no chooser.
	 */
	public synchronized void doFileSave()
	{
		try
		{
			Dataset.getInstance().save();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

   /**
    * Shared by ECU load and save, and both use lastSettingsDirUpdater, so they open in the same
    * directory.
    */
   CommonChooser ecuLoadSaveFileChooser = new CommonChooser(CommonFileInfo.ecuFilter);
	/**
	 * These dialogs are created on first use and then reused, so later opens get the same
	 * instance.
	 */
	NotesDialog commentsDialog;
   NotesDialog defCommentsDialog;
	OptionsDialog optionsDialog;
	FindDialog findDialog;
	
	synchronized void doECULoad()
	{
		try
		{
			if (!ecuLoadSaveFileChooser.doChooser(
				parentFrame,
				JFileChooser.OPEN_DIALOG,
				CommonFileInfo.lastSettingsDirUpdater))
			{
				return;
			}
			File file = ecuLoadSaveFileChooser.getSelectedFile();
			if (file == null)
			{
				return;
			}

			Environment.getECU().load(file.getPath());
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	synchronized void doECUSave()
	{
		try
		{
			if (!ecuLoadSaveFileChooser.doChooser(
				parentFrame,
				JFileChooser.SAVE_DIALOG,
				CommonFileInfo.lastSettingsDirUpdater))
			{
				return;
			}
			File file = ecuLoadSaveFileChooser.getSelectedFile();
			if (file == null)
			{
				return;
			}

			Environment.getECU().saveAs(file.getPath());
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Loads the dataset's notes and creation time into the dialog. Only on OK are the edited notes
	 * written back, so Cancel leaves them as they were.
	 */
	public synchronized void doProperties()
	{
		if (commentsDialog == null)
		{
			commentsDialog = new NotesDialog(parentFrame,false);
		}
		
		try
		{
			commentsDialog.setComments(Dataset.getInstance().getNotes());
			commentsDialog.setCreateTime(Dataset.getInstance().getCreateTime());
		   commentsDialog.show();
			if (commentsDialog.getCloseValue() != JOptionPane.OK_OPTION)
			{
				return;
			}
			
			Dataset.getInstance().setNotes(commentsDialog.getComments());
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}
	
   /**
    * Edits the stored default comment, showing the current time as the creation time.
    */
   synchronized void doDefaultProperties()
   {
      if (defCommentsDialog == null)
      {
         defCommentsDialog = new NotesDialog(parentFrame,true);
      }
      
      try
      {
         String originalDefault = Environment.getDefaultComment();
         defCommentsDialog.setComments(originalDefault);
         defCommentsDialog.setCreateTime(System.currentTimeMillis());
         
         defCommentsDialog.show();
         if (defCommentsDialog.getCloseValue() != JOptionPane.OK_OPTION)
         {
            return;
         }
         
         String newDefault = defCommentsDialog.getComments();
         // The saved default always starts with a newline, so "abc" is stored as "\nabc", while
         // "\nabc" is kept unchanged.
         if (!newDefault.startsWith("\n"))
         {
            newDefault = "\n" + newDefault;
         }
         
         Environment.setDefaultComment(newDefault);
         // If the notes matches the original default,
         // reset it to the new value
         if (Dataset.getInstance().getNotes().equals(originalDefault))
         {
            Dataset.getInstance().setNotes(newDefault);
         }
      }
      catch (Throwable e)
      {
         Debug.logException(e);
         JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
      }   
   }

	/**
	 * Copies Environment settings into the dialog, shows it, and writes every setting back only on
	 * OK. It then applies the update intervals to the graph panel.
	 */
	synchronized void doOptions(GraphPanel gphPanel)
	{
		if (optionsDialog == null)
		{
			optionsDialog = new OptionsDialog(parentFrame);
		}
		
		try
		{
			optionsDialog.setAutoframeOnCapture(Environment.getAutoframeOnCapture());
			optionsDialog.setAutoNotesOnCapture(Environment.getAutoNotesOnCapture());
			optionsDialog.setAutoECUCache(Environment.getAutoECUCache());
			optionsDialog.setBlankOnCapture(Environment.getBlankOnCapture());
			optionsDialog.setAutoFilenameOnCapture(Environment.getAutoFilenameOnCapture());
			optionsDialog.setGraphUpdate(Environment.getGraphUpdate());
			optionsDialog.setTextUpdate(Environment.getTextUpdate());
			String portID = Environment.getPortID();
			int portInt = -1;
			try
			{
				// Integer.parseInt(null) also throws NumberFormatException, so a null port ID
				// reaches the checks below with portInt at -1.
				portInt = Integer.parseInt(portID);
			}
			catch (NumberFormatException nfe)
			{
				portInt = -1;
			}
			// There are three cases. A null ID gives an empty list. An ID that parses to anything
			// but -1 gives a one-entry list. Any other ID picks from the valid serial ports, for
			// example "COM3" in [COM1, COM3] selects index 1, and an ID not in the list selects
			// index 0. A port ID of "-1" parses to -1 and takes the serial-port branch.
			if (portID == null)
			{
				optionsDialog.setPortList(null,-1);
			}
			else if (portInt != -1)
			{
				// numeric port ID: offer only that port
				ArrayList tmpList = new ArrayList();
				tmpList.add(portID);
				optionsDialog.setPortList(tmpList,0);
			}
			else
			{
				ArrayList tmpList = Environment.getValidSerialPortIDs();
				int selectedIndex = 0;
				if (tmpList.contains(portID))
				{
					selectedIndex = tmpList.indexOf(portID);
				}
				optionsDialog.setPortList(tmpList,selectedIndex);
			}
			// Any ECU ID with a 2G bit set shows as 2G. The values written back (ALL_2G_ECU_IDS for
			// 2G, ALL_1G_ECU_IDS for 1G) keep that test consistent.
			if ((Environment.getSelectedECUID() & ECUMap.ALL_2G_ECU_IDS) != 0)
			{
				optionsDialog.setECUTypeSelection("2G");
			}
			else
			{
				optionsDialog.setECUTypeSelection("1G");
			}

			// Read before show() so that a port change made in the dialog can be detected after
			// OK.
			String origPort = optionsDialog.getSelectedPort();

			optionsDialog.show();
			if (optionsDialog.getCloseValue() != JOptionPane.OK_OPTION)
			{
				return;
			}

			Environment.setAutoframeOnCapture(optionsDialog.getAutoframeOnCapture());
			Environment.setAutoNotesOnCapture(optionsDialog.getAutoNotesOnCapture());
			Environment.setAutoECUCache(optionsDialog.getAutoECUCache());
			Environment.setBlankOnCapture(optionsDialog.getBlankOnCapture());
			Environment.setAutoFilenameOnCapture(optionsDialog.getAutoFilenameOnCapture());
			Environment.setGraphUpdate(optionsDialog.getGraphUpdate());
			Environment.setTextUpdate(optionsDialog.getTextUpdate());
			Environment.setPortID(optionsDialog.getSelectedPort());
			if (optionsDialog.getECUTypeSelection().equals("2G"))
			{
				Environment.setSelectedECUID(ECUMap.ALL_2G_ECU_IDS);
			}
			else
			{
				Environment.setSelectedECUID(ECUMap.ALL_1G_ECU_IDS);
			}
			// Applied at once so the panel picks up new intervals without a restart.
			gphPanel.setGraphUpdateInterval(Environment.getGraphUpdateInt());
			gphPanel.setUpdateInterval(Environment.getTextUpdateInt());
			// A changed port takes the ECU offline. Any failure there is ignored, so the settings
			// already stored still apply.
			if (origPort != null && !origPort.equals(optionsDialog.getSelectedPort()))
			{
				try
				{
					Environment.getECU().setOnline(false);
				}
				catch (Throwable t)
				{
				}
			}
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * The dialog is bound to the first panel passed in, and later calls reuse it even if another
	 * panel is given.
	 */
	synchronized void doFind(GraphPanel gphPanel)
	{
		if (findDialog == null)
		{
			findDialog = new FindDialog(parentFrame,gphPanel);
		}
		
		try
		{
			findDialog.show();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Before any search has run, a fresh dialog is built and shown. Otherwise the last search
	 * repeats, reporting "Not found" on a miss and showing a message when the stored search value
	 * is not a number.
	 */
	synchronized void doFindNext(GraphPanel gphPanel)
	{
		if (findDialog == null || findDialog.isFirstFind())
		{
			findDialog = new FindDialog(parentFrame,gphPanel);
			
			try
			{
				findDialog.show();
			}
			catch (Throwable e)
			{
				Debug.logException(e);
				JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else
		{
			try
			{
				if (!findDialog.findNext())
				{
					JOptionPane.showMessageDialog(parentFrame,"Not found","Not found",JOptionPane.PLAIN_MESSAGE);
				}
			}
			catch (NumberFormatException nfe)
			{
				JOptionPane.showMessageDialog(parentFrame,"Error: value entered in Find dialog is not a number","FAILED",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Like the other command methods below, this creates its command thread once and then calls
	 * doWork on the same instance each time.
	 */
	synchronized void doDTC()
	{
		if (dtcCommandThread == null)
		{
			dtcCommandThread = new DTCCommandThread(parentFrame);
		}
		dtcCommandThread.doWork();
	}
	DTCCommandThread dtcCommandThread = null;

	ScaleDialog scaleDialog;

	/**
	 * The panel is handed to the dialog before show(). On OK the panel's width becomes the
	 * dialog's microsecond value.
	 */
	synchronized void doScale(GraphPanel gphPanel)
	{
		if (scaleDialog == null)
		{
			scaleDialog = new ScaleDialog(parentFrame);
		}
		
		try
		{
			scaleDialog.setGraphPanel(gphPanel);
			scaleDialog.show();
			if (scaleDialog.getCloseValue() != JOptionPane.OK_OPTION)
			{
				// On cancel, the panel's stored width is set again from its own value.
				gphPanel.setLastXWidth(gphPanel.getLastXWidth());
				return;
			}

			gphPanel.setLastXWidth(scaleDialog.getMicroseconds());
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e,"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	public synchronized void doValues()
	{
		if (valuesCommandThread == null)
		{
			valuesCommandThread = new DisplayValuesCommandThread(parentFrame);
		}
		valuesCommandThread.doWork();
	}
	DisplayValuesCommandThread valuesCommandThread = null;

	/**
	 * The transforms below act on the singleton dataset. This group reports e.getMessage() or
	 * e.toString() in the error dialog.
	 */
	synchronized void doAutoFrame()
	{
		try
		{
			Dataset.getInstance().autoFrame();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e.getMessage(),"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	synchronized void doSmoothRPM()
	{
		try
		{
			Dataset.getInstance().smoothRPM();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e.getMessage(),"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	synchronized void doNormalizeTime()
	{
		try
		{
			Dataset.getInstance().normalizeTime();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e.toString(),"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	synchronized void doNormalizeRPM()
	{
		try
		{
			Dataset.getInstance().normalizeRPM();
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e.toString(),"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Rebuilds the display list for the dataset's ECU ID. Current displays come first, in their
	 * current order, matched by name. Then the remaining valid, non-raw displays that are not on
	 * the ignore list are added. For example, current [B, A] and all [A, B, C, D], with D raw,
	 * gives [B, A, C].
	 */
	synchronized void doDisplayAll()
	{
		try
		{
			Dataset dataset = Dataset.getInstance();
			Calcset calcset = Calcset.getInstance();

			TOC datasetTOC = dataset.getTOC();
			DisplayDesc[] allDescs = DisplayDesc.getDisplayDescs(datasetTOC.getECUID());
			// The flags are indexed like allDescs, and this copy is changed below to mark displays
			// already used.
			boolean[] validDescs = DisplayDesc.getValidDisplayDescs(datasetTOC);
			ArrayList ignoreList = CalcProps.getDisplayIgnoreItems();
			DisplayDesc[] currentDescs = calcset.getDisplayDescs();
			ArrayList list = new ArrayList();
			
			for (int currentIndex = 0; currentIndex < currentDescs.length; currentIndex++)
			{
				DisplayDesc currentDesc = currentDescs[currentIndex];
				for (int allIndex = 0; allIndex < allDescs.length; allIndex++)
				{
					DisplayDesc allDesc = allDescs[allIndex];
					// A current display with no valid match for this dataset is dropped from the
					// new list.
					if (validDescs[allIndex] && currentDesc.getName().equals(allDesc.getName()))
					{
						list.add(allDesc);
						// prevent the same display from being added twice
						validDescs[allIndex] = false;
						break;
					}
				}
			}

// add the remaining valid, non-raw displays
			for (int allIndex = 0; allIndex < allDescs.length; allIndex++)
			{
				DisplayDesc allDesc = allDescs[allIndex];
				if (validDescs[allIndex] && !allDesc.isRaw())
				{
					// Ignore keys use underscores for spaces, so "Boost Temp" is checked as
					// "Boost_Temp". Only this second pass consults the ignore list, so a display
					// already shown stays even if it is listed.
					String descKey = allDesc.getName().replace(' ', '_');
					//skip displays on the ignore list
					if (!ignoreList.contains(descKey))
					{
						list.add(allDesc);
					}
				}
			}

			DisplayDesc[] goodDescs = new DisplayDesc[list.size()];
			list.toArray(goodDescs);

// Change the displays to the ones in the specified order
			calcset.setDisplayDescs(goodDescs);
		}
		catch (Throwable e)
		{
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,"Failed: " + e.toString(),"FAILED",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns -1, 0 or 1 by the sign of val, for example sign(-7) is -1 and sign(0) is 0.
	 */
	static final int sign(int val)
	{
		if (val < 0)
		{
			return -1;
		}
		else if (val > 0)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	public synchronized void doCapturedValues()
	{
		if (ecuDataCommandThread == null)
		{
			ecuDataCommandThread = new ECUCapturedValuesCommandThread(parentFrame);
		}
		ecuDataCommandThread.doWork();
	}
	ECUCapturedValuesCommandThread ecuDataCommandThread = null;

	synchronized void doTiming()
	{
		if (timingCommandThread == null)
		{
			timingCommandThread = new TimingCommandThread(parentFrame);
		}
		timingCommandThread.doWork();
	}

	TimingCommandThread timingCommandThread = null;

	synchronized void doFuel()
	{
		if (fuelCommandThread == null)
		{
			fuelCommandThread = new FuelCommandThread(parentFrame);
		}
		fuelCommandThread.doWork();
	}
	FuelCommandThread fuelCommandThread = null;

	synchronized void doMAFComp()
	{
		if (mafCompCommandThread == null)
		{
			mafCompCommandThread = new MAFCompCommandThread(parentFrame);
		}
		mafCompCommandThread.doWork();
	}
	MAFCompCommandThread mafCompCommandThread = null;

	synchronized void doOffline()
	{
		if (offlineCommandThread == null)
		{
			offlineCommandThread = new CommandThread(parentFrame)
			{		
				public boolean getData() throws Exception
				{
					// The menu item's text picks the direction: "Online" sets the ECU online, and
					// any other text sets it offline.
					Environment.getECU().setOnline(
							parentFrame.miOffline.getText().equals("Online"));
					return false;
				}

				public boolean doSwing() throws Exception	{return false;}
                public void pushData() throws Exception	{}
			};
		}
		offlineCommandThread.doWork();
	}
	CommandThread offlineCommandThread = null;

	synchronized void doLoadAllECU()
	{
		if (loadAllCommandThread == null)
		{
			loadAllCommandThread = new CommandThread(parentFrame)
			{		
				public boolean getData() throws Exception
				{
					// Reads everything from the ECU on the command thread rather than on the
					// caller's thread.
					Environment.getECU().fetchAll();
					return false;
				}

				public boolean doSwing() throws Exception	{return false;}
				
                public void pushData() throws Exception {}
			};
		}
		loadAllCommandThread.doWork();
	}
	CommandThread loadAllCommandThread = null;

	synchronized void doCachePush()
	{
		if (pushCommandThread == null)
		{
			pushCommandThread = new CommandThread(parentFrame)
			{		
				public boolean getData() throws Exception
				{
					// Sends the ECU cache contents back to the ECU on the command thread.
					Environment.getECU().pushAllCache();
					return false;
				}

				public boolean doSwing() throws Exception	{return false;}
				
                public void pushData() throws Exception {}
			};
		}
		pushCommandThread.doWork();
	}
	CommandThread pushCommandThread = null;

	synchronized void doStream()
	{
		if (streamCommandThread == null)
		{
			streamCommandThread = new CommandThread(parentFrame)
			{		
				public boolean getData() throws Exception
				{
					// "Stream On" starts a capture with a null argument, and any other text stops
					// the running capture.
					if (parentFrame.miStream.getText().equals("Stream On"))
					{
						Dataset.getInstance().startCapture(null);
					}
					else
					{
						Dataset.getInstance().stopCapture();
					}
					
					return false;
				}

				public boolean doSwing() throws Exception	{return false;}
				
                public void pushData() throws Exception {}
			};
		}
		streamCommandThread.doWork();
	}
	CommandThread streamCommandThread = null;

   synchronized void doRPMs()
	{
		if (rpmsCommandThread == null)
		{
			rpmsCommandThread = new RPMSCommandThread(parentFrame);
		}
		rpmsCommandThread.doWork();
	}
	RPMSCommandThread rpmsCommandThread = null;

	synchronized void doTPS()
	{
		if (tpsCommandThread == null)
		{
			tpsCommandThread = new TPSCommandThread(parentFrame);
		}
		tpsCommandThread.doWork();
	}
	TPSCommandThread tpsCommandThread = null;

	synchronized void doALS()
	{
		if (alsCommandThread == null)
		{
			alsCommandThread = new ALSCommandThread(parentFrame);
		}
		alsCommandThread.doWork();
	}
	ALSCommandThread alsCommandThread = null;

	synchronized void doKnock()
	{
		if (knockCommandThread == null)
		{
			knockCommandThread = new KnockCommandThread(parentFrame);
		}
		knockCommandThread.doWork();
	}
	KnockCommandThread knockCommandThread = null;

	synchronized void doN2O()
	{
		if (n2oCommandThread == null)
		{
			n2oCommandThread = new N2OCommandThread(parentFrame);
		}
		n2oCommandThread.doWork();
	}
	N2OCommandThread n2oCommandThread = null;

	synchronized void doDash()
	{
		if (dashCommandThread == null)
		{
			dashCommandThread = new DashCommandThread(parentFrame);
		}
		dashCommandThread.doWork();
	}
	DashCommandThread dashCommandThread = null;

	synchronized void doMisc()
	{
		if (miscCommandThread == null)
		{
			miscCommandThread = new MiscCommandThread(parentFrame);
		}
		miscCommandThread.doWork();
	}
	MiscCommandThread miscCommandThread = null;

	/**
	 * The main frame, used as the parent of every dialog and command thread.
	 */
	protected MainFrameJFC parentFrame;

// A vector of Entry subroutine handlers.
	protected Vector pendingQ = new Vector();

// The main run method
	public synchronized void run()
	{
		// Counts consecutive failures of wait(). It is reset after each successful wake.
		int exceptCnt = 0;
		while(true)
		{
			try
			{
// Wait until told to run
				wait();
			}
			catch (Throwable t)
			{
// Give up after repeated failures
				if (++exceptCnt > 3)
				{
					t.printStackTrace();
					System.err.println("CommandHandler exception count exceeded.");
					System.exit(1);
				}
				continue;
			}
			exceptCnt = 0;

// Loop through all Entry's and call the Entry subroutine
			for (Enumeration e = pendingQ.elements() ; e.hasMoreElements() ; )
			{
				Entry entry = (Entry) e.nextElement();
				// Entries run on this thread while it holds the monitor, so no do* method runs at
				// the same time. An exception from callMe is not caught here and leaves run.
				entry.callMe(entry.parms);
			}

// Reset the Entry collection
			pendingQ.setSize(0);
		}
	}

// A subroutine (to be handled in various places)
	private interface subroutine
	{
		/**
		 * Receives the parameter table stored with its Entry, which is null when the no-argument
		 * constructor was used.
		 */
		public void callMe(Hashtable parms);
	}

// A queued subroutine together with its parameters
	private abstract class Entry implements subroutine
	{
		Hashtable parms;

		public Entry()
		{
			this.parms = null;
		}

		public Entry(Hashtable parms)
		{
			this.parms = parms;
		}
	}

	/**
	 * Sets the cursor on the component's root window. A null component or root does nothing.
	 */
	static void setCursor(Component comp, Cursor cursor)
	{
		if (comp != null)
		{
			comp = SwingUtilities.getRoot(comp);
			if (comp != null)
			{
				comp.setCursor(cursor);
			}
		}
	}

	public MainFrameJFC getParentFrame()
	{
		return parentFrame;
	}
}
