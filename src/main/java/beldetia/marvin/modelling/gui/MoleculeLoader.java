/*
 * Iterates molecules from a list of file names held by the player, with one MolImporter open at a
 * time and one molecule read ahead so hasNext can answer. When the current file is used up, or
 * when the player waits for a next molecule and has no stream iterator, hasNext moves to the next
 * file. It wraps to the first file in cyclic mode and drops any file that fails to open. next
 * hands out the read-ahead molecule and clears it. loadMolecules reads whole files at once, and
 * sameMolecules compares two molecules through their getGrinv arrays.
 */
package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * iterates over the molecules stored in the input file
 */
class MoleculeLoader implements Iterator
{

	
	private final MViewPlayer viewPlayer;
	
	/**
	 * Read-ahead buffer, filled by getCurrentMolecule and emptied by next.
	 */
	Molecule currentMolecule = null;
	/**
	 * Starts at -1 so the first advance in hasNext lands on file 0.
	 */
	int currentFileIndex = -1;
	MolImporter mi = null;

	private boolean standardize = false;
	private boolean cyclicMode = false;
	/**
	 * Set when hasNext has confirmed a buffered molecule, so the next call to next returns it
	 * without advancing again.
	 */
	private boolean giveNext = false;

	/**
	 * Static buffers shared by every sameMolecules call, so calls must not overlap.
	 */
	private static int[] grInv = null;
	private static int[] tmpGrInv = null;


	public MoleculeLoader(MViewPlayer viewPlayer, String fileName)
	{
		this.viewPlayer = viewPlayer;
		if (fileName != null)
		{
			// The name goes into the player's list, which the loader shares with the player
			// instead of keeping its own copy.
			this.viewPlayer.fileNames.addElement(fileName);
		}
	}

	
	public MoleculeLoader(MViewPlayer viewPlayer, String[] files)
	{
		this.viewPlayer = viewPlayer;
		if (files != null)
		{
			for (int i=0; i<files.length; ++i)
			{
				this.viewPlayer.fileNames.addElement(files[i]);
			}
		}
	}

	
	@Override
	public boolean hasNext()
	{
		if (viewPlayer.fileNames.size() == 0)
		{
			return false;
		}

		if (!giveNext && ((viewPlayer.isWaitingForNextMolecule() && viewPlayer.streamIterator == null) || getCurrentMolecule() == null) )
		{
			// With the names ["a","b"] and the index at 1, a non-cyclic loader returns false here;
			// a cyclic one advances to (1+1)%2 = 0.
			if (currentFileIndex >= (viewPlayer.fileNames.size()-1) && !isCyclicMode())
				return false;

			currentFileIndex = (currentFileIndex + 1);
			currentFileIndex %= viewPlayer.fileNames.size();

			boolean importerOK = true;
			do
			{
				try
				{
					if (mi != null)
					{
						// The previous importer is closed before the next file is opened, so only
						// one input stays open.
						mi.close();		// close the formerly opened input file (if any)
					}
					if (((String) viewPlayer.fileNames.elementAt(currentFileIndex)).equals("-"))
						mi = new MolImporter(System.in);
					else
						mi = new MolImporter((String) viewPlayer.fileNames.elementAt(currentFileIndex));
					importerOK = true;
				}
				catch (IOException ex)
				{
					System.err.println("MolImporter: " + ex.getMessage());
					// A file that cannot be opened is dropped from the list. The retry uses the
					// same index, which now holds the following file; past the end it wraps to the
					// first file in cyclic mode, otherwise the loop stops.
					viewPlayer.fileNames.removeElementAt(currentFileIndex);
					importerOK = false;
					if (currentFileIndex >= viewPlayer.fileNames.size())
					{
						if (isCyclicMode() && viewPlayer.fileNames.size() > 0)
							currentFileIndex = 0;
						else
						{
							mi = null;
							// Leaving the index on the last file makes the next call stop at the
							// end check instead of retrying; for an empty list it becomes -1,
							// which also ends the loop.
							currentFileIndex = viewPlayer.fileNames.size()-1;
							break;
						}
					}
				}

			}
			while (!importerOK && currentFileIndex > -1);

			// If the newly opened file yields nothing on its first read, this call returns false,
			// and the following call moves on to the next file.
			giveNext = (getCurrentMolecule() != null);
			return (getCurrentMolecule() != null);

		}
		else
		{
			return true;
		}
	}
	
	
	public void add(String fileName)
	{
		viewPlayer.fileNames.addElement(fileName);
	}
	

	@Override
	public void remove()
	{
		
	}
	

	@Override
	public Object next()
	{
		if (giveNext || hasNext())
		{
			Molecule m = currentMolecule;
			currentMolecule = null;
			giveNext = false;
			return m;
		}
		else	return null;
	}
	

	public Molecule[] loadMolecules(String[] fileNames)
	{
		return loadMolecules(fileNames, false);
	}

	
	public Molecule[] loadMolecules(String[] fileNames, boolean standardize)
	{
		if (fileNames == null)	return null;
		
		MolImporter mi;
		Molecule m;

		Vector molVec = new Vector();

		try
		{
			// Reads every molecule of each file in order into one array. An IOException skips all
			// remaining files but keeps what was read so far; null is returned when nothing was
			// read.
			for (int i=0; i<fileNames.length; ++i)
			{
				mi = new MolImporter(fileNames[i]);

				m = null;
				do
				{
					m = mi.read();
					if (m != null)
					{
						molVec.addElement(m);
					}
				}
				while (m != null);
			}
		}
		catch (IOException ex)
		{
			System.err.println(ex.getMessage());
		}

		if (molVec.size() == 0)		return null;

		Molecule[] mols = new Molecule[molVec.size()];
		molVec.toArray(mols);

		return mols;
	}
	

	private Molecule getCurrentMolecule()
	{
		// Reads from the importer only when the buffer is empty, so repeated calls return the same
		// molecule.
		if (currentMolecule != null)	return currentMolecule;
		if (mi == null)	return null;
		try
		{
			currentMolecule = mi.read();
			if (currentMolecule != null && standardize)
			{
			}
		}
		catch (IOException ex)
		{
			System.err.println("MolImporter read: " + ex.getMessage());
			// On a read error the buffer stays empty and null is returned, which hasNext treats as
			// the file being used up.
			return null;
		}

		return currentMolecule;
	}
	

	public boolean isStandardize() {
		return standardize;
	}

	
	public void setStandardize(boolean standardize) {
		this.standardize = standardize;
	}


	public boolean isCyclicMode()
	{
		return cyclicMode;
	}

	public void setCyclicMode(boolean cyclicMode)
	{
		this.cyclicMode = cyclicMode;
	}
	
	
	public static boolean sameMolecules(Molecule m1, Molecule m2)
	{
		if (m1 == m2)	return true;
		if (m1 == null || m2 == null)		return false;
		if (m1.getAtomCount() != m2.getAtomCount())	return false;

		// The buffers are reallocated only when the atom count changes, so repeated comparisons of
		// same-sized molecules allocate nothing.
		if (grInv == null || grInv.length != m1.getAtomCount())
		{
			grInv	= new int[m1.getAtomCount()];
		}
		m1.getGrinv(grInv);
		if (tmpGrInv == null || tmpGrInv.length != grInv.length)
		{
			tmpGrInv = new int[grInv.length];
		}
		m2.getGrinv(tmpGrInv);

		// Molecules with equal atom counts count as the same only when the two getGrinv arrays
		// match element by element, in order.
		for (int i=0; i<tmpGrInv.length; ++i)
		{
			if (grInv[i] != tmpGrInv[i])	return false;
		}
		
		return true;
	}


}
