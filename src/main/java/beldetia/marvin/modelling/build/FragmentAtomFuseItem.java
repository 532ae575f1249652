package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.linalg.subSpace;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Optimization;

import java.io.Serializable;
import java.util.BitSet;

/**
 A fragment atom store item, contains data required for fuse operation.
 */
public class FragmentAtomFuseItem {
    /**
      Index of this item in the store node list. It contains (-1) if unset.
     */
    public int storeID = -1;
    /**
      Target conformer id for building. 
     */
    public int confNo = -1;
    /**
      Current fragment dimensionality. 
     */
    public int dim = 0;
    /**
      Current coordinates. The array is enlarged when needed.
     */
    public double[] coord = null;
    /**
      Current base vectors and fragment metric. 
     */
    public multiDim base = null;

    /**
      It is M<sub>J</sub>(X) or M<sub>J</sub><sup>x</sup> or M<sub>J</sub><sup>ix</sup>
      when this FuseItem is queued in pending list.
      This items content is a metric, which should be evaluated.
     */
    public double d2res = 0.0;

    /**
      Next wish to process. Together with choicelog, presents 
      a dump of wishes which have done and executed. 
     */
    public int nextWish = 0;
    /**
      Next choice to process.
     */
    public int nextChoice = 0;

    /**
      Postponed wish number, -1 if none. 
     */
    public int reTry = -1;

    /**
      Choice associated with the retry item.
     */
    public int reTryChoice = 0;

    /**
      Size of wishlist. It is for spare administration, to avoid deep
      backward addressing (wishlist is kept globaly for atomstore).
     */
    public int wlSize = 0;

    /**
      Choice log: the first row is the wish id, the second is the choice. 
     */
    public int[][] choicelog = null;

    /**
      The type we are processing now.
     */

    public int wishTypeToProcess = -1;

    /**
      If it is set we have to refine the structure: some bonds can be broken
      or some group should be planarised.
     */
    public boolean toRefine = false;

    /**
      The next atom has been finished. Do not calculate or accept any more.
     */
    public boolean ready = false;

    /**
      Execute proximity check in 3D when (re)opening in 3D.
     */
    public boolean checkProximity3D = false;

    public void printOut(debugPrintout debug) {
        if (debug == null || debug.getWillPrint() == false) {
            return;
        }
        debug.println("Store id: " + this.storeID);
        debug.println("<B>H in 3:</B> " + this.Hin3Hgroup);
        debug.println("<B>H in 2:</B> " + this.Hin2Hgroup);
        debug.println("<CENTER><B>Geometry</B></CENTER>");
        debug.println("d2res: " + this.d2res);
        debug.println("Dimensionality: " + this.dim);
        debug.println("Coordinates:");
        debug.printVector(this.coord);
        debug.println("base:");
        this.base.printDebug(debug);

        debug.println("<CENTER><B>Choice/Wish log</B></CENTER>");
        debug.print(
                "<TABLE><TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
        for (int i = 0; i < this.choicelog[0].length; i++) {
            debug.print("<TR><TD><B>" + i + "</B></TD><TD>" + this.choicelog[0][i] + "</TD><TD>" + this.choicelog[1][i] +
                    "</TD></TR>");
        }
        debug.print("</TABLE>");

        debug.println("<CENTER><B>Wish management</B></CENTER>");
        debug.println("nextwish: " + this.nextWish);
        debug.println("next choice: " + this.nextChoice);
        debug.println("wishtype to process: " + this.wishTypeToProcess);
        debug.println("wlsize: " + this.wlSize);
        debug.println("<CENTER><B>ReTry management</B></CENTER>");
        debug.println("retry flag: " + this.reTry);
        debug.println("retry choice: " + this.reTryChoice);

        debug.println("<CENTER><B>Administrative</B></CENTER>");
        debug.println("Target conformer: " + this.confNo);
        debug.println("torefine: " + this.toRefine);
        debug.println("ready: " + this.ready);
        debug.println("chk prox 3D: " + this.checkProximity3D);
        String statestring = "N/A";
        switch (this.state) {
            case S_INITIATED:
                statestring = "INITIATED";
                break;
            case S_TRIANGULATION_DONE:
                statestring = "TRIANGULATION DONE";
                break;
            case S_RICTED:
                statestring = "RICTEDD";
                break;
        }
        debug.println("State = " + this.state + " (" + statestring + ")");
    }

// Constructor

    public FragmentAtomFuseItem(int c, int s) {
        this.confNo = c;
        this.wlSize = s;
        // Room for 5 coordinates up front. setCoordinates enlarges the array when a longer vector
        // arrives.
        this.coord = new double[5];
        this.dim = 0;
        this.base = new multiDim(5, 5); // alloc base vectors for 5D
        // Every slot starts at -1, the end marker used by all the log scans. A log that is not
        // reset this way would look full of wishes.
        this.choicelog = new int[2][6]; // alloc predefined size for choice log
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < choicelog[0].length; j++) {
                choicelog[i][j] = -1;
            } // for j log size
        } // for i log levels

        // storeID stays -1 until the item is added to store.nodes.
        this.state = S_INITIATED;
    } // ctor

// Coordinates and infofields

    public void setCoordinates(double[] x) {
        // Check dimensions
        if (x.length > this.coord.length) {
            // Three spare entries are kept so that small growth does not reallocate; for example,
            // a length 6 input gives an array of 9. Entries beyond dim keep stale values, and only
            // dim counts.
            this.coord = new double[x.length + 3];
        } // enlarge if neccessary

        // Copy and set dimension field
        for (int i = 0; i < x.length; i++) {
            this.coord[i] = x[i];
        } // do copy
        this.dim = x.length;
    } // setCoordinates 

    public double[] getCoordinates() {
        double[] ret = new double[this.dim];
        int i;
        for (i = 0; i < this.dim && i < this.coord.length; i++) {
            ret[i] = this.coord[i];
        }
        // Reached only when dim exceeds the stored array. The missing trailing coordinates read as
        // 0.
        for (; i < this.dim; i++) {
            ret[i] = 0.0;
        } // fill rest with zeros

        return ret;
    } // getCoordinates

//----------------------------------------------------------------------------
    /**
      Set the type of wish we are processing now. Useful when eg. linear bends
      have been finished. It is called an init.
     */
    public void setWishType(int t) {
        this.wishTypeToProcess = t;
    } // setWishType

//----------------------------------------------------------------------------
    /**
      Update M<sub>J</sub><sup>ix</sup>(X).
     */
    public void setD2res(double d) {
        this.d2res = d;
    } // setD2res

//----------------------------------------------------------------------------
    /**
      Set ready field.
     */
    public void setReady(boolean f) {
        this.ready = f;
    } // setReady

    /**
      get ready field.
     */
    public boolean getReady() {
        return this.ready;
    } // getReady

//----------------------------------------------------------------------------
    /**
      If the current step coresponds to a postponed wish,
      it returns TRUE, otherwise it returns FALSE.
     */
    public boolean isThisStepThePostponed() {
        // postponeWish sets reTry to the old nextWish and then advances nextWish, so the wish
        // after the postponed one is processed first. For example, postponing at nextWish 4 gives
        // reTry 4 and nextWish 5; once wish 5 is done, nextWish is 6 and 5 < 6 holds. Every step
        // then stays a repeat of the postponed wish until incWish clears reTry.
        if (reTry >= 0 && reTry + 1 < nextWish) {
            return true;
        }
        return false;
    } // isThisStepThePostponed()

    public boolean isPostponed() {
        return reTry >= 0;
    }

    /**
      Return the wish to process considering postponing.
     */
    public int getWishNoToProcess() {
        // Check whether repeating a retry step
        if (isThisStepThePostponed()) {
            // While repeating, the postponed wish number takes precedence over nextWish. A result
            // of -1 means the wish list is used up.
            return reTry;
        } // when repeating postponed step

        // Common case
        return this.nextWish >= this.wlSize ? -1 : this.nextWish;
    } // getWishToProcess 

    /**
      Postpone the current wish. Returns false if a wish is already
      postponed or this is the last wish.
     */
    public boolean postponeWish() {
        // If this is a repeating step, it is a mistake
        if (reTry >= 0) {
            return false;
        } // when reTry

        // If this is the last wish, we have no way to postpone
        if (this.nextWish == this.wlSize - 1) {
            // A wish can only be postponed when some later wish exists to take its place, so the
            // last one (wlSize - 1) is refused.
            return false;
        }; // last wish

        // Set reTry and proceed
        reTry = this.nextWish;
        // Advancing here is why the repeat branch of incWish must not advance nextWish again.
        this.nextWish++;
        return true;
    } // postponeWish

