/*
 * Builds the application's main window: a menu bar on top, a card panel in the center that
 * switches between the graph and a blank view, and a bottom strip holding the notes and capture
 * panels plus an LED. Most menu items share one listener that calls doMenuAction, which picks the
 * action by comparing the event source with each item field and then calls the CommandHandler,
 * Dataset, ECU or CapturePanel. Each menu's MenuListener recomputes which items are enabled every
 * time the menu opens, based on the ECU streaming and online state and on what data is held. The
 * frame listens to Dataset and ECU events to keep the stream label, the view and the titles
 * current, and it stores its size and position in Environment as they change. setVisible first
 * loads any file given to setInitialFilename, so that call must come before the frame is shown.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.ecucomm.ECUMap;
import com.daldeno.dsmlink.event.DatasetEvent;
import com.daldeno.dsmlink.event.DatasetListener;
import com.daldeno.dsmlink.event.ECUEvent;
import com.daldeno.dsmlink.event.ECUListener;
import com.daldeno.dsmlink.gui.CapturePanel;
import com.daldeno.dsmlink.gui.GraphPanel;
import com.daldeno.dsmlink.gui.LED;
import com.daldeno.dsmlink.gui.LEDManager;
import com.daldeno.dsmlink.gui.QuickNotesPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * This is the main class. It is derived from JFrame, and aside from building
 * the internal windows etc. it is responsible for reacting to menu input. That
 * is, when a user initiates a menu action (e.g. clicks upon some menu), this
 * class passes the event on to its command handler.
 */
public class MainFrameJFC extends JFrame implements DatasetListener, ECUListener, ComponentListener {
	/**
	 * Shown in the window title built by resetTitle.
	 */
	public static final String VERSION_TEXT = "v2.5.2.16";
	/**
	 * Non-null, so resetTitle shows it in the title whenever the dataset has no filename.
	 */
	static final String BUILDDATE = "build date 2005-09-29";
	public static final String MAC_INFO = " (Mac v0.7b)";

	/**
	 * Holds this frame so the anonymous listeners can use it as the parent of their dialogs.
	 */
	JFrame parentFrame;

