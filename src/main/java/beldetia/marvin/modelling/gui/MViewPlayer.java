/*
 * Shows a molecule in a single-cell MViewPane window and animates it, taking whole molecules from
 * an Iterator (a file loader when started with file names) and coordinate frames from a registered
 * StructureStream such as molecular dynamics. run() is the producer loop on its own thread: it
 * pulls from the molecule iterator and the stream and passes each item to setMolecule or
 * updateMoleculeCoordinates, which block while paused, thin frames to the fps limit and post
 * "redraw" or "newMol" events. actionPerformed handles no event itself; every button, menu and
 * internal event is appended to actionQueue, and run() starts a thread built from
 * ActionPerformedQueue with this player. Threads coordinate only by polling shared flags (pause,
 * setMoleculeWaiting, waitingForNextMolecule, mainLoopWaiting, cancelled) in short sleep loops,
 * and many of these waits end once cancelled is set. Playback settings are read from and written
 * back to the pane's UserSettings.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Molecule player
 *
 */
public class MViewPlayer extends JFrame implements WindowListener, ActionListener, Runnable {
    private static final long serialVersionUID = 5339553544193745058L;

    /** Displayed molecule */
    Molecule m = null;

    /**
     * Graph invariants of the displayed molecule, one per atom, cached so
     * updateMoleculeCoordinates can tell whether an incoming molecule has the same structure; null
     * forces recomputation.
     */
    private int[] grInv = null;
    /**
     * Reusable buffer for the incoming molecule's invariants; reallocated only when its length no
     * longer matches grInv.
     */
    private int[] tmpGrInv = null;

    /**
     * Molecule stored by setMolecule just before it posts the "newMol" event; setMolecule then
     * polls until m matches it.
     */
    protected Molecule newMol = null;
    /**
     * Source of whole molecules; when it is set, init reserves slot 0 of the source lists for it.
     */
    protected Iterator molIterator = null;
    /**
     * Coordinate-frame source used by run(); each frame goes through updateMoleculeCoordinates,
     * and the stream is reseeded with a clone of the shown molecule when it runs dry or a new
     * molecule is taken.
     */
    protected StructureStream streamIterator = null;

    /** Contained MViewPane */
    MViewPane viewPane;

    /**
     * Must be assigned before any setter that persists a value, which is why init fetches it
     * before applying stored settings.
     */
    protected UserSettings viewPlayerSettings = null;
    private boolean showSettings = false;

    /**
     * Counter that shows frame number
     */
    int counter = 0;

    /**
     * Molecule panel of the pane; it is the source of the internal "redraw" and "newMol" events
     * and also forwards its own actions to this player.
     */
    protected MolPanel mP = null;

    /**
     * True if the MViewPlayer was cancelled.
     */
    private boolean cancelled = false;

    /**
     * When true, the paused player may run exactly one frame: setOneStepAllowed unpauses and the
     * next stepMade pauses again and clears it.
     */
    private boolean oneStepAllowed = false;

    /**
     * Read through isPause, which reports false once cancelled, so each loop waiting on isPause
     * ends on shutdown.
     */
    private boolean pause = false;

    /**
     * Per-atom x, y, z of the displayed molecule, sized [atomCount][3] by the constructors and
     * overwritten in place for each accepted frame.
     */
    double coordinates[][] = null;

    /**
     * Read through isActionLocked, which ignores it after cancellation.
     */
    private boolean actionLocked = false;

    /**
     * Set for a Next request: run() then takes a whole molecule from molIterator and swaps it in
     * with setMolecule instead of a coordinate update; the pause wait in updateMoleculeCoordinates
     * and the hold in nextDelay end early.
     */
    private boolean waitingForNextMolecule = false;

    /**
     * True while a setMolecule swap is in progress or reserved by SetMoleculeThred; meanwhile
     * run() idles, dummyCall skips every frame and a second setMolecule call throws.
     */
    private boolean setMoleculeWaiting = false;

    /**
     * Set by run() while it idles in its pause loop and cleared when it resumes; SetMoleculeThred
     * waits for it before requesting the next molecule.
     */
    private boolean mainLoopWaiting = false;

    /**
     * Events appended by actionPerformed under a lock on the Vector itself.
     */
    protected Vector actionQueue = null;

    /**
     * Time in milliseconds of the last shown frame or molecule; fpsDelay, nextDelay and dummyCall
     * all measure from it.
     */
    private long lastFrameTime = 0;