//----------------------------------------------------------------------------
    /**
      Process next command <WL[i], choice> from appropriate wishlist.

      It logs the wish and increments the next command pointer.
     */
    public void incWish(int wt) {
        incWish(wt, getWishNoToProcess(), getChoice());
    }

    public void incWish(int wt, int wn, int ch) {
        // Add processed wish to the log; when exhausted, force enlarge
        int i;
        // The log is filled from the front and ended by the first -1 entry, so i ends at the first
        // free slot or at the log length.
        for (i = 0; i < this.choicelog[0].length && this.choicelog[0][i] != -1; i++) {
        }
        // The log is full, so it is doubled (6 -> 12 -> 24 ...). The copy loop leaves i at the old
        // length, which is the first free slot of the new log.
        if (i >= this.choicelog[0].length) {
            // Should enlarge, i points just one behind the last element
            int[][] temp = new int[2][2 * this.choicelog[0].length];
            // Copy
            for (i = 0; i < this.choicelog[0].length; i++) {
                temp[0][i] = this.choicelog[0][i];
                temp[1][i] = this.choicelog[1][i];
            } // for i
            // Set rests invalid
            for (int j = i; j < temp[0].length; j++) {
                temp[0][j] = -1;
                temp[1][j] = -1;
            } // for j
            // switch array references
            this.choicelog = temp;
        }; // if exhausted
        // Column i of row 0 holds the wish number and column i of row 1 its choice. getChoice(s)
        // and getProcessedWish(i) index the log by the same step.
        this.choicelog[0][i] = wn;
        this.choicelog[1][i] = ch;

        // Increase if it is not a repeating item
        if (isThisStepThePostponed()) {
            // A repeated (postponed) wish only ends the retry. nextWish was already advanced by
            // postponeWish, and nextChoice is kept for the wish that follows.
            reTry = -1;
        } else {
            this.nextWish++;
            // Each new wish starts again from its first choice.
            this.nextChoice = 0;
        }; // common increments

        // Set wish type to process (we can finish earlier)
        if (wt > this.wishTypeToProcess) {
            // The wish type only ever grows. Later checks such as type >= 3 (torsion reached) or
            // type >= 2 (bond angles reached) depend on this.
            this.wishTypeToProcess = wt;
        }
    }

    public boolean hasMoreWishes() {
        if (this.wlSize > this.nextWish) {
            return true;
        } // if
        return false;
    } // hasMoreWishes

    /*
     *   How many processed wishes does we have. 
     */
    public int getProcessedWishes() {
        int i;
        for (i = 0; i < this.choicelog[0].length && this.choicelog[0][i] != -1; i++) {
        }
        return i;
    } // getProcessedWishes 

    /*
     * Does this atom processed this wish?
     */
    public boolean isWishProcessed(int n) {
        for (int i = 0; i < this.choicelog[0].length && this.choicelog[0][i] != -1; i++) {
            if (this.choicelog[0][i] == n) {
                return true;
            } // if
        } // for i
        return false;
    } // isWishProcessed 

    /**
      Get the i<sup>th</sup> processed wish Id.
     */
    public int getProcessedWish(int i) {
        // Check i
        if (i < 0 || i >= this.nextWish) {
            // Only steps below nextWish are returned. Log entries past that point, such as
            // required wishes appended after triangulation, give -1 here.
            return -1;
        } // if no such

        // Return
        return this.choicelog[0][i];
    } // getProcessedWish

//----------------------------------------------------------------------------
    /**
      Set current decision (or decision of current retry step).
     */
    public void setChoice(int c) {
        // Set as retry choice?
        if (isThisStepThePostponed()) {
            this.reTryChoice = c;
        } else {
            this.nextChoice = c;
        } // common
    } // setChoice 

    /**
      Get current decision (or decision of postponed step).
     */
    public int getChoice() {
        // Get retry choice?
        if (isThisStepThePostponed()) {
            return this.reTryChoice;
        } else {
            return this.nextChoice;
        } // common
    } // getChoice

    /**
      Get choice by s, @param s Step.
     */
    public int getChoice(int s) {
        // s is not range checked and must be below the log length. Unused slots hold -1.
        return this.choicelog[1][s];
    } // getChoice 

//----------------------------------------------------------------------------
    /**
      Clone this, and set c choice for it.
     */
    public FragmentAtomFuseItem cloneWithChoice(int c) {
        // Create
        FragmentAtomFuseItem ret = new FragmentAtomFuseItem(this.confNo, this.wlSize);
        // Copy, fill out
        if (this.base != null) {
            // The constructor always allocates a 5x5 base, so this path runs only if ret.base was
            // cleared.
            if (ret.base == null) {
                ret.base = new multiDim(this.base.getMaxV(), this.base.getMaxDim());
            }
            ret.base.putM(this.base.getM());
            for (int i = 0; i < this.base.size(); i++) {
                ret.base.putV(i, this.base.getV(i));
            } // for i
        }
        // Coordinates
        if (ret.coord.length < this.coord.length) {
            ret.coord = new double[this.coord.length];
        }
        for (int i = 0; i < this.coord.length; i++) {
            ret.coord[i] = this.coord[i];
        }
        // Scalar values 
        ret.dim = this.dim;
        ret.d2res = this.d2res;
        // storeID and state are not copied. The clone keeps storeID -1 and state S_INITIATED until
        // the caller registers it in the store.
        ret.nextWish = this.nextWish;
        ret.ready = this.ready;
        ret.toRefine = this.toRefine;
        ret.reTry = this.reTry;
        ret.wishTypeToProcess = this.wishTypeToProcess;
        ret.checkProximity3D = this.checkProximity3D;
        ret.Hin2Hgroup = this.Hin2Hgroup;
        ret.Hin3Hgroup = this.Hin3Hgroup;
        // Choicelog 
        if (ret.choicelog[0].length != this.choicelog[0].length) {
            // The log is resized to the source length so the copy below keeps the -1 end markers
            // at the same place.
            ret.choicelog = new int[2][this.choicelog[0].length];
        } // when should enlarge choicelog
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < this.choicelog[0].length; j++) {
                ret.choicelog[i][j] = this.choicelog[i][j];
            } // for j
        } // for i
        // Misc after enlarging optional
        ret.nextChoice = this.nextChoice;
        // Both choice fields are copied before the new choice is set, so that setChoice overwrites
        // the one that belongs to the current step: reTryChoice when repeating a postponed wish,
        // nextChoice otherwise.
        ret.reTryChoice = this.reTryChoice;

        // Set choice and retry flag
        ret.setChoice(c);

        // Return
        return ret;
    } // cloneWithChoice

//----------------------------------------------------------------------------
                            // ENUM for State field
    /**
      Newly created item. 
     */
    public final static int S_INITIATED = 1;
    /**
      Triangulation state: it is preprocessed to be good to make a choice.
     */
    public final static int S_TRIANGULATION_DONE = 2;
    /**
      Fused and finalized
     */

    public final static int S_RICTED = 3;
    /**
      Current state of the item.
     */

    public int state = 0;
    
    /**
     * If true this item could be H in a H3 group
     */
    public boolean Hin3Hgroup = false;
    
    /**
     * If true this item could be H in a H2 group
     */
    public boolean Hin2Hgroup = false;

