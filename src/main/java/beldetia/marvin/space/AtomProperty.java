/*
 * Exposes per-atom data such as type, label, charges and coordinates through
 * MoleculeIterators.AtomPropertyInterface, using two inner adapters. One adapter reads from a
 * Molecule; the other reads from a StaticMolecule plus coordinate arrays supplied separately. The
 * outer class creates them through its factory methods. setMolecule must be called on an adapter
 * before any of its getters, and partial charges are computed lazily and cached until the next
 * setMolecule.
 */
package beldetia.marvin.space;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

public class AtomProperty 
{
	/**
	 * Reads each value straight from the current Molecule's atoms, so atom edits show up on the
	 * next call; only the partial-charge calculation is cached.
	 */
	public class MoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface
	{
		protected Molecule mol = null;
		private ChargePlugin chargeCalc = null;
		
		public void setMolecule(Object mol)
		{
			this.mol = (Molecule)mol;
			// Dropping the cached calculation makes the next getPartialAtomCharge call recompute
			// charges for the new molecule instead of returning values for the old one.
			chargeCalc = null;
		}

		public int getType(int atomIndex)
		{
			return mol.getAtom(atomIndex).getAtno();
		}
		
		public String getLabel(int atomIndex) 
		{
			String l = mol.getAtom(atomIndex).getAliasstr();
			// An alias string takes priority; an atom with no alias gets the periodic-table symbol
			// for its atomic number.
			return (l != null) ? l : PeriodicSystem.getSymbol(mol.getAtom(atomIndex).getAtno());
		}

		public float getCharge(int atomIndex)
		{
			return (float)mol.getAtom(atomIndex).getCharge();
		}

		public float getBFactor(int atomIndex)
		{
			return 0.0f;
		}
		
		public float getPartialAtomCharge(int atomIndex) throws Exception
		{
			// The first call runs the charge calculation for the whole molecule, and later calls
			// for any atom index reuse that result.
			if(chargeCalc == null)
				calcCharges();
			return (float)chargeCalc.getTotalCharge(atomIndex);
		}
		
		public int getResidueTypeId(int atomIndex)
		{
			return -1;
		}
		
		public int getSecondaryStructureType(int atomIndex)
		{
			return 0;
		}

		public float getX(int atomIndex)
		{
			return (float)mol.getAtom(atomIndex).getX();
		}

		public float getY(int atomIndex)
		{
			return (float)mol.getAtom(atomIndex).getY();
		}

		public float getZ(int atomIndex)
		{
			return (float)mol.getAtom(atomIndex).getZ();
		}
		
		
		private void calcCharges() throws PluginException 
		{
			chargeCalc = new ChargePlugin();
			chargeCalc.setLicenseEnvironment("MarvinSpace");
			chargeCalc.setMolecule(mol);		
			chargeCalc.run();
		}
	}
	
	/**
	 * Takes atom types from the StaticMolecule and coordinates from three float arrays; every
	 * other property returns a fixed default.
	 */
	public class StaticMoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface
	{
		StaticMolecule smol = null;
		public float[] xCoords = null;
		public float[] yCoords = null;
		public float[] zCoords = null;
		
		public void setMolecule(Object mol)
		{
			this.smol = (StaticMolecule)mol;
		}
		
		public void setCoordinates(Object coord, int i)
		{
			// i selects the axis (0 is x, 1 is y, 2 is z), and any other value is ignored;
			// getX/getY/getZ index these arrays directly, so each must be set and long enough for
			// the requested atom index.
			switch(i)
			{
			case 0:
				xCoords = (float[])coord;
				break;
			case 1:
				yCoords = (float[])coord;
				break;
			case 2:
				zCoords = (float[])coord;
				break;
			}
		}
		
		public int getType(int atomIndex)
		{
			return smol.getAtomType(atomIndex);
		}

		public String getLabel(int atomIndex) 
		{
			return null;
		}

		public float getCharge(int atomIndex)
		{
			return 0.0f;
		}

		public float getBFactor(int atomIndex) 
		{
			return 0.0f;
		}
		
		public float getPartialAtomCharge(int atomIndex) throws Exception
		{
			return 0.0f;
		}
		
		public int getResidueTypeId(int atomIndex)
		{
			return 0;
		}
		
		public int getSecondaryStructureType(int atomIndex)
		{
			return 0;
		}
		
		public float getX(int atomIndex)
		{
			return xCoords[atomIndex];
		}

		public float getY(int atomIndex)
		{
			return yCoords[atomIndex];
		}

		public float getZ(int atomIndex)
		{
			return zCoords[atomIndex];
		}
		
	}
	
	
	/**
	 * Returns a new adapter on every call, with no molecule set yet.
	 */
	public MoleculeAtomProperty getAtomProperty()
	{
		return new MoleculeAtomProperty();
	}
	
	
	public StaticMoleculeAtomProperty getStaticMoleculeAtomProperty()
	{
		return new StaticMoleculeAtomProperty();
	}
}