    /**
     * Length of the current run of frames skipped by dummyCall.
     */
    private int dummyDone = 0;
    protected File workingDirectory = null;
    /**
     * Set before init by the constructors that use a MoleculeLoader or no source, so the File menu
     * gets an "Add file" item.
     */
    private boolean openMenu = false;

    protected Vector fileNames = new Vector();
    /**
     * Selectable sources, kept parallel to sourceIteratorNames so index i of one belongs to entry
     * i of the other.
     */
    protected Vector sourceIteratorVector = null;
    protected Vector sourceIteratorNames = null;

    /**
     * Settings window created in run(); registerStructureStream calls its sourceSelectionChanged
     * once it exists.
     */
    protected MViewSettings settings = null;

    /**
     * Initial values of the fields below; init reapplies fps, dummy cycles and autoplay when
     * stored settings cannot be loaded. They are instance constants, not static.
     */
    public final double DEFAULT_FPS = 20.0;
    public final int DEFAULT_DUMMYCYCLES = 0;
    public final boolean DEFAULT_AUTOPLAY = false;
    public final double DEFAULT_NEXTDELAY = 1.0;

    private double fps = DEFAULT_FPS;
    /**
     * Frames that may be skipped in a row within one frame interval; 0 skips none, a negative
     * value skips until the interval has passed (see dummyCall).
     */
    private int dummyCycles = DEFAULT_DUMMYCYCLES;
    /**
     * When true, a newly set molecule plays at once and stays shown for nextDelay seconds.
     */
    boolean autoPlay = DEFAULT_AUTOPLAY;
    /**
     * Seconds a new molecule is held in autoplay before setMolecule returns.
     */
    private double nextDelay = DEFAULT_NEXTDELAY;

    private Canceller canceller = null;

    /**
     * Constructor.
     *
     */
    public MViewPlayer(final Iterator molIterator) {
        // The first molecule is taken here so init can show it and the coordinate buffer can be
        // sized; an empty iterator is rejected.
        if (molIterator.hasNext()) {
            this.molIterator = molIterator;
            m = (Molecule) molIterator.next();

            init();

            coordinates = new double[m.getAtomCount()][3];
        } else {
            throw new UnsupportedOperationException("Molecule iterator is empty...");
        }
    }

    public MViewPlayer(final String[] fileNames) {
        final MoleculeLoader mL = new MoleculeLoader(this, fileNames);
        mL.setCyclicMode(true);
        this.molIterator = mL;

        if (molIterator.hasNext()) {
            m = (Molecule) molIterator.next();

            openMenu = true;

            init();

            coordinates = new double[m.getAtomCount()][3];

            if (m != null && !m.isEmpty()) {
                // Registered after init because init creates the source lists; an empty first
                // molecule gets no dynamics source.
                registerStructureStream(new MD(m), "Molecular dynamics");
            }
        } else {
            throw new UnsupportedOperationException("Molecule iterator is empty...");
        }
    }

    /**
     * Constructor.
     *
     * @param m
     *            Molecule
     */
    public MViewPlayer(final Molecule m) {
        this.m = m;

        init();

        // After init, m is switched to the first molecule of the pane's first document, so later
        // coordinate updates go to the object the pane holds rather than to the argument.
        MDocument mD = viewPane.getDocuments()[0];

        this.m = mD.getAllMolecules()[0];

        coordinates = new double[m.getAtomCount()][3];
    }

    public MViewPlayer() {
        // Without a molecule init shows an empty Molecule labelled 0, and the File menu gets its
        // "Add file" item.
        openMenu = true;

        init();

        registerStructureStream(new MD(m), "Molecular dynamics");
    }

    /**
     * Registers the structure stream and its name.
     *
     * @param structureStream
     *            a {@link beldetia.marvin.modelling.gui.StructureStream StructureStream} instance
     * @param name
     *            the name of the structure stream
     * @see StructureStream
     */
    public void registerStructureStream(final StructureStream structureStream, final String name) {
        if (structureStream == null || name == null) {
            throw new NullPointerException("Cannot register null structure stream or name.");
        }

        // Must run after init, which creates both vectors; names and sources grow together.
        sourceIteratorVector.addElement(structureStream);

        sourceIteratorNames.addElement(name);

        if (settings != null) {
            settings.sourceSelectionChanged();
        }
    }