//----------------------------------------------------------------------------
    /**
      Do triangulation of this fragment atom item according to the given
      wish list, until it becomes ready, needs refinement or runs out of wishes.
     */
    public void doTriangulation(WishList wishl, FragmentAtomFuseStore store, debugPrintout debug) {
        // Last triangulation step: 1 init, 2 move, 3 refine
        int triangulationState = 0;

        // Temporary
        FragmentAtomFuseItem atom = this;

        // -----------------------------------
        // Set the applet for the step sequence
        // -----------------------------------
        CleanDebug.MolAppletRecorder triangrec = null;
        // The recorder exists only when printing. The closing placeButtonApplet call runs under
        // the same condition.
        if (debug != null && debug.getWillPrint()) {
            triangrec = new CleanDebug.MolAppletRecorder("Triangulation steps", "Triangulation steps");
        } // when debug

        // -----------------------------------
        // Process the wishes
        // -----------------------------------
        for ( ; true; ) {
            // signal place
            if (debug != null) {
                debug.printB("Triangulation entry");
            }
            // If we have finished preprocessing we have to quit
            if (atom.ready) {
                if (debug != null) {
                    debug.println("Atom ready, break.");
                }
                break;
            }; // if ready

            // Two base vectors: the atom is ready for the +/- placement
            if (atom.base.size() == 2) {
                if (debug != null) {
                    debug.println("Atom is ready for mres+/-, break.");
                }
                break;
            }
            // Check refine flag
            if (atom.toRefine) {
                if (debug != null) {
                    debug.println("Refine required, break");
                }
                break;
            }; // if toRefine

            // No more wishes requires we have stopped
            if (atom.hasMoreWishes() == false) {
                if (debug != null) {
                    debug.println("No more wishes, break.");
                }
                break;
            }

            // >>> If OPT_CP_ONETORSION is TRUE, do not allow more than one torsion
            if (Clean3D.OPT_CP_ONETORSION && atom.wishTypeToProcess >= WishListItem.T_TORSION) {
                if (debug != null) {
                    debug.println("One torsion processed, break.");
                }
                break;
            }; // if OPT_CP_ONETORSION

            // >>> If OPT_CP_NOTORSIONIFDETERMINED is TRUE, do not process more
            // wishes when atom is fully determined and current is a torsion.
            if (Clean3D.OPT_CP_NOTORSIONIFDETERMINED) {
                // check for determined
                if ( (Math.abs(atom.d2res) < Clean3D.OPT_CP_EPS)
                        || ( (Math.max(3, atom.base.getD()) - 1) <= atom.base.size())) {
                    // check for current
                    if (wishl.getWish(atom.getWishNoToProcess()).type == WishListItem.T_TORSION) {
                        // check for torsion
                        if (wishl.getWish(atom.getWishNoToProcess()).type == WishListItem.T_TORSION) {
                            if (debug != null) {
                                debug.println("Structure determined, bond angles processed, break.");
                            } // when debug
                            // Force finishing
                            break;
                        } // if torsion
                    } // if current torsion
                } // if determined structure
            } // if OPT_CP_NOTORSIONIFDETERMINED

            // Have to process wish ?
            if (debug != null && debug.getWillPrint()) {
                debug.printHR(); // Wish separator
                debug.incLevel("Atom state:");
                atom.printOut(debug);
                debug.decLevel();
            }; // if debug

            int currentWishNo = atom.getWishNoToProcess();
            WishListItem currentWish = wishl.getWish(currentWishNo);

            // Compensate the torsion value selection problems of Hin3Hgroup
            // by always fetching the 180 degree torsion

            boolean fetchTorsion180AndSkipAppend = false;

            // With the H-group option, a torsion wish whose two values are exactly 60 and 180 is
            // forced to choice 1, the 180 value. No alternative item is cloned for it.
            if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (this.Hin3Hgroup || this.Hin2Hgroup)) {
                if (this.Hin3Hgroup) {
                    if (currentWish.type == WishListItem.T_TORSION) {
                        if ( (currentWish.d.length == 2) && (currentWish.d[0] == 60) && (currentWish.d[1] == 180)) {
                            fetchTorsion180AndSkipAppend = true;
                            // Index 1 is the 180 entry of d, because d[1] == 180 was just checked.
                            atom.setChoice(1);
                        }
                    }
                }
            }

            if (debug != null && debug.getWillPrint()) {
                if (fetchTorsion180AndSkipAppend) {
                    debug.printB("Fetch torsion value 180 degree and skip append");
                }

                debug.print(
                        "<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
                debug.print("<TR><TD>No:</TD><TD>" + currentWishNo + "</TD></TR>");
                debug.print("<TR><TD>Choice:</TD><TD>" + atom.getChoice() + "</TD></TR>");
                debug.print("<TR><TD>Type:</TD><TD>" + currentWish.getType() +
                        "</TD></TR>");
                debug.print("<TR><TD>Data:</TD><TD>" +
                        debugPrintout.formatNumber(currentWish.d[atom.getChoice()]) +
                        "</TD></TR>");
                debug.print("</TABLE>");
                debug.incLevel("wish");
                currentWish.printout(debug);
                debug.decLevel();
            } // when debug

            // If more than one choice we append and add to the atom store
            if (currentWish.d.length - 1 > atom.getChoice()
                    && !fetchTorsion180AndSkipAppend) {
                if (debug != null && debug.getWillPrint()) {
                    debug.incLevel("More choices (append)");
                }
                {
                    // Check whether maximal variant limit is reached
                    if (store.maxVariants > store.getSize()) {
                        // Every remaining choice of this wish becomes a separate store item: the
                        // clone takes choice + 1 and will itself clone the next one when it is
                        // triangulated. No clone is made once the store holds maxVariants items,
                        // so those choices are lost.
                        FragmentAtomFuseItem a = atom.cloneWithChoice(atom.getChoice() + 1);

                        store.nodes.add(a);
                        // The new item is appended last, so its store index is the list size minus
                        // one.
                        a.storeID = store.nodes.size() - 1;
                        a.printOut(debug);
                    } // When space ok
                    else {
                        if (debug != null && debug.getWillPrint()) {
                            debug.println("Maximum place variant limit reached, no append");
                        }
                    }; // if maximum reached
                }
                if (debug != null && debug.getWillPrint()) {
                    debug.decLevel();
                }
            } // if more choices

            // Get first two atoms and build aufbau principal
            if (atom.nextWish == 0) {
                // The first wish starts the atom at its neighbour's (atoms[1]) coordinates with an
                // empty base. d2res is set to the metric required to that neighbour (choice 0) and
                // is still to be covered by later moves.
                double[] x = store.frags.getCoordinate(atom.confNo, currentWish.atoms[1]);
                atom.setCoordinates(x);
                atom.base.putM(store.getFragmentMetric(atom));
                atom.setD2res(currentWish.getDistanceM( /*choice*/0, null, null, null,
                        null, null));
                atom.setWishType(currentWish.type);
                atom.incWish(currentWish.type);
                triangulationState = 1;

                // Print out current item
                if (debug != null && debug.getWillPrint()) {
                    debug.println("Init (neighbor:" + currentWish.atoms[1] + ")");
                    debug.incLevel("Atom state after init");
                    atom.printOut(debug);
                    debug.decLevel();

                    // Write applet step
                    store.writeFusingConformerApplet(debug, atom, null, "" + store.atomNo,
                            "Atom state", null, null, triangrec);
                }

                // The first wish never moves the atom, so the loop checks its stop conditions
                // again before the next wish.
                continue;
            }; // if first wish

            // Do triangulation refine
            if (atom.ready == false) {
                if (debug != null) {
                    debug.println("Triangulation step");
                } // when debug

                // Find the already processed candidate (associated)
                int jno;
                // Store target atom number
                jno = currentWish.getTargetAtom();

                if (debug != null && debug.getWillPrint()) {
                    debug.println("target atom: " + jno);
                } // when debug

                if (debug != null && debug.getWillPrint() && CleanArgs.cltracer != null) {
                    CleanArgs.cltracer.setExtensiveDebug(true);
                    debug.incLevel("Calculating required metrid");
                }; // when debug

                // Get metrid required
                double Mreq = store.getDistanceM(currentWish, atom.getChoice(), atom);
                if (debug != null && debug.getWillPrint()) {
                    if (CleanArgs.cltracer != null) {
                        CleanArgs.cltracer.setExtensiveDebug(false);
                        debug.decLevel();
                    }; // when clt
                    debug.println("Required metrid: " + debugPrintout.formatNumber(Mreq));
                }; // when debug

			// Calculate orthogonal base vector
                if (debug != null)
                    debug.incLevel("Orthogonalisation");
                // The starting direction points from the current position toward the target atom
                // of the wish.
                double[] ortho = V.minus(store.frags.getCoordinate(atom.confNo, jno), atom.getCoordinates());
				
                if (debug != null && debug.getWillPrint()) {
                    debug.println("Initial orthogonal candidate (c_jno - c):");
                    debug.printVector(ortho);
                }; // when debug

                // Schmidt orthogonalisation, from 0 upto actual size
                double Mpres = 0.0;
                if (debug != null) {
                    debug.println("<CENTER><B>Schmidt orthogonalisation</B></CENTER>");
                } // when debug

                // Gram-Schmidt step in the fragment metric. The parts of ortho along the existing
                // base vectors are removed, and their squared metric lengths are gathered in
                // Mpres.
                for (int i = 0; i < atom.base.size(); i++) {
                    double[] base_i = atom.base.getV(i);

                    // Evaluate dX<sub>i</sub>, baseM<sub>i</sub>, Mpres
                    double dXi = V.dotUsingMetric(base_i, ortho, atom.base.getM());
                    double baseMi = V.dotUsingMetric(base_i, atom.base.getM());
                    // Mpres collects the part of the distance to the target that lies within the
                    // current base and therefore cannot be changed by the move.
                    Mpres += M.sqr(dXi) * baseMi;

                  // Ortho=Ortho-baseMi*dXi*base_i
                    V.minusWriteBackToa(ortho, V.dot(baseMi * dXi, base_i));

                    if (debug != null && debug.getWillPrint()) {
                        debug.println("<B>Process base vector " + i + "</B>");
                        debug.println("baseM<sub>i</sub>=" + debugPrintout.formatNumber(baseMi));
                        debug.println("dX<sub>i</sub>=" + debugPrintout.formatNumber(dXi));
                        debug.println("M<sub>pres</sub>=" + debugPrintout.formatNumber(Mpres));
                        debug.println("base_i:");
                        debug.printVector(base_i);
                        debug.println("new orthogonal candidate:");
                        debug.printVector(ortho);
                    }; // when debug
                } // for i, schmidt ortho
                if (debug != null && debug.getWillPrint()) {
                    debug.println("Orthogonal candidate after orthogonalisaton:");
                    debug.printVector(ortho);
                    debug.println("Backcheck orthogonality");
                    for (int i = 0; i < atom.base.size(); i++) {
                        double[] base_i = atom.base.getV(i);
                        double dXi = V.dotUsingMetric(base_i, ortho, atom.base.getM());
                        debug.println("<B>Process base vector " + i + "</B>");
                        debug.println("dX<sub>i</sub>=" + debugPrintout.formatNumber(dXi));
                        if (Math.abs(dXi) > 0.0001) {
                            System.err.println("Warning! Orthogonalisation mismatch!");
                        }; // when failed orthogonal
                    } // for i, backcheck turn
                }; // when debug

                // Check steep limit
                double Mortho = 0;
                // Mortho is the squared metric length of the direction that remains. It may be
                // negative, since the metric is not required to be positive.
                Mortho = V.dotUsingMetric(ortho, atom.base.getM());

                if (debug != null && debug.getWillPrint()) {
                    debug.println("M_ortho = " + debugPrintout.formatNumber(Mortho));
                }; // when debug

                if (debug != null) {
                    debug.decLevel();
                } // "Orthogonalisation" level

                // When the remaining direction is not degenerate, the atom is moved by l * ortho
                // with l = (d2res - Mreq + Mpres + Mortho) / (2 * Mortho). d2res then shrinks by
                // Mortho * l^2. For example, d2res 4, Mreq 1, Mpres 0, Mortho 1 gives l = 2 and a
                // new d2res of 0.
                if (Math.abs(Mortho) > Clean3D.OPT_CP_MINORTHOCANDIDATE) {
                    if (debug != null) {
                        debug.println("nonsingular ortho");
                    } // when debug

               // Calculate l from Mres as a depending variable of n^2
                    double l = (atom.d2res - Mreq + Mpres + Mortho) / (2 * Mortho);

               // Step job: coord-=(-l)*ortho
            V.minusWriteBackToa(atom.coord, V.dot( -l, ortho));
            
               // Miscellaneous tracks
                    atom.d2res -= Mortho * M.sqr(l);
                    // The new base vector is ortho scaled by 1/sqrt(|Mortho|), so its metric
                    // length is +/-1. Later steps depend on this unit scaling when they compute
                    // Mpres.
                    atom.base.putV(atom.base.size(), (V.dot(1.0 / Math.sqrt(Math.abs(Mortho)), ortho)));

                      // Proceed to the next wish
                    atom.incWish(currentWish.type);
                    // triangulationState only records the last kind of step (1 init, 2 move, 3
                    // refine) and does not control the loop.
                    triangulationState = 2;

                    if (debug != null && debug.getWillPrint()) {
                        debug.println("Atom moved.");

                        // Formally show current state
                        debug.print(
                                "<TABLE border=1><TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
                        debug.print(
                                "<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");
                        debug.println(
                                "<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>" +
                                debugPrintout.formatNumber(atom.d2res + Mortho * M.sqr(l)) + "</TD></TR>");
                        debug.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>" +
                                debugPrintout.formatNumber(Mortho) + "</TD></TR>");
                        debug.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>" +
                                debugPrintout.formatNumber(Mpres) + "</TD></TR>");
                        debug.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>" +
                                debugPrintout.formatNumber(Mreq) + "</TD></TR>");
                        debug.println("<TR><TD>Scale f:</TD><TD>" + debugPrintout.formatNumber(l) +
                                "</TD></TR>");
                        debug.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>" +
                                debugPrintout.formatNumber(atom.d2res) + "</TD></TR>");
                        debug.println("</TABLE>");

                        debug.incLevel("Atom state after move");
                        atom.printOut(debug);
                        debug.decLevel();

                        // Write applet step
                        store.writeFusingConformerApplet(debug, atom, null,
                                "" + store.atomNo, "Atom state", null, null, triangrec);

                        // Invoke proximity check in debug
                        debug.printB("Invoke proximity backcheck");
                        BitSet mismatch = new BitSet(store.fragmentAtomList.length);
                        // Debug only: bit 2 of the result marks a mismatch after the move.
                        int pcres = store.proximityCheck(atom, null, atom.d2res, wishl, null, null, mismatch, null, debug);
                        debug.println("   results: " + pcres);

                        if ( (pcres & 2) != 0) {
                            System.err.println("Triangulation failed!");
                        }; // mismatch
                    }; // if debug
                } // if nonsingular ortho
                else {
                    // Singular orthogonal candidate branch: 
                    // If m<sup>2</sup><sub>res</sub>(X)-m<sub>pres</sub><sup>2</sup>(X)=m<sup>2</sup><sub>req</sub>(X)
                    // then we eliminate the current candidate dep var, calculate next
                    //
                    if (debug != null) {
                        debug.println("Singular orthogonal candidate");
                    }; // when debug

                    // Consider when d2res is near zero
                    if (Math.abs(atom.d2res - Mreq - Mpres) < Clean3D.OPT_CP_EPS) {
                        // Skip to next
                        atom.incWish(currentWish.type);
                        // The direction is degenerate but the distance already agrees with Mreq
                        // within eps, so the wish is logged as done without a move.
                        triangulationState = 2;
                        continue;
                    }; // if d2res~zero

                    // else we reached a linear case
                    atom.toRefine = true;
                    // A degenerate direction with a residual that does not agree cannot be solved
                    // by a move. toRefine stops the loop at its next check.
                    triangulationState = 3;
                } // else when singular ortho
            } // if triangulation process
        } // for forever - loop through wishes

        // Set after any loop exit, whatever the stop reason.
        atom.state = S_TRIANGULATION_DONE;

        if (debug != null) {
            debug.printHR(); // Wish separator
        }

    // Check is there required wish
        if (debug != null) {
            debug.println("<B>Look for required wishes</B>");
        }

        // There can be required wishes
        if (debug != null) {
            debug.println("There can be requires wishes");
        }
        boolean wasNeeded = false;
        // Bond length wishes (type 1) are always required. Bond angles (type 2) are required only
        // once the atom reached angle processing. Required wishes that are still missing are
        // logged with choice 0 and wish type 0, which leaves wishTypeToProcess unchanged.
        for (int i = 0; i < wishl.getSize(); i++) {
            int wtype = wishl.getWish(i).type;
            wasNeeded = false;

            switch (wtype) {
                case WishListItem.T_BLEN:
                    wasNeeded = true;
                    if (debug != null) {
                        debug.println("Needed: BLEN");
                    }
                    break;
                case WishListItem.T_BANGL:
                    if (atom.wishTypeToProcess >= WishListItem.T_BANGL) {
                        wasNeeded = true;
                        if (debug != null) {
                            debug.println("Needed: BANGL");
                        }
                    } // if processed up to BA
                    break;
            } // switch type

            // If should process, and not processed so far
            if (wasNeeded && atom.isWishProcessed(i) == false) {
                // Log the required wish as processed
                atom.incWish(0, i, 0);
            }
        } // for i
        if (debug != null && debug.getWillPrint()) {
            debug.printHR(); // Wish separator
            debug.println("<B>Triangulation finished</B>");
            debug.incLevel("Atom state:");
            atom.printOut(debug);
            debug.decLevel();

            store.writeFusingConformerApplet(debug, atom, null, "" + store.atomNo,
                    "Atom state", null, null, triangrec);
            triangrec.placeButtonApplet(debug);
        } // when print

    } // doTriangulation

