package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.io.Serializable;

public class History
implements Serializable
{
	private MDocument[] molHist;
	private Point[] cornerHist;
	private int[] autoHydrogenizeHist;
	/**
	 * molHistCur is the index of the current snapshot and molHistMax is the last one that can be
	 * redone; both are -1 when the history is empty.
	 */
	private int molHistLen , molHistCur , molHistMax;
	private boolean historyOverflow = false;

	/**
	 * Creates a <b>History</b> object with a history size of 100 snapshots.
	 * @see #getCapacity()
	 * @see #setCapacity(int)
	 */
	History()
	{
		molHistLen = 100;
		// Starting at -1 means the first historize writes index 0.
		molHistMax = molHistCur = -1;
		molHist = new MDocument[molHistLen];
		cornerHist = new Point[molHistLen];
		autoHydrogenizeHist = new int[molHistLen];
	}

	/**
	 * Returns the current history capacity, which means the number of
	 * historized snapshots.
	 */
	public int getCapacity(){
		return molHistLen;
	}

	/**
	 * Changes the history capacity, which means the number of
	 * historized snapshots. Small capacity values speed up performance
     * and save memory at the cost of having fewer undoes.
	 * Pass zero to disable history. <p>
	 * <b>Note</b>: Limiting history size also affects the
	 * number of redoes.
	 *
	 * This operation clears the history.
	 *
	 * @param l the desired history length
	 */
	public void setCapacity(int l) {
		molHistLen = l;
		molHistMax = molHistCur = -1;
		molHist = new MDocument[l];
		cornerHist = new Point[l];
		autoHydrogenizeHist = new int[l];
	}

	public void clear(){
		setCapacity(getCapacity());
	}

	public boolean hasChanged(){
		return molHistCur >= 0 || historyOverflow;
	}



	/** Can we undo? */
	public boolean isUndoable() {  return molHistCur > 0;  }

	/** Can we redo? */
	public synchronized boolean isRedoable() {  return molHistCur < molHistMax;  }



	MDocument back(){
		// Callers must check isUndoable or isRedoable first, as the index is not bounds-checked. A
		// copy is returned so later edits don't change the stored snapshot.
		return molHist.length != 0 ? molHist[--molHistCur].cloneDocument() : null;
	}

	MDocument forward(){
		return molHist.length != 0 ?  molHist[++molHistCur].cloneDocument() : null;
	}



	void historize(MDocument doc, Point corner, int autoh){
		if (molHist.length == 0){
			molHistCur = -1;
			molHistMax = -1;
			return;
		}
		// Two empty documents in a row overwrite each other instead of using up two undo steps.
		if (molHistCur > 0 && molHist[molHistCur].isEmpty() && doc.isEmpty())
			molHistCur--;
		int size = molHist.length;
		if (molHistCur < size-1){
			molHist[++molHistCur] = doc.cloneDocument();
			cornerHist[molHistCur] = corner;
			autoHydrogenizeHist[molHistCur] = autoh;
		}
		else {
			// When the buffer is full, the oldest snapshot is dropped and the others shift down
			// one slot. The current index stays at the last slot.
			System.arraycopy(molHist, 1, molHist, 0, size-1);
			molHist[size-1] = doc.cloneDocument();
			System.arraycopy(cornerHist, 1, cornerHist, 0, size-1);
			cornerHist[size-1] = corner;
			System.arraycopy(autoHydrogenizeHist, 1, autoHydrogenizeHist, 0, size-1);
			autoHydrogenizeHist[size-1] = autoh;
			// Keeps hasChanged true even after undo returns to the oldest snapshot that is still
			// kept.
			historyOverflow = true;
		}
		// A new snapshot discards every redo step after it.
		molHistMax = molHistCur;
	}



	void unhistorize(){
		if (molHistCur > 0)
			--molHistCur;
	}

	MDocument getPreviousDocument(int delta){
		return molHist.length != 0 && molHistCur >= delta ? molHist[molHistCur - delta] : null;
	}

	MDocument getDocument(){
		return molHist.length != 0 && molHistCur >= 0 ? molHist[molHistCur] : null;
	}

	Molecule getMolecule(){
		MDocument doc = getDocument();
		return doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
	}

	Point getCorner(){
		return molHistCur < 0 ? null : cornerHist[molHistCur];
	}

	void setCorner(Point p){
		if (molHistCur < 0)
			return;
		cornerHist[molHistCur] = p;
	}

	int getAutoHydrogenize(){
		// Fails when the history is empty, since molHistCur is then -1.
		return autoHydrogenizeHist[molHistCur];
	}

	void setAutoHydrogenize(int autoh){
		autoHydrogenizeHist[molHistCur] = autoh;
	}

}