    /**
     * Initialize this MViewPlayer.
     *
     */
    private void init() {
        setTitle("MViewPlayer");
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(viewPane = new MViewPane());

        final JMenuBar menubar = new JMenuBar();

        this.setJMenuBar(menubar);

        JMenu menu;

        menubar.add(menu = new JMenu("File"));

        JMenuItem mi;
        JMenuItem miOpen;

        if (openMenu) {
            menu.add(miOpen = new JMenuItem("Add file"));
            miOpen.setActionCommand("open");
            miOpen.addActionListener(this);
        }

        menu.add(mi = new JMenuItem("Exit"));
        mi.setActionCommand("exit");
        mi.addActionListener(this);

        addWindowListener(this);

        // initCell must come before stored settings are applied, because doAction uses the pane's
        // buttons and actionQueue, both set up there.
        initCell();

        // With no molecule an empty one is shown and the label stays 0; otherwise the first
        // molecule counts as frame 1.
        if (m == null) {
            viewPane.setM(0, new Molecule());
        } else {
            ++counter;
            viewPane.setM(0, m);
        }

        viewPane.setL(0, Integer.toString(counter));

        lastFrameTime = System.currentTimeMillis();

        viewPlayerSettings = viewPane.getUserSettings();

        // Each stored value overrides the current one; a missing key keeps it. Play or Pause is
        // applied right after autoplay is read, so the play/pause button matches the loaded state.
        if (viewPlayerSettings.tryToLoad()) {
            String prop = null;
            final UserSettings propSet = viewPlayerSettings;

            System.err.println("User settings loaded successfully...");
            prop = propSet.get("viewPlayerAutoPlay");

            if (prop != null) {
                setAutoPlay(Boolean.valueOf(prop));
            }

            if (isAutoPlay()) {
                doAction("Play");
            } else {
                doAction("Pause");
            }

            prop = propSet.get("viewPlayerNextDelay");

            if (prop != null) {
                setNextDelay(Double.parseDouble(prop));
            }

            prop = propSet.get("viewLoadWorkingDir");

            if (prop != null) {
                setWorkingDirectory(prop);
            }

            prop = propSet.get("viewPlayerFPS");

            if (prop != null) {
                setFps(Double.parseDouble(prop));
            }

            prop = propSet.get("viewPlayerDummyCycles");

            if (prop != null) {
                setDummyCycles(Integer.parseInt(prop));
            }

            prop = propSet.get("viewPlayerShowSettings");

            if (prop != null) {
                setShowSettings(Boolean.valueOf(prop));
            }

            // Window geometry falls back to 600 by 600 at the origin for any missing key.
            int x = 0;
            int y = 0;
            int xSize = 600;
            int ySize = 600;

            prop = propSet.get("viewPlayerWindowX");

            if (prop != null) {
                x = Integer.parseInt(prop);
            }

            prop = propSet.get("viewPlayerWindowY");

            if (prop != null) {
                y = Integer.parseInt(prop);
            }

            prop = propSet.get("viewPlayerWindowWidth");

            if (prop != null) {
                xSize = Integer.parseInt(prop);
            }

            prop = propSet.get("viewPlayerWindowHeight");

            if (prop != null) {
                ySize = Integer.parseInt(prop);
            }

            this.setBounds(x, y, xSize, ySize);
        } else {
            System.err.println("User settings could not be loaded, using defaults.");
            // Reapplied through the setters so the defaults are written into the settings store.
            setFps(DEFAULT_FPS);
            setDummyCycles(DEFAULT_DUMMYCYCLES);
            setAutoPlay(DEFAULT_AUTOPLAY);
        }

        sourceIteratorVector = new Vector();
        sourceIteratorNames = new Vector();

        if (molIterator != null) {
            // Reserved slot for the molecule iterator: a null entry named "File" at index 0, so
            // registered streams start at index 1.
            sourceIteratorVector.insertElementAt(null, 0);

            final String loaderName = "File";

            sourceIteratorNames.insertElementAt(loaderName, 0);
        }
    }