//----------------------------------------------------------------------------
    /**
      Description of one item of the RICT list. 
     */
    public static class RICTdescItem implements Serializable {
        // Fields

        // IDS
        // Atom number in atomstore
        public int a = -1;
        // The target conformer number (just for reducing the number of
        // references
        public int tc = -1;

        // RMSD values
        public double RMSD0 = -1;
        public double RMSD1 = -1;

        // The RICT step cycles required
        public int steps = -1;

        // Positions in the list: number of other items with smaller or equal RMSD
        public int RMSD0p = -1;
        public int RMSD1p = -1;

        // Printout the header row
        public static void printoutHeaderRow(debugPrintout debug) {
            if (debug == null || debug.getWillPrint() == false) {
                return;
            }

            debug.Trow();
            debug.TprintBC("#");
            debug.TprintBC("atom");
            debug.TprintBC("conf");
            debug.TprintBC("RMSD0");
            debug.TprintBC("RMSD1");
            debug.TprintBC("RMSD0pos");
            debug.TprintBC("RMSD1pos");
            debug.TprintBC("RICT steps");
        } // printoutHeaderRow

        // Printout single row
        public void printoutRow(int n, debugPrintout debug) {
            if (debug == null || debug.getWillPrint() == false) {
                return;
            }

            debug.Trow();
            debug.TprintBC("" + n);
            debug.Tprint("" + a);
            debug.Tprint("" + tc);
            debug.Tprint(debugPrintout.formatNumber(RMSD0));
            debug.Tprint(debugPrintout.formatNumber(RMSD1));
            debug.Tprint("" + RMSD0p);
            debug.Tprint("" + RMSD1p);
            debug.Tprint("" + steps);
        } // printoutRow

        // Constructor
        public RICTdescItem(int an, FragmentAtomFuseItem atom) {
            this.a = an;
            this.tc = atom.confNo;
        } // RICTdesc ctor

    } // RICTdescItem