	public MainFrameJFC() {
		super();

		parentFrame = this;

		// buildCPanel must run before buildMenu, because buildMenu calls showGraphPanel, which
		// uses cLayout, cPanel and gphPanel. buildSPanel sets cPane and capturePanel.
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add("South", buildSPanel());
		mainPanel.add("Center", buildCPanel());
		mainPanel.add("North", buildMenu());

		getContentPane().add("Center", mainPanel);

		resetTitle();
		// pack lays out the components first; setSize then replaces the packed size with the size
		// stored in Environment from the last session.
		pack();
		// lastSize is the reference that the activation listener and componentResized compare
		// against.
		lastSize = Environment.getLastFrameSize();
		setSize(lastSize);
		setLocation(Environment.getLastFrameLocation());
		//notify us when the main window closes
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				MainFrameJFC.this.setVisible(false);
				MainFrameJFC.this.dispose();
				System.exit(0);
			}
		});
		// These registrations route dataset and ECU events to datasetChanged and ecuChanged for
		// the rest of the frame's life.
		Dataset.getInstance().addDatasetListener(this);
		Environment.getECU().addECUListener(this);
		addComponentListener(this);
		// On the first activation, the difference between the stored size and the size the frame
		// actually got is recorded. For example, stored 800x600 and actual 790x580 give adjSize
		// 10x20, and componentResized adds that back before saving.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				if (!activated) {
					Dimension currSize = getSize();
					if (!currSize.equals(lastSize)) {
						adjSize = new Dimension(lastSize.width - currSize.width, lastSize.height - currSize.height);
					}
					activated = true;
				}
			}
		});

	}

	/**
	 * Nothing to do when the frame is hidden.
	 */
	public void componentHidden(ComponentEvent evt) {
	}

	/**
	 * Every move overwrites the stored frame location, with no check for change.
	 */
	public void componentMoved(ComponentEvent evt) {
		Environment.setLastFrameLocation(getLocation());
	}

	/**
	 * Stays false until the first activation, so resizes caused by pack and setSize during
	 * construction are not saved.
	 */
	boolean activated = false;
	/**
	 * Set in buildSPanel and cleared on the first show, so the divider is positioned only once.
	 */
	JSplitPane cPane;
	JPanel cPanel;
	CardLayout cLayout;
	JPanel blankPanel;
	GraphPanel gphPanel;

	/**
	 * Saves the frame size after the first activation. With adjSize 10x20, resizing to 900x700
	 * stores 910x720, so the next session asks for a size that comes out at 900x700 again.
	 */
	public void componentResized(ComponentEvent evt) {
		if (!activated) return;
		Dimension currSize = getSize();
		if (adjSize != null) {
			// compensate for the size difference seen on first activation
			currSize.width += adjSize.width;
			currSize.height += adjSize.height;
		}
		// The size is stored only when it differs from the last stored value, which avoids
		// redundant writes for repeated events of the same size.
		if (!currSize.equals(lastSize)) {
			Environment.setLastFrameSize(currSize);
			lastSize = currSize;

		}
	}

	/**
	 * A proportional divider location has no effect until the split pane is on screen, so it is
	 * set here rather than in buildSPanel. Nulling cPane makes later show events skip this step,
	 * which keeps any divider position the user chose.
	 */
	public void componentShown(ComponentEvent evt) {
		if (cPane != null) {
			cPane.setDividerLocation(0.35);
		}
		cPane = null;
	}

	/**
	 * Creates capturePanel, which doMenuAction later uses for Capture. It relies on handler, which
	 * is set by its field initializer before the constructor body runs.
	 */
	private Component buildSPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		capturePanel = new CapturePanel(this);
		QuickNotesPanel notesPanel = new QuickNotesPanel(this, handler);

		cPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, notesPanel, capturePanel);
		cPane.setDividerSize(8);
		LED led = new LED();
		// The LEDManager is constructed with the LED and no reference to it is kept here.
		new LEDManager(led);
		panel.add(led, BorderLayout.EAST);
		panel.add(cPane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * The card names must match the strings used in showGraphPanel and showBlankPanel, or
	 * cLayout.show does nothing.
	 */
	private Component buildCPanel() {
		cLayout = new CardLayout();
		cPanel = new JPanel(cLayout);
		blankPanel = new JPanel();
		gphPanel = new GraphPanel(handler);
		cPanel.add(gphPanel, "GraphPanel");
		cPanel.add(blankPanel, "BlankPanel");
		cLayout.show(cPanel, "GraphPanel");

		return cPanel;
	}

	private Component buildMenu() {
		// A single listener serves most items, so each new item that uses it also needs a branch
		// in doMenuAction.
		final ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doMenuAction(e);
			}
		};

		JMenuBar menubar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		miOpen = addMenuItem("Open...", true, fileMenu);
		miOpen.setMnemonic('O');
		miOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
		miOpen.addActionListener(menuListener);
		miExport = addMenuItem("Export...", false, fileMenu);
		miExport.setMnemonic('E');
		miExport.addActionListener(menuListener);
		miSave = addMenuItem("Save", false, fileMenu);
		miSave.setMnemonic('S');
		miSave.addActionListener(menuListener);
		miSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
		miSaveAs = addMenuItem("Save As...", false, fileMenu);
		miSaveAs.setMnemonic('A');
		miSaveAs.addActionListener(menuListener);
		miClose = addMenuItem("Close", false, fileMenu);
		miClose.setMnemonic('C');
		miClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
		miClose.addActionListener(menuListener);
		miExit = addMenuItem("Exit", true, fileMenu);
		miExit.setMnemonic('x');
		miExit.addActionListener(menuListener);
		// Recomputed on every open. While streaming, all of Open, Export, Save, Save As and Close
		// are disabled. Otherwise Open is always enabled, the others need data, and Save also
		// needs a filename, so unsaved data offers only Save As. Exit is never changed.
		fileMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				boolean isStream = Environment.getECU().isStreaming();
				boolean hasData = Dataset.getInstance().hasData();
				miOpen.setEnabled(!isStream);
				miExport.setEnabled(!isStream && hasData);
				miSave.setEnabled(!isStream && hasData && Dataset.getInstance().getFilename() != null);
				miSaveAs.setEnabled(!isStream && hasData);
				miClose.setEnabled(!isStream && hasData);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		menubar.add(fileMenu);

		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic('E');
		miCut = addMenuItem("Cut", false, editMenu);
		miCopy = addMenuItem("Copy", false, editMenu);
		miPaste = addMenuItem("Paste", false, editMenu);
		editMenu.addSeparator();
		miProperties = addMenuItem("Notes...", true, editMenu);
		miProperties.setMnemonic('N');
		miProperties.addActionListener(menuListener);
		miDefaultProperties = addMenuItem("Default notes...", true, editMenu);
		miDefaultProperties.setMnemonic('D');
		miDefaultProperties.addActionListener(menuListener);
		miFind = addMenuItem("Find...", true, editMenu);
		miFind.setMnemonic('F');
		miFind.addActionListener(menuListener);
		miFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
		miFindNext = addMenuItem("Find Next", true, editMenu);
		miFindNext.setMnemonic('N');
		miFindNext.addActionListener(menuListener);
		miFindNext.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		miOptions = addMenuItem("Options", true, editMenu);
		miOptions.setMnemonic('O');
		miOptions.addActionListener(menuListener);

		menubar.add(editMenu);

		// Only Notes, Default notes and Options depend on streaming. Find and Find Next keep the
		// enabled state they were created with.
		editMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				boolean isStream = Environment.getECU().isStreaming();
				miProperties.setEnabled(!isStream);
				miDefaultProperties.setEnabled(!isStream);
				miOptions.setEnabled(!isStream);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});

		displayMenu = new JMenu("Display");
		displayMenu.setMnemonic('D');
		ButtonGroup group = new ButtonGroup();
		miGraph = addRadioMenuItem("Graph", true, displayMenu);
		miGraph.setMnemonic('G');
		miBlank = addRadioMenuItem("Blank", true, displayMenu);
		miBlank.setMnemonic('B');
		group.add(miGraph);
		group.add(miBlank);
		// Switches the center card when a Display radio item is chosen. lastSelected stops a
		// re-click of the current item from redoing the switch, and removeOldBtns turns the graph
		// off before leaving the graph view.
		ActionListener viewListener = new ActionListener() {
			Object lastSelected = miGraph; // initial value, should match the one actually selected

			public void actionPerformed(ActionEvent e) {
				if (lastSelected == e.getSource()) return; // already selected
				removeOldBtns();
				if (e.getSource() == miGraph) showGraphPanel();
				else if (e.getSource() == miBlank) showBlankPanel();
				lastSelected = e.getSource();
			}

			private void removeOldBtns() {
				if (lastSelected == miGraph) hideGraphPanel();
			}

		};
		miBlank.addActionListener(viewListener);
		miGraph.addActionListener(viewListener);

		displayMenu.addSeparator();

		miScale = addMenuItem("Scale...", true, displayMenu);
		miScale.setMnemonic('S');
		miScale.addActionListener(menuListener);
		miValues = addMenuItem("Values...", true, displayMenu);
		miValues.setMnemonic('V');
		miValues.addActionListener(menuListener);
		miValues.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));

		displayMenu.addSeparator();

		miAutoFrame = addMenuItem("Autoframe", true, displayMenu);
		miAutoFrame.setMnemonic('A');
		miAutoFrame.addActionListener(menuListener);

		miSmoothRPM = addMenuItem("Smooth RPM", true, displayMenu);
		miSmoothRPM.setMnemonic('S');
		miSmoothRPM.addActionListener(menuListener);

		miNormalizeTime = addMenuItem("Normalize time", true, displayMenu);
		miNormalizeTime.setMnemonic('m');
		miNormalizeTime.addActionListener(menuListener);

		miNormalizeRPM = addMenuItem("Normalize RPM", true, displayMenu);
		miNormalizeRPM.setMnemonic('r');
		miNormalizeRPM.addActionListener(menuListener);

		miClipStart = addMenuItem("Clip to start", true, displayMenu);
		miClipStart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK));
		// The clip and toggle items call gphPanel directly instead of going through doMenuAction,
		// so they get no focus reset or repaint afterward.
		miClipStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gphPanel.deleteToStart();
			}
		});
		miClipEnd = addMenuItem("Clip to end", true, displayMenu);
		miClipEnd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK));
		miClipEnd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gphPanel.deleteToEnd();
			}
		});

		displayMenu.addSeparator();

		miDisplayAll = addMenuItem("Display all", true, displayMenu);
		miDisplayAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		miDisplayAll.addActionListener(menuListener);
		miDeselectBoxes = addMenuItem("Toggle default set", true, displayMenu);
		miDeselectBoxes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
		miDeselectBoxes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gphPanel.setDefaultBoxes(!gphPanel.areDefaultBoxes());
			}
		});

		// Selecting the radio item and turning the graph on here makes the visible card, the radio
		// state and viewListener's initial lastSelected all agree.
		miGraph.setSelected(true);
		showGraphPanel();

		// Everything in this menu needs the graph turned on and no streaming. The items that act
		// on data also need calcset data.
		displayMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				boolean isStream = Environment.getECU().isStreaming();
				boolean calcsetHasData = Calcset.getInstance().hasData();
				// If either normalization has been applied, both normalize items are disabled.
				boolean isNormalized = Dataset.getInstance().isTimeNormalized() || Dataset.getInstance().isRPMNormalized();
				boolean graphPanelOn = gphPanel.isOn();
				// graphIdle needs only the graph panel on and no streaming. graphDataIdle
				// also needs calcset data.
				boolean graphDataIdle = graphPanelOn && calcsetHasData && !isStream;
				boolean graphIdle = graphPanelOn && !isStream;

				miScale.setEnabled(graphIdle);
				miValues.setEnabled(graphIdle);
				miAutoFrame.setEnabled(graphDataIdle);
				miSmoothRPM.setEnabled(graphDataIdle);
				miNormalizeTime.setEnabled(graphDataIdle && !isNormalized);
				miNormalizeRPM.setEnabled(graphDataIdle && !isNormalized);
				miClipStart.setEnabled(graphDataIdle);
				miClipEnd.setEnabled(graphDataIdle);
				miDisplayAll.setEnabled(graphDataIdle);
				miDeselectBoxes.setEnabled(graphDataIdle);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});

		menubar.add(displayMenu);

		// Kept in mECU so datasetChanged and ecuChanged can change the menu title.
		JMenu ecuMenu = new JMenu("ECU");
		mECU = ecuMenu;
		ecuMenu.setMnemonic('C');
		// The field is named miOffline, but the item starts labelled Online. The ECU menu listener
		// relabels it to match the state, and the action is always handler.doOffline.
		miOffline = addMenuItem("Online", true, ecuMenu);
		miOffline.setMnemonic('O');
		miOffline.addActionListener(menuListener);
		miOffline.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));

		ecuMenu.addSeparator();

		miTiming = addMenuItem("Timing...", true, ecuMenu);
		miTiming.setMnemonic('T');
		miTiming.addActionListener(menuListener);
		miTiming.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

		miFuel = addMenuItem("Fuel...", true, ecuMenu);
		miFuel.setMnemonic('F');
		miFuel.addActionListener(menuListener);
		miFuel.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));

		miMAFComp = addMenuItem("Airflow...", true, ecuMenu);
		miMAFComp.setMnemonic('A');
		miMAFComp.addActionListener(menuListener);

		miRPMs = addMenuItem("RPMs...", true, ecuMenu);
		miRPMs.setMnemonic('R');
		miRPMs.addActionListener(menuListener);

		miTPS = addMenuItem("TPS...", true, ecuMenu);
		miTPS.setMnemonic('P');
		miTPS.addActionListener(menuListener);

		miALS = addMenuItem("Antilag...", true, ecuMenu);
		miALS.setMnemonic('l');
		miALS.addActionListener(menuListener);

		miKnock = addMenuItem("Knock...", true, ecuMenu);
		miKnock.setMnemonic('K');
		miKnock.addActionListener(menuListener);

		miN2O = addMenuItem("Nitrous...", true, ecuMenu);
		miN2O.setMnemonic('N');
		miN2O.addActionListener(menuListener);

		miDash = addMenuItem("Dash...", true, ecuMenu);
		miDash.setMnemonic('h');
		miDash.addActionListener(menuListener);

		miMisc = addMenuItem("Miscellaneous...", true, ecuMenu);
		miMisc.setMnemonic('M');
		miMisc.addActionListener(menuListener);

		miDTC = addMenuItem("DTCs...", true, ecuMenu);
		miDTC.setMnemonic('D');
		miDTC.addActionListener(menuListener);

		// Each call pairs an item with the OR of the capability masks it covers. The ECU menu
		// listener uses these pairs to italicize items whose masks are absent from the ECU cache.
		addCacheBtn(miTiming, ECU.IGN_TABLE_V1_CAPABILITY_MASK);
		addCacheBtn(miFuel, ECU.FUEL_TABLE_V1_CAPABILITY_MASK);
		addCacheBtn(miMAFComp, ECU.MAF_COMP_V1_CAPABILITY_MASK | ECU.MAF_COMP_V2_CAPABILITY_MASK);
		addCacheBtn(miRPMs, ECU.RPM_CONTROL_V1_CAPABILITY_MASK | ECU.RPM_CONTROL_V2_CAPABILITY_MASK);
		addCacheBtn(miTPS, ECU.TPS_V1_CAPABILITY_MASK);
		addCacheBtn(miALS, ECU.ALS_V1_CAPABILITY_MASK);
		addCacheBtn(miKnock, ECU.KNOCK_V1_CAPABILITY_MASK);
		addCacheBtn(miN2O, ECU.N2O_V1_CAPABILITY_MASK | ECU.N2O_V2_CAPABILITY_MASK);
		addCacheBtn(miDash, ECU.DASH_V1_CAPABILITY_MASK);
		addCacheBtn(miMisc, ECU.FAN_CONTROL_V1_CAPABILITY_MASK | ECU.MISC_BITS_V1_CAPABILITY_MASK | ECU.MISC_BITS_V2_CAPABILITY_MASK);

		ecuMenu.addSeparator();

		// Holds disk and ECU transfers of the configuration, plus the 1G/2G type choice.
		JMenu ecuLoadSaveMenu = new JMenu("Load/Save/Type");
		miECULoad = addMenuItem("Load from disk...", true, ecuLoadSaveMenu);
		miECULoad.addActionListener(menuListener);
		miECUSave = addMenuItem("Save to disk...", true, ecuLoadSaveMenu);
		miECUSave.addActionListener(menuListener);

		miClear = addMenuItem("Clear loaded config", true, ecuLoadSaveMenu);
		miClear.addActionListener(menuListener);
		miLoadAll = addMenuItem("Load from ECU", true, ecuLoadSaveMenu);
		miLoadAll.addActionListener(menuListener);
		miPush = addMenuItem("Save to ECU", true, ecuLoadSaveMenu);
		miPush.addActionListener(menuListener);
		ButtonGroup typeGroup = new ButtonGroup();
		ecuLoadSaveMenu.addSeparator();
		miType1GBtn = addRadioMenuItem("1G ECU", true, ecuLoadSaveMenu);
		miType2GBtn = addRadioMenuItem("2G ECU", true, ecuLoadSaveMenu);
		typeGroup.add(miType1GBtn);
		typeGroup.add(miType2GBtn);
		ecuMenu.add(ecuLoadSaveMenu);

		// Changes the selected ECU type only while offline. When the ECU is online, the radio
		// selection is put back from the stored ID and lastSelected is left unchanged.
		// lastSelected starts null, so the first click is always handled.
		ActionListener ecuTypeListener = new ActionListener() {
			Object lastSelected = null;

			public void actionPerformed(ActionEvent e) {
				if (lastSelected == e.getSource()) return; // already selected
				// the 2G bits of the ECU id mark a 2G ECU
				boolean selected2G = (Environment.getSelectedECUID() & ECUMap.ALL_2G_ECU_IDS) != 0;
				if (Environment.getECU().isOnline()) {
					JOptionPane.showMessageDialog(parentFrame, "Please go offline first (ECU->Offline)", "FAILED", JOptionPane.ERROR_MESSAGE);
					if (selected2G) miType2GBtn.setSelected(true);
					else miType1GBtn.setSelected(true);
				} else if (e.getSource() == miType1GBtn) {
					// The 1G IDs hold no 2G bit, so this ID reads back as 1G, and the ID set below
					// reads back as 2G.
					Environment.setSelectedECUID(ECUMap.ALL_1G_ECU_IDS);
					lastSelected = e.getSource();
				} else if (e.getSource() == miType2GBtn) {
					Environment.setSelectedECUID(ECUMap.ALL_2G_ECU_IDS);
					lastSelected = e.getSource();
				}
			}
		};

		miType1GBtn.addActionListener(ecuTypeListener);
		miType2GBtn.addActionListener(ecuTypeListener);
		ecuMenu.add(ecuLoadSaveMenu);

		miStream = addMenuItem("Stream On", true, ecuMenu);
		miStream.setMnemonic('S');
		miStream.addActionListener(menuListener);
		miStream.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));

		miCapture = addMenuItem("Capture", true, ecuMenu);
		miCapture.setMnemonic('C');
		miCapture.addActionListener(menuListener);
		miCapture.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));

		miCapturedValues = addMenuItem("Captured values...", true, ecuMenu);
		miCapturedValues.setMnemonic('v');
		miCapturedValues.addActionListener(menuListener);
		miCapturedValues.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));

		ecuMenu.addMenuListener(new MenuListener() {
			// The fonts are taken from miOffline on the first open instead of at build time, so
			// they match the font the item actually has when shown.
			Font standardFont = null, italicFont = null;

			public void menuSelected(MenuEvent e) {
				if (standardFont == null) {
					standardFont = miOffline.getFont();
					italicFont = standardFont.deriveFont(Font.ITALIC);
				}
				// Every item is reset to the standard font first, so an item that was italic last
				// time is cleared before the cache check runs again.
				miTiming.setFont(standardFont);
				miFuel.setFont(standardFont);
				miMAFComp.setFont(standardFont);
				miRPMs.setFont(standardFont);
				miTPS.setFont(standardFont);
				miALS.setFont(standardFont);
				miKnock.setFont(standardFont);
				miN2O.setFont(standardFont);
				miDash.setFont(standardFont);
				miMisc.setFont(standardFont);
				miDTC.setFont(standardFont);

				ECU ecu = Environment.getECU();
				// While streaming, only the Online/Offline, stream and capture items stay enabled,
				// showing their stop labels. All table, load/save and captured-values items are
				// disabled.
				if (ecu.isStreaming()) {
					miOffline.setText("Offline");
					miOffline.setEnabled(true);
					miStream.setText("Stream Off");
					miStream.setEnabled(true);
					miCapture.setText("Stop");
					miCapture.setEnabled(true);

					miTiming.setEnabled(false);
					miFuel.setEnabled(false);
					miMAFComp.setEnabled(false);
					miRPMs.setEnabled(false);
					miTPS.setEnabled(false);
					miALS.setEnabled(false);
					miKnock.setEnabled(false);
					miN2O.setEnabled(false);
					miDash.setEnabled(false);
					miMisc.setEnabled(false);
					miDTC.setEnabled(false);
					miECULoad.setEnabled(false);
					miECUSave.setEnabled(false);
					miClear.setEnabled(false);
					miLoadAll.setEnabled(false);
					miPush.setEnabled(false);
					miCapturedValues.setEnabled(false);
				} else {
					// When not streaming, the online state changes only the Online/Offline label.
					// Save to disk needs cache data, and Clear and Save to ECU need loaded data.
					boolean onLine = ecu.isOnline();
					boolean hasCacheData = ecu.hasCacheData();
					boolean hasLoadedData = ecu.isLoadedData();
					if (!onLine) {
						miOffline.setText("Online");
						miOffline.setEnabled(true);
					} else {
						miOffline.setText("Offline");
						miOffline.setEnabled(true);
					}
					miStream.setText("Stream On");
					miStream.setEnabled(true);
					miCapture.setText("Capture");
					miCapture.setEnabled(true);
					miTiming.setEnabled(true);
					miFuel.setEnabled(true);
					miMAFComp.setEnabled(true);
					miRPMs.setEnabled(true);
					miTPS.setEnabled(true);
					miALS.setEnabled(true);
					miKnock.setEnabled(true);
					miN2O.setEnabled(true);
					miDash.setEnabled(true);
					miMisc.setEnabled(true);
					miDTC.setEnabled(true);
					miECULoad.setEnabled(true);
					miECUSave.setEnabled(hasCacheData);
					miClear.setEnabled(hasLoadedData);
					miLoadAll.setEnabled(true);
					miPush.setEnabled(hasLoadedData);
					miCapturedValues.setEnabled(true);
					// Syncs the type radio items with the stored ECU ID each time the menu opens.
					if ((Environment.getSelectedECUID() & ECUMap.ALL_2G_ECU_IDS) != 0)
						miType2GBtn.setSelected(true);
					else
						miType1GBtn.setSelected(true);
					// A cache item turns italic only when none of its mask bits are in the ECU
					// cache mask. For example, RPMs uses both RPM control masks, so a cache mask
					// holding RPM_CONTROL_V1 keeps the item normal, while a cache mask holding only
					// FUEL_TABLE_V1 turns it italic. DTCs has no mask and is never italic.
					if (hasCacheData) {
						// cacheBtns and cacheMasks are index-aligned, so entry i of each describes
						// the same item.
						int cacheMask = ecu.getCacheMask();
						for (int i = 0; i < cacheBtns.length; i++) {
							if ((cacheMask & cacheMasks[i]) == 0)
								cacheBtns[i].setFont(italicFont);
						}
					}
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		menubar.add(ecuMenu);
		return menubar;

	}

	/**
	 * Parallel arrays filled by addCacheBtn, which keeps them the same length and in registration
	 * order.
	 */
	JMenuItem[] cacheBtns = null;
	int[] cacheMasks = null;

	/**
	 * Grows both arrays by one entry per call by copying. For example, the third call copies two
	 * entries into new arrays of length 3 and writes the new pair at index 2, so the ten calls in
	 * buildMenu leave ten entries.
	 */
	private void addCacheBtn(JMenuItem btn, int mask) {
		if (cacheBtns == null) {
			cacheBtns = new JMenuItem[1];
			cacheMasks = new int[1];
		} else {
			JMenuItem[] tmpBtns = new JMenuItem[cacheBtns.length + 1];
			int[] tmpMasks = new int[cacheBtns.length + 1];
			System.arraycopy(cacheBtns, 0, tmpBtns, 0, cacheBtns.length);
			System.arraycopy(cacheMasks, 0, tmpMasks, 0, cacheBtns.length);
			cacheBtns = tmpBtns;
			cacheMasks = tmpMasks;
		}
		cacheBtns[cacheBtns.length - 1] = btn;
		cacheMasks[cacheMasks.length - 1] = mask;
	}

	/**
	 * Shows the graph card and turns the graph on. The display menu's enabling reads isOn, so both
	 * steps matter.
	 */
	private void showGraphPanel() {
		cLayout.show(cPanel, "GraphPanel");
		gphPanel.turnOn();
	}

	/**
	 * Only turns the graph off. The visible card changes through a following showBlankPanel call.
	 */
	private void hideGraphPanel() {
		gphPanel.turnOff();
	}

	/**
	 * Changes only the card, so when it is called on capture start, the graph panel stays on
	 * behind the blank card.
	 */
	private void showBlankPanel() {
		cLayout.show(cPanel, "BlankPanel");
	}

	/**
	 * Creates a plain item with the given enabled state and appends it to the menu, in call order.
	 */
	private static JMenuItem addMenuItem(String name, boolean enabled, JMenu menu) {
		JMenuItem item = createMenuItem(name, enabled);
		menu.add(item);
		return item;
	}

	private static JMenuItem createMenuItem(String name, boolean enabled) {
		JMenuItem item = new JMenuItem(name);
		item.setEnabled(enabled);
		return item;
	}

	/**
	 * Same as addMenuItem, but creates a radio item. The caller adds it to a ButtonGroup.
	 */
	private static JRadioButtonMenuItem addRadioMenuItem(String name, boolean enabled, JMenu menu) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
		item.setEnabled(enabled);
		menu.add(item);
		return item;
	}

	/**
	 * Finds the action by comparing the source reference with each item field. A source that
	 * matches no branch skips straight to the focus reset and repaint. Open and Close request
	 * garbage collection after replacing or clearing the dataset, and Close resets the Dataset
	 * directly rather than through the handler.
	 */
	private void doMenuAction(ActionEvent e) {
		Object source = e.getSource();
		if (source == miOpen) {
			handler.doFileOpen();
			System.gc();
		} else if (source == miExport) handler.doFileExport(gphPanel);
		else if (source == miSave) handler.doFileSave();
		else if (source == miSaveAs) handler.doFileSaveAs();
		else if (source == miClose) {
			Dataset.getInstance().reset();
			System.gc();
		} else if (source == miExit) {
			// Ends the process at once, without the hide and dispose that windowClosing performs.
			System.exit(0);
		} else if (source == miOffline) handler.doOffline();
		else if (source == miStream) handler.doStream();
		else if (source == miCapture) {
			capturePanel.toggleCapture();
		} else if (source == miTiming) handler.doTiming();
		else if (source == miFuel) handler.doFuel();
		else if (source == miMAFComp) handler.doMAFComp();
		else if (source == miRPMs) handler.doRPMs();
		else if (source == miTPS) handler.doTPS();
		else if (source == miALS) handler.doALS();
		else if (source == miKnock) handler.doKnock();
		else if (source == miN2O) handler.doN2O();
		else if (source == miDash) handler.doDash();
		else if (source == miMisc) handler.doMisc();
		else if (source == miDTC) handler.doDTC();
		else if (source == miECULoad) handler.doECULoad();
		else if (source == miECUSave) handler.doECUSave();
		else if (source == miClear) Environment.getECU().resetLoadedData();
		else if (source == miLoadAll) handler.doLoadAllECU();
		else if (source == miPush) handler.doCachePush();
		else if (source == miCapturedValues) handler.doCapturedValues();
		else if (source == miScale) handler.doScale(gphPanel);
		else if (source == miValues) handler.doValues();
		else if (source == miAutoFrame) handler.doAutoFrame();
		else if (source == miSmoothRPM) handler.doSmoothRPM();
		else if (source == miNormalizeTime) handler.doNormalizeTime();
		else if (source == miNormalizeRPM) handler.doNormalizeRPM();
		else if (source == miDefaultProperties) handler.doDefaultProperties();
		else if (source == miFind) handler.doFind(gphPanel);
		else if (source == miFindNext) handler.doFindNext(gphPanel);
		else if (source == miProperties) {
			handler.doProperties();
		} else if (source == miOptions) handler.doOptions(gphPanel);
		else if (source == miDisplayAll) handler.doDisplayAll();
		// After every dispatched action, focus goes to the default component of the root pane's
		// focus cycle root (the root pane itself if it is one). Each null check skips this step
		// when there is no root pane, no cycle root or no default component.
		Container rootPane = getRootPane();
		if (rootPane != null) {
			Container nearestRoot =
					rootPane.isFocusCycleRoot() ? rootPane : rootPane.getFocusCycleRootAncestor();
			if (nearestRoot != null) {
				Component comp = nearestRoot.getFocusTraversalPolicy().getDefaultComponent(nearestRoot);
				if (comp != null) comp.requestFocus();
			}
		}
		// Repaints the frame after every action, whatever it changed.
		repaint();
	}


	JMenuItem miOpen, miExport, miSave, miSaveAs, miClose, miExit;
	JMenuItem miCut, miCopy, miPaste, miDefaultProperties, miFind,
			miFindNext, miProperties, miOptions;
	JMenu displayMenu;
	JRadioButtonMenuItem miBlank, miGraph; // GraphPanel
	JMenuItem miScale, miValues, miAutoFrame, miSmoothRPM, miNormalizeTime, miNormalizeRPM, miClipStart,
			miClipEnd, miDisplayAll, miDeselectBoxes;
	CapturePanel capturePanel;

	JMenu mECU;
	JMenuItem miOffline, miStream, miCapture, miTiming,
			miFuel, miMAFComp, miRPMs, miTPS, miALS,
			miKnock, miN2O, miDash, miMisc, miDTC, miECULoad, miECUSave, miClear,
	miLoadAll, miPush, miCapturedValues;
	JRadioButtonMenuItem miType1GBtn, miType2GBtn;

	/**
	 * CAPTURE_START switches the stream label to "Stream Off", and CAPTURE_STOP switches it back.
	 * With blank-on-capture set, they also swap between the blank and graph views; the graph view
	 * comes back only when Display > Graph is the chosen view. FILENAME_UPDATE only retitles.
	 * For any ID, the ECU menu title is refreshed from the loaded-data state.
	 */
	public void datasetChanged(DatasetEvent evnt) {
		if (evnt.getID() == DatasetEvent.CAPTURE_START) {
			miStream.setText("Stream Off");
			// Blank-on-capture hides the graph card for the length of the capture.
			if (Environment.getBlankOnCapture())
				showBlankPanel();
		} else if (evnt.getID() == DatasetEvent.CAPTURE_STOP) {
			miStream.setText("Stream On");
			if (Environment.getBlankOnCapture() && miGraph.isSelected())
				showGraphPanel();
		} else if (evnt.getID() == DatasetEvent.FILENAME_UPDATE) {
			resetTitle();
		}
		if (Environment.getECU().isLoadedData()) {
			mECU.setText("ECU/Logfile");
		} else {
			mECU.setText("ECU");
		}
	}

	/**
	 * Refreshes the title for any ECU event and applies the same ECU/Logfile label rule that
	 * datasetChanged uses.
	 */
	public void ecuChanged(ECUEvent evnt) {
		resetTitle();
		if (Environment.getECU().isLoadedData()) {
			mECU.setText("ECU/Logfile");
		} else {
			mECU.setText("ECU");
		}
	}

	/**
	 * The last frame size written to Environment, set in the constructor and updated only by
	 * componentResized.
	 */
	Dimension lastSize;

	/**
	 * Uses the dataset filename, or BUILDDATE when there is none. The text reads version, "- ",
	 * filename, then MAC_INFO; note the dash follows the version with no space before it.
	 */
	void resetTitle() {
		String filename = Dataset.getInstance().getFilename();
		if (filename == null) {
			if (BUILDDATE != null) filename = BUILDDATE;
			else filename = "<no filename>";
		}
		setTitle("DSMLink " + VERSION_TEXT + "- " + filename + MAC_INFO);
	}

	/**
	 * Null means the first activation found no mismatch, so componentResized saves sizes
	 * unchanged.
	 */
	Dimension adjSize = null;
	/**
	 * Field initializers run before the constructor body, so handler is already set when
	 * buildSPanel and buildCPanel pass it to their panels.
	 */
	CommandHandler handler = new CommandHandler(this);

	/**
	 * Loads any pending initial file before showing the frame. If the load throws anything, the
	 * error is logged and shown in a dialog, and the frame is never made visible. The finally
	 * block clears initialFilename, so later calls, including setVisible(false) on close, do not
	 * load again.
	 */
	public void setVisible(boolean visible) {
		try {
			if (initialFilename != null) {
				Dataset.getInstance().load(initialFilename);
				File initialFile = new File(initialFilename);
				String parentPath = initialFile.getParent();
				// A case-sensitive substring test, so any parent path containing "temp" or "tmp"
				// anywhere, such as a folder named tmpdata, is not remembered as the last load
				// directory.
				if (parentPath != null && parentPath.indexOf("temp") == -1 && parentPath.indexOf("tmp") == -1) //no temp dirs wanted
				{
					Environment.setLastLoadDirectory(parentPath);
				}
			}
		} catch (Throwable e) {
			Debug.logException(e);
			JOptionPane.showMessageDialog(parentFrame,
					"Failed: " + e,
					"FAILED", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			initialFilename = null;
		}
		//this happens at the end, so if exception, the frame is not displayed
		super.setVisible(visible);
	}

	/**
	 * Must be called before setVisible to take effect. setVisible consumes the name once and then
	 * clears it.
	 */
	void setInitialFilename(String _filename) {
		initialFilename = _filename;
	}

	/**
	 * Null unless set through setInitialFilename, and reset to null by setVisible after each load
	 * attempt.
	 */
	String initialFilename = null;
}