    /**
     * Initialize the MViewPane cell.
     *
     */
    private void initCell() {
        final int cols = 1;
        final int rows = 1;
        final int actualVisibleRows = 1;
        String layout;
        final String params;

        // Cell layout and parameters for one molecule area, four buttons and one label; the cell0
        // string names the buttons Next, Pause, Step and Settings in that order.
        layout = "rows=1\ncols=1\n" + "layout0=:2:3:M:1:0:1:4:c:b:1:1:B:2:0:1:1:s:h:0:1:B:2:1:1:1:s:h:0:1:B:2:2:1:1:s:h:0:1:B:2:3:1:1:s:h:0:1:L:0:0:1:4:c:n:0:1\n";

        params = "param0=:M:600:600:B:14:Next::B:14:PlayPause::B:14:Step::B:14:Settings::L:18b\n";

        layout += params + "cell0=|" + "|Next|%a|next|Pause|%P|pause|Step|%a|step|Settings|%a|settings\n";

        viewPane.setParams("#\n# MarvinView properties\n#\n" + "rows=" + rows + "\n" + "cols=" + cols + "\n" + "visibleRows=" + actualVisibleRows + "\n" + layout + "\n" + "#\n" +
                "# MarvinSketch properties also have to be specified here for the sketcher\n" + "# windows that are launched from the viewer (using Edit/Structure).\n" + "#\n" +
                "extrabonds=arom,wedge\n");

        mP = viewPane.getMolPanel();
        mP.addActionListener(this);
        mP.setEnabled(true);

        // Created here, so events can be queued from the rest of init onward.
        actionQueue = new Vector();

        // Button 0, which doAction clicks for Next, starts disabled; all four buttons report to
        // this player.
        AbstractButton button = viewPane.getVisibleButtonB(0);

        button.setEnabled(false);
        button.addActionListener(this);
        button = viewPane.getVisibleButtonB(1);
        button.setEnabled(true);
        button.addActionListener(this);
        button = viewPane.getVisibleButtonB(2);
        button.setEnabled(true);
        button.addActionListener(this);
        button = viewPane.getVisibleButtonB(3);
        button.setEnabled(true);
        button.addActionListener(this);

        viewPane.setBorderWidth(1);

        viewPane.setEditable(MViewPane.VIEW_ONLY);

        viewPane.setBackground(new Color(0xCCCCCC));
        viewPane.setMolbg(new Color(0xFFFFFF));
    }