//----------------------------------------------------------------------------------------
    /**
      Contains a list of RICT steps to try. 
     */

    public static class RICTdescList {
        // Items for the atoms of the store which are not ready yet.

        public RICTdescItem[] it = null;

        // Number of valid atoms to RICT. Since it can be good idea not to
        // rebuild the array, it gives the actual size of valid items, which
        // are the first few items.
        public int valids = 0;

        // Printout to debug
        public void printout(debugPrintout debug) {
            if (debug == null || debug.getWillPrint() == false) {
                return;
            }
            debug.Tstart();
            RICTdescItem.printoutHeaderRow(debug);
            for (int i = 0; i < valids; i++) {
                it[i].printoutRow(i, debug);
            } // for i
            debug.Tstop();
        } // printout

        // All, non-RICTed atoms
        public RICTdescList(FragmentAtomFuseStore store) {
            // Calculate array length
            for (int atomToPlace = 0; atomToPlace < store.getSize(); atomToPlace++) {
                FragmentAtomFuseItem atom = store.get(atomToPlace);
                if (atom.getReady() == false) {
                    valids++;
                }
            } // for atoms to place

            // Alloc, gather
            this.it = new RICTdescItem[valids];
            // Two passes over the store: the first counts the items that are not ready, for an
            // exact array size, and the second fills the array in store order.
            valids = 0;
            for (int atomToPlace = 0; atomToPlace < store.getSize(); atomToPlace++) {
                FragmentAtomFuseItem atom = store.get(atomToPlace);
                if (atom.getReady() == false) {
                    this.it[valids++] = new RICTdescItem(atomToPlace, atom);
                }
            } // for atoms to place

        } // All-valid atom constructor 

        // Fill RMSD0 and RMSD1 in it array of each items.
        public void fillRMSDs(FragmentAtomFuseStore store, WishList wishl,
                              FragmentStore frags) {
            // First, fill every RMSD pairs
            for (int i = 0; i < valids; i++) {
                double[] ret = new double[2];
                store.get(this.it[i].a).calcRMSDs(wishl,
                        frags, ret);
                this.it[i].RMSD0 = ret[0];
                this.it[i].RMSD1 = ret[1];
            } // for i

            // Every item: set RMSDxp to zero, then count the
            // other items which are not worse
            for (int i = 0; i < valids; i++) {
                this.it[i].RMSD0p = 0;
                this.it[i].RMSD1p = 0;
                for (int j = 0; j < valids; j++) // Count the smaller or equal items,
                                                 // do not consider when j=this
                    if (i != j) {
                        // Each rank counts the other items whose RMSD is lower or equal, so ties
                        // share the higher rank. For example, values 1, 2, 2 give ranks 0, 2, 2.
                        if (this.it[j].RMSD0 <= this.it[i].RMSD0) {
                            this.it[i].RMSD0p++;
                        }
                        if (this.it[j].RMSD1 <= this.it[i].RMSD1) {
                            this.it[i].RMSD1p++;
                        }
                    }
            } // for i 
        } // fillRMSDs 

        // Sort by this.it[i].RMSD0, then by this.it[i].RMSD1
        public void sortByRMSD() {
            // Drop the items with unusable RMSD values
            if (this.valids > 1) {
                for (int i = 0; i < this.valids; i++) {
                    // Unusable entries are swapped out by moving the last valid entry into slot i.
                    // The while loop then checks that moved entry at the same i.
                    while (i < this.valids) {
                        // Check current
                        if (U.isDoubleOK(this.it[i].RMSD0) &&
                            U.isDoubleOK(this.it[i].RMSD1)) {
                            break;
                        } // usable values
                        // Remove item i
                        this.valids--;
                        this.it[i] = this.it[this.valids]; // dump at end
                    } // while condition
                } // for i
            } // if more than one valids

            // just sort 
            if (this.valids > 1) {
                // Items are ordered by ascending RMSD0, and equal RMSD0 is broken by ascending
                // RMSD1.
                Optimization.quickSort(0, valids - 1, new Optimization.Sortable() {
                    public boolean isGreater(int i, int j) {
                        return RICTdescList.this.it[i].RMSD0 > RICTdescList.this.it[j].RMSD0
                                || RICTdescList.this.it[i].RMSD0 == RICTdescList.this.it[j].RMSD0 &&
                                RICTdescList.this.it[i].RMSD1 > RICTdescList.this.it[j].RMSD1;
                    } // isGreater

                    public void swap(int i, int j) {
                        // Back-up it[i]
                        RICTdescItem tmp = RICTdescList.this.it[i];
                        // Move it[j] to it[i]
                        RICTdescList.this.it[i] = RICTdescList.this.it[j];
                        // Move backed up it[i] to it[j]
                        RICTdescList.this.it[j] = tmp;
                    } // swap
                } // override for sortable
                             ); // call quicksort
            } // if more than one valids
        } // sortByRMSD

        // Clip the array by this.it[i].RMSD0: items within 1 of the best RMSD0 remain, others are removed
        public void clipByRMSD() {
            // the first item is the best, since sorted 
            if (this.valids > 1) {
                // The list must already be sorted, with it[0] holding the best RMSD0. Items stay
                // while strictly below best + 1; a best of 0.3 keeps items below 1.3. The best
                // item is always kept.
                double limit = this.it[0].RMSD0 + 1;
                int i;
                for (i = 0; i < this.valids && this.it[i].RMSD0 < limit; i++) {
                }
                this.valids = i;
            };
        } // clipByRMSD

    } // RICTdescList

    /**
      Calculate RMSD0, RMSD1 from current atom state to the wishes
      at given atom. Return sum as RMSD0+RMSD1
      @param wishl Wishlist, this is required to be processed.
      @param frags Fragment store, contains coordinates.
      @param ret Fill it with RMSD0 (ret[0]) and RMSD1 (ret[1]).
     */
    public double calcRMSDs(WishList wishl, FragmentStore frags, double[] ret) {
        // Temporary 
        FragmentAtomFuseItem atom = this;

        // -----------------------------------------------------------------------------
        // Process every pairs, fill
        // -----------------------------------------------------------------------------
        int pwn = atom.getProcessedWishes();
        int[] retns = new int[2];
        // ret must have at least two entries, and its old values are overwritten.
        ret[0] = 0;
        ret[1] = 0;
        for (int i = 0; i < pwn; i++) {
            // Fetch processed wish
            WishListItem wli = wishl.getWish(atom.getProcessedWish(i));

            // get pairs of additional atoms for...
            double a0[] = atom.getCoordinates();
            double a1[] = null;
            double a2[] = null;

            // Bond length deviations go to RMSD0, bond angle deviations to RMSD1
            double d = 0.0;
            switch (wli.type) {
            case WishListItem.T_BLEN:
                a1 = frags.getCoordinate(atom.confNo, wli.atoms[1]);
                d = V.dot(V.minus(a0, a1));
                // The bond length deviation is sqrt(squared distance) minus the chosen wish
                // length, added in squared form.
                ret[0] += M.sqr(Math.sqrt(d) - wli.d[atom.getChoice(i)]);
                retns[0]++;
                break;
            case WishListItem.T_BANGL:
                a1 = frags.getCoordinate(atom.confNo, wli.atoms[1]);
                a2 = frags.getCoordinate(atom.confNo, wli.atoms[2]);
                d = WishListItem.calcBondAngle(a0, a1, a2);
                // The angle difference is wrapped into [-180, 180]; for example, 350 becomes -10.
                for (d = wli.d[atom.getChoice(i)] - d; d > 180; d -= 360) {
                }
                for (; d < -180; d += 360) {
                }
                ret[1] += M.sqr(d);
                retns[1]++;
                break;
            }
        } // for i

        // Divide by number of summed values
        for (int i = 0; i < 2; i++) {
            if (retns[i] != 0) {
                // The result is a root mean square per kind. A kind with no wishes reports 0
                // instead of dividing by zero.
                ret[i] = Math.sqrt(ret[i] / retns[i]);
            } else {
                ret[i] = 0.0;
            }
        } // for i

        // Return sum
        return ret[0] + ret[1];
    } // calcRMSDs

    /**
      Place M<sub>res</sub> in both directions along the first orthogonal of
      the current base, when the base has two vectors. The opposite
      placement is added to the store as a new item.
     */
    public void placeMresInSpace(FragmentAtomFuseStore store, debugPrintout debug) {
        // Temporary
        FragmentAtomFuseItem atom = this;

        // Runs only with exactly two base vectors and a residual above 1e-4. A residual at or
        // below that threshold is already satisfied.
        if (atom.base.size() == 2 && atom.d2res > 1.0E-4) {
            if (debug != null && debug.getWillPrint()) {
                debug.printB("+/- place");
            } // when debug

      // Generate new subspace for the in space scheme
            subSpace s = new subSpace(null);
            s.setBase(atom.base);
            s.generateOrthogonalSubspace();

      // If we have spare dimensions, place this atom and its opposite here           
            if (s.ortho.n != 0) {
                // Debug
                if (debug != null && debug.getWillPrint()) {
                    debug.println("In-space orthogonals:");
                    s.ortho.printDebug(debug);
                } // dbg ortho

       // Place atom somewhere is s
                double l = Math.sqrt(Math.abs(atom.d2res));
                double[] v = s.ortho.getV(0); // First element
                // The free direction is stored as the third base vector, in slot 2.
                atom.base.putV(2, v);

        // Clone for the opposite direction 
                FragmentAtomFuseItem atom2 = atom.cloneWithChoice(0);
                atom.coord = V.plus(atom.coord, V.dot(l, v));
                atom2.coord = V.plus(atom2.coord, V.dot( -l, v));

        // Register second item 
                if (store.maxVariants > store.getSize()) {
                    // The opposite placement is dropped silently once the store holds maxVariants
                    // items. This item still keeps the + side.
                    store.nodes.add(atom2);
                    atom2.storeID = store.nodes.size() - 1;
                } // when space enough

            } // if can place in subspace 
        } // if can do M +/-
        else if (atom.d2res <= 1.0E-4) {
            if (debug != null && debug.getWillPrint()) {
                debug.println("Atom is fine, d2res is too small to do anything.");
            }
        } // when fine
    } // placeMresInSpace 

    /**
      Try to place the atom in 3D by a single atom RICT step, using the
      processed wishes, the participant wishes and the unprocessed torsions.
      On success the atom is finalized and the number of RICT steps is
      returned, otherwise -1.
     */
    public int doRICT(FuseCommandSequence seq, FragmentStore frags, FragmentAtomFuseStore store, WishList wishl,
            debugPrintout debug) {
        if (debug != null && debug.getWillPrint()) {
            debug.printBC("Try RICT");
        } // when debug

        // Temporary
        FragmentAtomFuseItem atom = this;

        // RICT runs only for atoms currently in 3 dimensions. In every other case the result is
        // -1.
        if (Clean3D.OPT_CP_RICTENABLED && atom.dim == 3) {
            // Count the wishes to consider
            int pwn = atom.getProcessedWishes();
            int twn = 0;
            int pawn = wishl.getPSize();
            for (int i = 0; i < wishl.getSize(); i++) {
                WishListItem w = wishl.getWish(i);
                if (w.type == WishListItem.T_TORSION && atom.isWishProcessed(i) == false) {
                    twn++;
                }
            } // for i
            // Capacity for all wishes that may be turned into internal coordinates: processed
            // wishes, participant wishes and torsions not yet processed.
            int wn = pwn + twn + pawn;
            if (debug != null && debug.getWillPrint()) {
                debug.println("Total number of processed wishes: " + pwn);
                debug.println("Total number of torsion choices: " + twn);
                debug.println("Total number of participant wishes: " + pawn);
                debug.println("Total number of expected wishes: " + wn);
            } // when debug

            // Gather wish indices and choices
            int[] wishindex = new int[wn];
            int[] wishcindex = new int[wn];
            int wishindexp = 0;
            for (int i = 0; i < pwn; i++) {
                wishindex[wishindexp] = atom.getProcessedWish(i);
                wishcindex[wishindexp++] = atom.getChoice(i);
            } // for processed wishes
            // Participant wishes are addressed by negative indices
            for (int i = 0; i < pawn; i++) {
                // Participant wishes are addressed by negative numbers, -1, -2, ..., passed to
                // wishl.getWish.
                wishindex[wishindexp] = -i - 1;
                wishcindex[wishindexp++] = 0;
            } // for participant wishes
            boolean partialRICT = false;
            for (int i = 0; i < wishl.getSize(); i++) {
                WishListItem w = wishl.getWish(i);
                if (w.type == WishListItem.T_TORSION && atom.isWishProcessed(i) == false) {
                    wishindex[wishindexp] = i;
                    wishcindex[wishindexp++] = 0;
                }
            } // for unprocessed torsions

            // Inner coordinate descriptors, values and cartesian coordinates
            final int[][] icd = new int[4 * wn][];
            final double[] icv = new double[4 * wn];
            int icdp = 0;
            // Three coordinates for each RICT atom, indexed as 3 * (RICT atom index) + axis.
            final double[] caco = new double[3 * wn + 3];
            // Molecule atom -> RICT atom and back
            int[] ca = new int[seq.mol.a];
            int[] carev = new int[seq.mol.a];
            for (int i = 0; i < ca.length; i++) {
                ca[i] = -1;
                carev[i] = -1;
            }
            // RICT atoms are numbered in the order they first appear in the wishes. The code that
            // follows reads RICT atom 0 as the atom under placement, which depends on the first
            // wish listing it first.
            int cap = 0;
            if (debug != null && debug.getWillPrint()) {
                debug.printBC("Fill inner coordinate descriptors");
            }
            for (int i = 0; i < wishindexp; i++) {
                int cn = wishcindex[i];
                if (debug != null && debug.getWillPrint()) {
                    debug.printB("Process wish #" + wishindex[i] + " Choice: " + cn);
                }
                WishListItem wli = null;
                wli = wishl.getWish(wishindex[i]);

                // Linear bends cannot be handled: stop here
                if ( (partialRICT && wli.type == WishListItem.T_TORSION) || (wli.type == WishListItem.T_BANGL && wli.d[cn] == 180.0)) {
                    if (debug != null && debug.getWillPrint()) {
                        debug.printB("Process wish #" + wishindex[i] + " Choice: " + cn
                                + " will be skipped due to a linear bend.");
                    }
                    partialRICT = true;
                    break;
                } // if linear bend

                wli.printout(debug);

                // Register new participant atoms
                for (int j = 0; j < wli.atoms.length; j++) {
                    if (ca[wli.atoms[j]] == -1) {
                        ca[wli.atoms[j]] = cap;
                        carev[cap] = wli.atoms[j];
                        if (debug != null && debug.getWillPrint()) {
                            debug.println("New RICT participant atom: " + wli.atoms[j] + " -> " + cap);
                        }
                        cap++;
                    }
                } // for j

                switch (wli.type) {
                    case WishListItem.T_BLEN: // bond length
                        icd[icdp] = new int[3];
                        // The first entry is the descriptor kind code and the rest are RICT atom
                        // indices.
                        icd[icdp][0] = 3;
                        icd[icdp][1] = ca[wli.atoms[0]];
                        icd[icdp][2] = ca[wli.atoms[1]];
                        icv[icdp] = wli.d[cn];
                        icdp++;
                        break;
                    case WishListItem.T_BANGL: // bond angle
                        icd[icdp] = new int[4];
                        icd[icdp][0] = 4;
                        icd[icdp][1] = ca[wli.atoms[0]];
                        icd[icdp][2] = ca[wli.atoms[1]];
                        icd[icdp][3] = ca[wli.atoms[2]];
                        // Wish angles are in degrees, while RICT values are in radians.
                        icv[icdp] = wli.d[cn] * Math.PI / 180.0;
                        icdp++;
                        break;
                    case WishListItem.T_TORSION: // torsion: take the allowed value nearest to the actual one
                        {
                            double[][] ac = new double[4][];
                            for (int k = 0; k < 4; k++) {
                                ac[k] = null;
                                switch (wli.coordinfo[k]) {
                                    case WishListItem.A_TOPLACE:
                                        ac[k] = atom.getCoordinates();
                                        break;
                                    case WishListItem.A_INFRAG:
                                        ac[k] = frags.getCoordinate(atom.confNo, wli.atoms[k]);
                                        break;
                                    default:
                                        break;
                                }
                            } // for k
                            double actual = WishListItem.calcDihedralAngle(ac[0], ac[1], ac[2], ac[3]);
                            if (debug != null && debug.getWillPrint()) {
                                debug.println("Actual value: " + actual);
                            }
                            double nearest = 1000.0;
                            for (int k = 0; k < wli.d.length; k++) {
                                // The allowed value is chosen by absolute value and then given the
                                // sign of the actual angle. For example, actual -170 with allowed
                                // values {60, 180} gives -180.
                                if (Math.abs(Math.abs(nearest) - Math.abs(actual))
                                        > Math.abs(Math.abs(actual) - Math.abs(wli.d[k]))) {
                                    nearest = actual < 0.0 ? -Math.abs(wli.d[k]) : Math.abs(wli.d[k]);
                                }
                            } // for k
                            if (debug != null && debug.getWillPrint()) {
                                debug.println("Nearest value: " + nearest);
                            }
                            icd[icdp] = new int[5];
                            icd[icdp][0] = 8;
                            icd[icdp][1] = ca[wli.atoms[0]];
                            icd[icdp][2] = ca[wli.atoms[1]];
                            icd[icdp][3] = ca[wli.atoms[2]];
                            icd[icdp][4] = ca[wli.atoms[3]];
                            icv[icdp] = nearest * Math.PI / 180.0;
                            icdp++;
                            break;
                        }
                    default:
                        break;
                } // switch type
            } // for wishes

            if (debug != null && debug.getWillPrint()) {
                debug.printBC("Fill cartesian coordinates");
            }
            if (debug != null && debug.getWillPrint()) {
                debug.println("Atoms: " + cap);
            }
            for (int i1 = 0; i1 < seq.mol.a; i1++) {
                if (ca[i1] != -1) {
                    double[] c = new double[3];
                    // The atom under placement keeps its own coordinates and is left free. Every
                    // other participant atom is held in place by three cartesian constraints.
                    if (i1 == store.atomNo) {
                        // The atom under placement
                        for (int j = 0; j < atom.dim; j++) {
                            // Only the first dim coordinates are copied, and dim is 3 here.
                            c[j] = atom.coord[j];
                        }
                        if (debug != null && debug.getWillPrint()) {
                            debug.printB("Coordinates for AUP");
                        }
                    } else {
                        double[] fc = frags.getCoordinate(atom.confNo, i1);
                        for (int j = 0; j < atom.dim; j++) {
                            c[j] = fc[j];
                        }
                        if (debug != null && debug.getWillPrint()) {
                            debug.printB("Coordinates for atom " + i1);
                        }
                        // Fix the cartesian coordinates of the other atoms
                        for (int j = 0; j < 3; j++) {
                            icd[icdp] = new int[2];
                            switch (j) {
                                case 0:
                                    icd[icdp][0] = 16;
                                    break;
                                case 1:
                                    icd[icdp][0] = 17;
                                    break;
                                case 2:
                                    icd[icdp][0] = 18;
                                    break;
                                default:
                                    break;
                            }
                            icd[icdp][1] = ca[i1];
                            icv[icdp] = c[j];
                            if (debug != null && debug.getWillPrint()) {
                                debug.println("Cartesian coordinate requirement. Atom: " + ca[i1] + " c.no.: " + j
                                        + " value: " + c[j]);
                            }
                            icdp++;
                        } // for j
                    }
                    for (int j = 0; j < 3; j++) {
                        caco[ca[i1] * 3 + j] = c[j];
                    }
                } // if participant
            } // for i1
            if (debug != null && debug.getWillPrint()) {
                debug.println("Inner coordinates: " + icdp);
            }
            if (debug != null && debug.getWillPrint()) {
                debug.printBC("Invoke RICTStep");
            }

            // Values for the RICT parameter object
            final int f_cap = cap;
            final int f_icdp = icdp;
            // The debug-only values below are null when nothing is printed, so
            // requestStructureWindow does no work.
            final debugPrintout f_debug = debug != null && debug.getWillPrint() ? debug : null;
            final int[] f_ovrci = f_debug != null ? new int[seq.mol.a] : null;
            if (f_ovrci != null) {
                for (int i1 = 0; i1 < seq.mol.a; i1++) {
                    if (ca[i1] == -1) {
                        f_ovrci[i1] = -1;
                    } else {
                        // Offset of the atom inside caco (3 per RICT atom), or -1 for atoms that
                        // are not part of the RICT problem.
                        f_ovrci[i1] = 3 * ca[i1];
                    }
                }
            }
            final FragmentAtomFuseStore f_store = f_debug != null ? store : null;
            final FragmentAtomFuseItem f_atom = f_debug != null ? atom : null;
            final CleanDebug.MolAppletRecorder f_recorder = f_debug != null
                    ? new CleanDebug.MolAppletRecorder("RICT steps", "RICT steps") : null;
            final int f_a1 = store.atomNo;
            Optimization.RICT rparam = new Optimization.RICT() {
                public int getAtomCount() {
                    return f_cap;
                }

                public double[] getCartesianCoordinates() {
                    return caco;
                }

                public int getDimensionCount() {
                    return 3;
                }

                public int getInternalCoordinateCount() {
                    return f_icdp;
                }

                public int[][] getInternalCoordinateDescriptors() {
                    return icd;
                }

                public double[] getInternalCoordinateValues() {
                    return icv;
                }

                public double[] getMetric() {
                    double[] m = new double[3];
                    m[0] = 1.0;
                    m[1] = 1.0;
                    m[2] = 1.0;
                    return m;
                }

                public void requestStructureWindow() {
                    if (f_debug != null) {
                        f_store.writeFusingConformerApplet(f_debug, f_atom, null, "" + f_a1, "RICT step", caco, f_ovrci,
                                f_recorder);
                    }
                }
            }; // RICT parameters
            Optimization.RICTStep stepper = new Optimization.RICTStep();
            Optimization.RICTStep.debug = debug;
            if (debug != null && debug.getWillPrint()) {
                debug.println("Cartesian coordinates:");
                debug.printVector(caco);
                debug.incLevel("RICT parameters");
                stepper.printout(rparam, carev, debug);
                debug.decLevel();
            }

            int stepresult = 0;
            if (!partialRICT) {
                try {
                    stepresult = stepper.doSingleAtomStep(rparam);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.println("Exception, result failed");
                    }
                    // An exception from the step counts as a failed step (non-zero result).
                    stepresult = 1;
                }
            } else {
                stepresult = 0;
            }
            if (debug != null) {
                debug.println("Cartesian coordinates:");
                debug.printVector(caco);
                debug.println("Step result: " + stepresult);
                if (f_recorder != null) {
                    f_recorder.placeButtonApplet(debug);
                }
            }

            if (stepresult == 0) {
                if (debug != null) {
                    debug.println("SUCCESS.");
                    debug.println("Invoke new proximity check");
                }
                // The atom under placement is the first RICT atom
                double[] newac = new double[3];
                // RICT atom 0 is the atom under placement, so its new position is the first three
                // entries of caco.
                newac[0] = caco[0];
                newac[1] = caco[1];
                newac[2] = caco[2];
                double[] mc = new double[store.fragmentAtomList.length];
                int newpcres = store.proximityCheck(atom, newac, 0.0, wishl, null, null, null, mc, debug);
                // Bit 4 (a near-zero metric proximity) rejects the placement. Bit 1 (close
                // proximity) still accepts it but marks optimisation as required.
                if ((newpcres & 4) == 0) {
                    if (debug != null) {
                        debug.println("No <EPS proximity.");
                    }
                    if (debug != null) {
                        debug.println("Backcheck bond lengths.");
                    }
                    boolean failed = false;
                    boolean optreq = false;
                    if ((newpcres & 1) != 0) {
                        optreq = true;
                    } else {
                        for (int i1 = 0; i1 < f_icdp; i1++) {
                            // Only bond length descriptors (low four bits equal to 3) are checked.
                            // A metric correction above 0.4 toward the bonded atom also requires
                            // optimisation.
                            if ((icd[i1][0] & 0xf) == 3) {
                                if (debug != null) {
                                    debug.println("Check for ICD# " + i1);
                                }
                                int targeta = carev[icd[i1][2]];
                                if (debug != null) {
                                    debug.println("Target atom:" + targeta);
                                }
                                double metridc = mc[store.atomToFragmentA[targeta]];
                                if (debug != null) {
                                    debug.println("Metrid correction:" + metridc);
                                }
                                if (Math.abs(metridc) > 0.4) {
                                    optreq = true;
                                    if (debug != null) {
                                        debug.println("Bond length mismatch: optimization required.");
                                    }
                                }
                            } // if bond length
                        } // for i1
                    }
                    if (!failed) {
                        atom.coord[0] = caco[0];
                        atom.coord[1] = caco[1];
                        atom.coord[2] = caco[2];
                        // The atom takes the RICT position and is finalised. The number of RICT
                        // steps is returned to signal success.
                        atom.state = S_RICTED;
                        store.finalizeAtom(atom.storeID);
                        if (debug != null) {
                            debug.println("Atom finalized.");
                        }
                        if (optreq) {
                            // The item finalised just above is the last entry of the final list.
                            store.getFinal(store.getFinalSize() - 1).opt_required = true;
                        }
                        return stepper.laststeps;
                    }
                    return -1;
                } // if no zero metrid proximity
                if (debug != null) {
                    debug.println("Proximity error.");
                }
                return -1;
            } // if step succeeded
            if (debug != null) {
                debug.println("FAILED.");
            }
            return -1;
        } // if RICT enabled in 3D
        return -1;
    } // doRICT

    /**
      Do place M2RES in orthogonal dir, calculate proximity as condition.
      It orthogonalises the current base, then calculates whether it
      is possible to place M2res orthogonal using the current base.
      Every direction passing the proximity check is registered
      into FuseStore.finals.
     */
    public void doInSpacePlacement(FragmentAtomFuseStore store, WishList wishl, debugPrintout debug) {
        if (debug != null && debug.getWillPrint()) {
            debug.printBC("Try in-space placement");
        } // when debug

        // Temporary
        FragmentAtomFuseItem atom = this;

        // -----------------------------------------------------------------------------
        // Check fragment real dimensionality
        // -----------------------------------------------------------------------------
        int maxd = store.getFuseSystemRealDim(atom);
        if (debug != null && debug.getWillPrint()) {
            debug.println("Real D=" + maxd);
        }

        // Proximity check for 2D
        if (atom.getReady() == false && atom.d2res > - (Clean3D.OPT_CP_EPS)) {
            if (debug != null && debug.getWillPrint()) {
                debug.printB("Check for proximity");
            };
            int pcres = store.proximityCheck(atom, null, atom.d2res, wishl, null,
                                             null, null, null, debug);
            // Debug
            if (debug != null && debug.getWillPrint()) {
                debug.println("Check result: " + pcres);
            }

      // Check for "really correct" (no proximity, no mismatch). and finalize
            if (atom.getReady() == false && Math.abs(atom.d2res) <= Clean3D.OPT_CP_EPS) {
                // Result 0 finalises the atom directly. Result 1 (close proximity only) finalises
                // it with optimisation required. Any other result leaves the atom open.
                if (pcres == 0) {
                    store.finalizeAtom(atom.storeID);
                    if (debug != null && debug.getWillPrint()) {
                        debug.println("No proximity/mismatch: placement done.");
                    }
                }; // when fully OK
                if (pcres == 1) {
                    store.finalizeAtom(atom.storeID).opt_required = true;
                    if (debug != null && debug.getWillPrint()) {
                        debug.println("Proximity, no mismatch: done with optreq");
                    }
                }; // if optreq 2D
            } // fully OK condition

            // Check for close proximity/no mismatch condition, finalize in 2D  
            if (atom.getReady() == false && (pcres == 0 || pcres == 1)) {
                // A positive residual in a structure of fewer than 3 dimensions is placed by
                // opening the next axis.
                if (atom.d2res > 0.0 && maxd < 3) // 2D
                {
                    if (debug != null && debug.getWillPrint()) {
                        debug.println("Less than 3D structure, open new dimension in D2 or D3");
                    }
            // 0D structure is a consistency error. 
            // 1D structure can be finalized by simple dimension open
                    if (maxd == 0) {
                        System.err.println("Consistency error: 0D structure.");
                    } // 0D structure
                    else if (maxd == 1) // 1D
                    {
                        if (debug != null && debug.getWillPrint()) {
                            debug.println("1D structure, place M2RES simply.");
                        }
                        // In 1D the residual goes entirely onto axis 1 (coordinate sqrt(d2res)).
                        atom.coord[maxd] = Math.sqrt(atom.d2res);
                        store.finalizeAtom(atom.storeID);
                    } // 1D opening simply
                    else // 2D opening
                    {
                        if (debug != null && debug.getWillPrint()) {
                            debug.println("2D structure, place M2RES +/-");
                        }
                        multiDim base = new multiDim(1, 3);
                        // In 2D the residual becomes a single vector along the third axis. The +1
                        // and -1 coefficients in vv describe the two mirror placements.
                        base.putV(0, 2, Math.sqrt(atom.d2res));

                        multiDim vv = new multiDim(2, 1);
                        vv.putV(0, 0, 1.0);
                        if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (this.Hin2Hgroup || this.Hin3Hgroup)) {
                            if (debug != null) {
                                debug.printB("Hin2/3 hack: skip (-) place in 2D");
                            }
                        } else {
                            // With the H-group option only the + placement is kept.
                            vv.putV(1, 0, -1.0);

                        }
                        // Finalize with 2D params
                        store.finalizeAtom(atom.storeID, base, vv);
                    }; // when 2D

                    if (atom.getReady() && pcres == 1) {
                        store.getFinal(store.getFinalSize() - 1).opt_required = true;
                    }; // there is final item
                } // eligible case, 2D(<3D) and have final residual
            }; // if 2D and noresidual

            // Mark optimization required when finalized with close proximity
            if (atom.getReady() && pcres == 1) {
                store.getFinal(store.getFinalSize() - 1).opt_required = true;
            }
        } // d2res is nonzero (accepting 0. values) and no placed so far 

        // -----------------------------------------------------------------------------  
        // Do in_subspace 
        // Condition: not placed so far, Mres is not zero (Mres>=eps)
        // and there is enough space
        // -----------------------------------------------------------------------------
        if (atom.getReady() == false && Math.abs(atom.d2res) >= Clean3D.OPT_CP_EPS &&
            atom.base.size() < atom.base.getD() && maxd >= 3) {
            if (debug != null && debug.getWillPrint()) {
                debug.printHR();
            }

            if (debug != null && debug.getWillPrint()) {
                debug.println("<CENTER><B>In space placeme?</B></CENTER>");
            }
            if (debug != null && debug.getWillPrint()) {
                debug.println("Look for bases");
            }

        // Generate new subspace for the in space scheme
            subSpace s = new subSpace(null);
            s.setBase(atom.base);
            s.generateOrthogonalSubspace();

      // If we have spare dimensions, try the orthogonal directions
            if (s.ortho.n != 0) {
                // Debug
                if (debug != null && debug.getWillPrint()) {
                    debug.println("In-space orthogonals:");
                    s.ortho.printDebug(debug);
                } // dbg ortho

        // Place atom somewhere is s
                int[] flags = new int[2 * s.ortho.n]; // result for each direction
                // Every free orthogonal direction is tried both ways (sign -1, then +1) at
                // distance sqrt(|d2res|).
                double l = Math.sqrt(Math.abs(atom.d2res));
                double[] c = atom.getCoordinates(); // shift basis
                FragmentAtomFinalItem fin = null;

                if (debug != null && debug.getWillPrint()) {
                    debug.Tstart();
                    debug.TprintBC(5, "Results:");
                    debug.Trow();
                    debug.TprintBC("#");
                    debug.TprintBC("Dir");
                    debug.TprintBC(2, "Res");
                    debug.TprintBC("Action");
                    debug.Trow();
                } // dbg fin

        // Preprocess multiDim vect
                multiDim vect = null;

        // Search for located -+, and register
                for (int i = 0; i < s.ortho.n; i++) {
                    for (double sign = -1.0; sign < 1.5; sign += 2) {
                        // Calculate new position
                        double[] newc = V.plus(c, V.dot(sign * l, s.ortho.getV(i)));

                        // Check for new placement result
                        int cres = store.proximityCheck(atom, newc, 0.0, wishl,
                                                        null, null, null, null, debug);
                        // Debug
                        if (debug != null && debug.getWillPrint()) {
                            debug.TprintB("" + i);
                            debug.TprintC(sign < 0.0 ? "-" : "+");
                            debug.TprintC("" + cres);

                            String res = "";
                            if (cres == 0) {
                                res = "OK";
                            }
                            if ( (cres & 1) != 0) {
                                res += "Close ";
                            }
                            if ( (cres & 2) !=
                                0) {
                                res += "Mismatch ";
                            }
                            if ( (cres & 4) !=
                                0) {
                                res += "ZeroMetrid";
                            }
                            debug.TprintC(res);
                        } // if have to print report

              // Set as new possible, if can be perfect
                        if (cres == 0 ||
                            cres ==
                            1) {
                            boolean skipset = false;
                            // neccessary ?
                            if (vect == null) {

                // Copy created base into the temporary store item
                                vect = new multiDim(2 * s.ortho.n,
                                                    s.ortho.n);
                                // The first direction that passes creates the final item with all
                                // orthogonals as its base. Later passing directions only add
                                // coefficient rows to vect.
                                fin = store.finalizeAtom(atom.storeID, s.ortho, vect);

                // Debug
                                if (debug != null && debug.getWillPrint()) {
                                    debug.Tprint("Alloc and set");
                                }
                            } // alloc primer
                            else {
                                // Debug
                                if (debug != null && debug.getWillPrint()) {
                                    debug.Tprint("Set only");
                                }

                                if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (this.Hin2Hgroup || this.Hin3Hgroup)) {
                                    // With the H-group option only the first passing direction is
                                    // kept. Its own coefficient is skipped as well, leaving only
                                    // the allocated entry.
                                    skipset = true;
                                }

                            }
                            if (skipset) {
                                if (debug != null) {
                                    debug.printB("H2/3group hack: skip set after alloc");
                                }
                            } else {

                // Set coefficient
                                vect.putV(vect.n, i, sign * l);

                // Register that there is <EPS entry
                                if (cres == 1) {
                                    // Debug
                                    if (debug != null && debug.getWillPrint()) {
                                        debug.Tprint("Set optreq flag");
                                    }

                                    // The close proximity flag applies to the selection that was
                                    // just added, the last one.
                                    fin.setOptRequired(fin.getSelections() - 1);
                                }; // if close proximity
                            } // HGROUP HACK
                        } // have to store in finals

                        if (debug != null && debug.getWillPrint()) {
                            debug.Trow();
                        } // dbg fin
                    } // for sign
                } // for i, prepare selections

                if (debug != null && debug.getWillPrint()) {
                    debug.Tstop();
                }

        // Debug
                if (debug != null && debug.getWillPrint() && fin != null) {
                    debug.incLevel("Final item:");
                    fin.printout(debug);
                    debug.decLevel();
                } // if found selection
            } // if successfully gereated subspace
            else {
                if (debug != null && debug.getWillPrint()) {
                    debug.println("No in-space orthogonals.");
                } // dbg ortho
            } // else when no orthogonals
        } // if can place by in-space scheme
    } // doInSpacePlacement 

    /**
      Place the atom by opening a new dimension: 1D placement when
      the proximity check is clean, 2D placement otherwise, then
      finalize it.
     */
    void doNewDPlacement(FragmentAtomFuseStore store, WishList wishl, debugPrintout debug) {
        if (debug != null && debug.getWillPrint()) {
            debug.printBC("Try new Dim placement");
        } // when debug

        // Temporary
        FragmentAtomFuseItem atom = this;

        // -----------------------------------------------------------------------------
        // Proximity check for new metric
        // -----------------------------------------------------------------------------
        if (debug != null && debug.getWillPrint()) {
            debug.printBC("<CENTER><B>Proximity check</B></CENTER>");
        }
        BitSet mismatch = new BitSet(store.fragmentAtomList.length);
        BitSet prox = new BitSet(store.fragmentAtomList.length);
        double[] mcorr = new double[store.fragmentAtomList.length];
        int pcres = store.proximityCheck(atom, null, atom.d2res, wishl, null, prox,
                                         mismatch, mcorr, debug);
        if (debug != null && debug.getWillPrint()) {
            debug.incLevel("Proximity check: " + pcres);
            debug.print("<TABLE border=1>");
            debug.print(
                    "<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD><B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD><B>Metrid corr.</B></TD></TR>");
            for (int i = 0; i < store.fragmentAtomList.length; i++) {
                debug.println("<TR><TD>" + i + "</TD><TD>" + store.fragmentAtomList[i] + "</TD><TD>" +
                              mismatch.get(i) + "</TD><TD>" + prox.get(i) +
                              "</TD><TD>" + mcorr[i]);
            } // for i 
            debug.print("</TABLE>");
            debug.decLevel();
        } // debug

        multiDim newc = new multiDim(store.fragmentAtomList.length, 2);

        double anewc[] = new double[2];
        // A clean proximity check (0) uses 1D placement. Any flag uses 2D placement, which can
        // also meet the metric corrections.
        if (pcres == 0) {
            FragmentAtomFuseStore.mPlace1D(atom.d2res, store.fragmentAtomList.length,
                           mcorr, newc, anewc);
            // Debug
            if (debug != null && debug.getWillPrint()) {
                debug.incLevel("Invoked 1D placement");
                debug.println("<CENTER><B>Place parameters:</B></CENTER>");
                debug.println("d2res=" + atom.d2res);
                debug.println("<CENTER><B>Place results:</B></CENTER>");
                debug.println("New atom coordinates:");
                debug.printVector(anewc);
                debug.println("New coordinates to concatenate:");
                newc.printDebug(debug);
                debug.decLevel();
            }
            // Finalize 
            FragmentAtomFinalItem fin = store.finalizeAtom(atom.storeID, newc, anewc,
                    atom.dim ==
                    2 /*1D+M2 placement, or M2-only placement*/);
            if (debug != null && debug.getWillPrint()) {
                debug.incLevel("Final item:");
                fin.printout(debug);
                debug.decLevel();
                debug.println("Atom placement done.");
            } // dbg fin
        } else {
            if (debug != null && debug.getWillPrint()) {
                debug.incLevel("Invoke 2D placement");
            }
            FragmentAtomFuseStore.mPlace2D(atom.d2res, store.fragmentAtomList.length,
                           mcorr, newc, anewc);
            // Debug
            if (debug != null && debug.getWillPrint()) {
                debug.println("<CENTER><B>Place parameters:</B></CENTER>");
                debug.println("d2res=" + atom.d2res);
                debug.println("<CENTER><B>Place results:</B></CENTER>");
                debug.println("New atom coordinates:");
                debug.printVector(anewc);
                debug.println("New coordinates to concatenate:");
                newc.printDebug(debug);

                // Backcheck whether new coordinates place it to correct M distance
                debug.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
                debug.println("M<sub>res</sub> placed: " +
                              debugPrintout.formatNumber(newc.metrid(anewc)));
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("Atom");
                debug.TprintBC("New dM");
                debug.TprintBC("Desired");
                debug.TprintBC("diff");
            } // print backcheck results 
            for (int i = 0; i < newc.n; i++) {
                if (debug != null && debug.getWillPrint()) {
                    debug.Trow();
                }

                double[] v = V.minus(anewc, newc.getV(i));
                double m = newc.metrid(v);
                if (debug != null && debug.getWillPrint()) {
                    debug.Tprint("" + i);
                    debug.Tprint("" +
                                 debugPrintout.formatNumber(m));
                    debug.Tprint("" +
                                 debugPrintout.formatNumber(mcorr[i]));
                    debug.Tprint("" +
                                 debugPrintout.formatNumber(m - mcorr[i]));
                }
            } // for i 
            if (debug != null && debug.getWillPrint()) {
                debug.Tstop();
            }
            if (debug != null && debug.getWillPrint()) {
                debug.decLevel();
            } // when have to close the "Invoke" level. 

            FragmentAtomFinalItem fin = store.finalizeAtom(atom.storeID, newc,
                    anewc, false /*2D+M2 placement*/);
            if (debug != null && debug.getWillPrint()) {
                debug.incLevel("Final item:");
                fin.printout(debug);
                debug.decLevel();
            }; // when debug
        } // 2D placement
    } // doNewDPlacement

} // FragmentAtomFuseItem