    /**
     * Paces frames to at most fps per second: dt = round(1000 / fps) ms, and the call sleeps for
     * whatever remains of dt since lastFrameTime. With fps 20, dt is 50 ms; 30 ms after the last
     * frame it sleeps 20 ms, after 60 ms it returns at once. lastFrameTime is then reset to now.
     */
    void fpsDelay() {
        final long dt = Math.round(1000.0 / fps);
        final long t = System.currentTimeMillis();

        if (t - lastFrameTime < dt) {
            try {
                Thread.sleep(lastFrameTime + dt - t);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Holds a freshly set molecule for nextDelay seconds, polling every millisecond, and returns
     * earlier once a Next request sets waitingForNextMolecule. With nextDelay 1.0 it waits up to
     * 1000 ms after lastFrameTime; the clock is read before each sleep, so it can run one
     * millisecond over.
     */
    private void nextDelay() {
        final long dt = Math.round(1000.0 * nextDelay);
        long t;

        while (!isWaitingForNextMolecule()) {
            t = System.currentTimeMillis();

            try {
                Thread.sleep(1);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }

            if (t - lastFrameTime >= dt) {
                break;
            }
        }

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Returns true if the current frame should be skipped without redrawing.
     */
    private boolean dummyCall() {
        if (isSetMoleculeWaiting()) {
            dummyDone = 0;

            return true;
        } else {
            ++dummyDone;

            final long dt = Math.round(1000.0 / fps);

            if (((dummyCycles < 0) || (dummyDone <= dummyCycles)) && (System.currentTimeMillis() - lastFrameTime < dt)) {
                return true;
            } else {
                dummyDone = 0;

                return false;
            }
        }
    }

    public MViewPane getViewPane() {
        return viewPane;
    }

    /**
     * Requests a molecule change from another thread. With a molecule it pauses, marks a Next
     * request and calls setMolecule directly. Without one it only marks the request when a swap is
     * pending or autoplay is on; otherwise it reserves the swap, waits until run() idles, then
     * marks the request and grants one step so run() fetches the next molecule from molIterator.
     */
    class SetMoleculeThred implements Runnable {
        Molecule mol = null;

        public SetMoleculeThred(final Molecule mol) {
            this.mol = mol;
        }

        public SetMoleculeThred() {
        }

        public void run() {
            setPause(true);

            if (mol != null) {
                setWaitingForNextMolecule(true);

                setMolecule(mol);
            } else if (isSetMoleculeWaiting() || isAutoPlay()) {
                setWaitingForNextMolecule(true);
            } else {
                setSetMoleculeWaiting(true);

                // setMoleculeWaiting, set just above, keeps run() in its idle loop, where it sets
                // mainLoopWaiting, so the handover happens while the loop is parked.
                while (!isMainLoopWaiting()) {
                    try {
                        Thread.sleep(5);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();

                        return;
                    }
                }

                setSetMoleculeWaiting(false);
                setWaitingForNextMolecule(true);
                setOneStepAllowed(true);
            }
        }
    }

    /**
     * Set a new molecule to the MViewPane.
     *
     * @param newMol The molecule to set.
     */
    public void setMolecule(final Molecule newMol) {
        System.err.println("Enter setMolecule.");

        // Only one swap at a time: a call arriving while another swap is pending or reserved
        // throws.
        if (setMoleculeWaiting) {
            throw new UnsupportedOperationException("Unsynchronized calls to setMolecule...");
        }

        while (setMoleculeWaiting && !isCancelled()) {
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                return;
            }
        }

        if (isCancelled()) {
            return;
        }

        // Reserving the swap makes run() idle and dummyCall skip frames; stepMade advances the
        // frame counter shown in the label.
        setSetMoleculeWaiting(true);
        stepMade();
        setPause(true);
        doAction("Pause");
        System.err.println("setMolecule wait check.");

        // Unless autoplay is on, waits for a Next request, so in manual mode the swap happens only
        // when asked for.
        while (!isWaitingForNextMolecule() && !isAutoPlay() && !isCancelled()) {
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                return;
            }
        }

        if (isCancelled()) {
            return;
        }

        // The request is consumed so run() returns to coordinate updates afterwards.
        if (isWaitingForNextMolecule()) {
            setWaitingForNextMolecule(false);
        }

        System.err.println("setMolecule processing.");
        this.newMol = newMol;

        // The replacement of m is done by whatever handles this queued event; the loops below poll
        // until m is set and compares equal to newMol by MoleculeLoader.sameMolecules.
        ActionEvent event = new ActionEvent(mP, 0, "newMol");

        actionPerformed(event);

        while (m == null) {
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        };

        // checking if the swap was completed:
        synchronized (m) {
            while (!MoleculeLoader.sameMolecules(m, newMol)) {
                try {
                    Thread.sleep(5);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Afterwards the player plays on in autoplay and stays paused otherwise; in autoplay the
        // new molecule is also held for nextDelay.
        setPause(!isAutoPlay());

        if (isAutoPlay()) {
            doAction("Play");
        } else {
            doAction("Pause");
        }

        if (isAutoPlay()) {
            nextDelay();
        }

        // Cleared last, so run() and dummyCall stay idle for the whole swap, including the hold
        // time.
        setSetMoleculeWaiting(false);
    }

    /**
     * Set new coordinates to the molecule of the MViewPlane.
     *
     * @param coordinates
     *            The coorsinates.
     */
    public void setCoordinates(final double[] coordinates) {
        // Blocks the producer while paused; returns without applying the frame when cancelled or
        // interrupted.
        while (isPause()) {
            try {
                if (!isCancelled()) {
                    Thread.sleep(5);
                } else {
                    return;
                }
            } catch (final InterruptedException e) {
                e.printStackTrace();

                return;
            }
        }

        // Skipped frames are dropped before any copying and do not advance the counter.
        if (dummyCall()) {
            return;
        }

        // The array is flat x, y, z per atom, so 5 atoms need 15 values; integer division lets 16
        // or 17 pass as well, the extra values being ignored.
        if ((coordinates.length / 3) != (m.getAtomCount())) {
            throw new UnsupportedOperationException("Coordinate array mismatch.");
        }

        for (int j = 0; j < m.getAtomCount(); j++) {
            final int ij = 3 * j;

            this.coordinates[j][0] = coordinates[ij];
            this.coordinates[j][1] = coordinates[ij + 1];
            this.coordinates[j][2] = coordinates[ij + 2];
        }

        // stepMade may re-pause after a granted single step, so the next call blocks at the top;
        // fpsDelay then spaces redraws at the fps rate before the redraw event is queued.
        stepMade();

        ActionEvent event = new ActionEvent(mP, 0, "redraw");

        fpsDelay();

        actionPerformed(event);
    }

    /**
     * Copies atom positions from mol onto the displayed molecule when both have the same
     * structure, else falls back to a full setMolecule. Structure is judged by atom count and
     * per-atom graph invariants compared index by index, so atoms must come in the same order.
     * Pausing, frame skipping and pacing follow setCoordinates.
     */
    public void updateMoleculeCoordinates(final Molecule mol) {
        if (mol == null) {
            throw new NullPointerException("updateMoleculeCoordinates: mol is null.");
        }

        while (isPause()) {
            try {
                // Unlike setCoordinates, a pending Next request also ends the wait; the frame is
                // dropped and run() can go on to fetch the next molecule.
                if (!isCancelled() && !isWaitingForNextMolecule()) {
                    Thread.sleep(5);
                } else {
                    return;
                }
            } catch (final InterruptedException e) {
                e.printStackTrace();

                return;
            }
        }

        // mol must be a separate object: copying the displayed molecule onto itself is refused.
        if (m == mol) {
            throw new UnsupportedOperationException("MVPlane's molecule is in external use...");
        }

        // A missing molecule or a different atom count always leads to a full swap.
        if (m != null) {
            if (m.getAtomCount() != mol.getAtomCount()) {
                setMolecule(mol);

                return;
            }
        } else {
            setMolecule(mol);

            return;
        }

        // The graph invariants of the displayed molecule are cached. They are recomputed when the
        // atom count changes or after the molecule has been replaced.
        if ((grInv == null) || (grInv.length != m.getAtomCount())) {
            grInv = new int[m.getAtomCount()];

            m.getGrinv(grInv);
        }

        if ((tmpGrInv == null) || (tmpGrInv.length != grInv.length)) {
            tmpGrInv = new int[grInv.length];
        }

        mol.getGrinv(tmpGrInv);

        // Any differing invariant means a different structure: the cache is dropped so it is
        // rebuilt for the new molecule, and the swap replaces the display.
        for (int i = 0; i < tmpGrInv.length; i++) {
            if (grInv[i] != tmpGrInv[i]) {
                grInv = null;
                setMolecule(mol);

                return;
            }
        }

        // The skip check comes after the structure checks, so a structural change is never thinned
        // away.
        if (dummyCall()) {
            return;
        }

        MolAtom aS;

        // Atom j of mol is copied into row j of coordinates.
        for (int j = 0; j < m.getAtomCount(); j++) {
            aS = mol.getAtom(j);

            coordinates[j][0] = aS.getX();
            coordinates[j][1] = aS.getY();
            coordinates[j][2] = aS.getZ();
        }

        stepMade();

        final ActionEvent event = new ActionEvent(mP, 0, "redraw");

        fpsDelay();

        actionPerformed(event);

    }

    /**
     * Advances the frame counter; after a granted single step it pauses again, so the grant lets
     * exactly one frame through.
     */
    private void stepMade() {
        if (isOneStepAllowed()) {
            setPause(true);
            setOneStepAllowed(false);
        }

        ++counter;
    }

    /**
     * Producer loop, run on its own thread by main. It shows the window, starts the action-queue
     * thread, waits until a source exists, then repeatedly waits out pauses and pending swaps,
     * takes the next whole molecule when needed and advances the structure stream by one frame.
     */
    public void run() {
        settings = new MViewSettings(this);
        this.pack();
        this.setVisible(true);
        this.requestFocus();

        // Started before the loop so it runs alongside frame production.
        final Thread actionQueue = new Thread(new ActionPerformedQueue(this));

        actionQueue.start();

        // Same re-pointing as in the Molecule constructor: m becomes the molecule held by the
        // pane's document.
        if (m != null) {
            MDocument mD = viewPane.getDocuments()[0];

            m = mD.getAllMolecules()[0];
        }

        // && binds tighter than ||: it waits while there is no source and no cancellation, and
        // also for as long as a swap is pending.
        while (streamIterator == null && molIterator == null && !isCancelled() || isSetMoleculeWaiting()) {
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                setCancelled(true);
                e.printStackTrace();
            }
        }

        // Reached with no source only after cancellation, which an interruption also sets.
        if (molIterator == null && streamIterator == null) {
            return;
        }

        while (!isCancelled()) {
            // Idles while paused or while a swap is pending, advertising it through
            // mainLoopWaiting.
            while ((isPause() && !isCancelled()) || isSetMoleculeWaiting()) {
                setMainLoopWaiting(true);

                try {
                    Thread.sleep(5);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }

            setMainLoopWaiting(false);

            if (isCancelled()) {
                return;
            }

            boolean nextOK = false;

            if (molIterator != null) {
                // A whole molecule is fetched when nothing is shown, no stream is set, a swap is
                // pending or Next was requested; otherwise only the stream advances.
                if (m == null || m.isEmpty() || streamIterator == null || isSetMoleculeWaiting() || isWaitingForNextMolecule()) {
                    synchronized (molIterator) {
                        nextOK = molIterator.hasNext();
                    }

                    if (nextOK && !isCancelled()) {
                        Molecule mol = null;
                        boolean doNext = false;

                        // The Next flag is read under the same lock as next(), tying it to this
                        // particular molecule.
                        synchronized (molIterator) {
                            doNext = isWaitingForNextMolecule();
                            mol = (Molecule) molIterator.next();
                        }

                        // On Next the molecule is swapped in and the stream restarts from a copy
                        // of it; otherwise it is treated as a coordinate frame, which still
                        // becomes a swap if its structure differs.
                        if (doNext) {
                            dummyCall();
                            setMolecule(mol);

                            if (streamIterator != null) {
                                streamIterator.setMolecule(mol.cloneMolecule());
                            }
                        } else {
                            updateMoleculeCoordinates(mol);
                        }
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // No stream frame is taken while Next is pending, so the request is served by the
            // molecule iterator first.
            if (!isWaitingForNextMolecule() && streamIterator != null && m != null && !m.isEmpty()) {
                if (streamIterator.hasNext()) {
                    updateMoleculeCoordinates((Molecule) streamIterator.next());
                } else {
                    // When the stream runs dry, it is restarted from a copy of the current
                    // molecule; a stream that cannot start on it pauses the player.
                    streamIterator.setMolecule(m.cloneMolecule());
                    if (!streamIterator.hasNext()) {
                        doAction("Pause");
                    }
                }
            }
        }
    }

    /**
     * To exit MViewPlayer.
     *
     */
    public void exit() {
        // Same teardown as closing the window; the event argument is not used.
        windowClosing(null);
    }

    public void windowActivated(final WindowEvent event) {
    }

    public void windowClosed(final WindowEvent event) {
        setCancelled(true);
    }

    public void windowClosing(final WindowEvent event) {
        // Cancelling first lets polling loops on other threads see the flag; the 100 ms sleep
        // gives them time before the pane, window, settings window and stream are torn down.
        setCancelled(true);

        try {
            Thread.sleep(100);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        viewPane.exit();
        this.setVisible(false);
        getContentPane().removeAll();
        this.dispose();

        if (settings != null) {
            settings.exit();
            settings = null;
        }

        if (streamIterator != null) {
            streamIterator.exit();
            streamIterator = null;
        }
    }

    public void windowDeactivated(final WindowEvent event) {
    }

    public void windowDeiconified(final WindowEvent event) {
    }

    public void windowIconified(final WindowEvent event) {
    }

    public void windowOpened(final WindowEvent event) {
    }

    /**
     * Applies a command as the user interface would: Play and Pause set the pause flag and click
     * the play/pause button only when its text equals the command, Next clicks button 0, and
     * anything else is queued as an event with no source. Does nothing after cancellation.
     */
    public void doAction(final String command) {
        final Object source = null;

        if (isCancelled()) {
            return;
        }

        if (command.equals("Pause")) {
            setPause(true);

            final AbstractButton playPause = viewPane.getVisibleButtonB(1);

            if (playPause.getText().equals(command)) {
                playPause.doClick();
            }
        } else if (command.equals("Play")) {
            setPause(false);

            final AbstractButton playPause = viewPane.getVisibleButtonB(1);

            if (playPause.getText().equals(command)) {
                playPause.doClick();
            }
        } else if (command.equals("Next")) {
            final AbstractButton next = viewPane.getVisibleButtonB(0);

            next.doClick();
        } else {
            actionPerformed(new ActionEvent(source, 0, command));
        }
    }

    /**
     * Events from buttons, menus, the molecule panel and internal calls all arrive here from
     * different threads and are only queued; the lock keeps concurrent appends apart.
     */
    public void actionPerformed(final ActionEvent ev) {
        synchronized (actionQueue) {
            actionQueue.add(ev);
        }
    }

    /**
     * Main function of MViewPlayer.
     *
     * @param args
     *            Command line arguments
     */
    public static void main(final String[] args) {
        // With arguments the files are loaded through a MoleculeLoader, otherwise an empty player
        // starts; run() executes on a new thread and main waits for it to finish.
        MViewPlayer mVP = null;

        if (args.length > 0) {
            mVP = new MViewPlayer(args);
        } else {
            mVP = new MViewPlayer();
        }

        final Thread mVPThread = new Thread(mVP);

        mVPThread.start();

        try {
            mVPThread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isCancelled() {
        // When a Canceller is present, its state is copied in on each query.
        if (canceller != null) {
            setCancelled(canceller.isCancelled());
        }

        return cancelled;
    }

    protected void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isOneStepAllowed() {
        return oneStepAllowed;
    }

    /**
     * Granting a step unpauses the player; stepMade takes the grant back after one frame.
     */
    protected void setOneStepAllowed(final boolean oneStepAllowed) {
        this.oneStepAllowed = oneStepAllowed;

        if (oneStepAllowed && isPause()) {
            setPause(false);
        }
    }

    public boolean isPause() {
        return (pause && !isCancelled());
    }

    protected void setPause(final boolean pause) {
        if (pause == this.pause) {
            return;
        }

        this.pause = pause;
    }

    protected boolean isActionLocked() {
        return (actionLocked && !isCancelled());
    }

    protected void setActionLocked(final boolean actionLocked) {
        this.actionLocked = actionLocked;
    }

    public boolean isWaitingForNextMolecule() {
        return waitingForNextMolecule;
    }

    protected void setWaitingForNextMolecule(final boolean waitingForNextMolecule) {
        this.waitingForNextMolecule = waitingForNextMolecule;
    }

    public double getFps() {
        return fps;
    }

    /**
     * Like setDummyCycles, setNextDelay and setAutoPlay, stores the value under the key init reads
     * back at startup.
     */
    public void setFps(final double fps) {
        this.fps = fps;
        viewPlayerSettings.put("viewPlayerFPS", Double.toString(fps));
    }

    public int getDummyCycles() {
        return dummyCycles;
    }

    public void setDummyCycles(final int dummyCycles) {
        this.dummyCycles = dummyCycles;
        viewPlayerSettings.put("viewPlayerDummyCycles", Integer.toString(dummyCycles));
    }

    public String getWorkingDirectory() {
        // Returns only the last path element, not the full path.
        return workingDirectory.getName();
    }

    public void setWorkingDirectory(final File workingDirectory) {
        this.workingDirectory = workingDirectory;
        // The absolute path goes under viewLoadWorkingDir, the key init passes to the String
        // overload.
        viewPane.getUserSettings().put("viewLoadWorkingDir", workingDirectory.getAbsolutePath());
    }

    public void setWorkingDirectory(final String workingDirectory) {
        this.workingDirectory = new File(workingDirectory);
        viewPlayerSettings.put("viewPlayerLoadWorkingDir", workingDirectory);
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    protected void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
        viewPane.getUserSettings().put("viewPlayerAutoPlay", Boolean.toString(autoPlay));
    }

    protected boolean isShowSettings() {
        return showSettings;
    }

    private void setShowSettings(final boolean showSettings) {
        this.showSettings = showSettings;
    }

    private boolean isSetMoleculeWaiting() {
        return setMoleculeWaiting;
    }

    private void setSetMoleculeWaiting(final boolean setMoleculeWaiting) {
        this.setMoleculeWaiting = setMoleculeWaiting;
    }

    private boolean isMainLoopWaiting() {
        return mainLoopWaiting;
    }

    private void setMainLoopWaiting(final boolean mainLoopWaiting) {
        this.mainLoopWaiting = mainLoopWaiting;
    }

    public double getNextDelay() {
        return nextDelay;
    }

    public void setNextDelay(final double nextDelay) {
        this.nextDelay = nextDelay;
        viewPlayerSettings.put("viewPlayerNextDelay", Double.toString(nextDelay));
    }

    public void setCanceller(final Canceller canceller) {
    }

    /**
     * Returns the current StreamIterator instance.
     *
     * @return the current structure stream
     */
    protected StructureStream getStreamIterator() {
        return streamIterator;
    }

    /**
     * Sets a new StructureStream for the MViewPlayer.
     *
     * @param streamIterator
     */
    protected void setStreamIterator(final StructureStream streamIterator) {
        this.streamIterator = streamIterator;
    }

    /**
     * The text label of the displayed molecule.
     */
    protected String labelString = null;

    /**
     * Returns the text label of the displayed molecule.
     *
     * @return the labelString
     */
    public String getLabelString() {
        return labelString;
    }

    /**
     * Sets the text label of the displayed molecule.
     *
     * @param labelString
     *            the string to be displayed as a label
     */
    public void setLabelString(final String labelString) {
        this.labelString = labelString;
    }
}
