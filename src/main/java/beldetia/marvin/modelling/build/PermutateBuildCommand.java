/*
 * Re-indexes another build command's atoms into a larger molecule. The constructor maps the base
 * command's atoms, anchor atoms and non-anchor atoms through a permutation into a new simple build
 * over the given top molecule. Building then runs the base command and registers its coordinates
 * for this command.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

public class PermutateBuildCommand extends BuildCommand {

	BuildCommand baseCommand = null;
	BuildSequence.SimpleBuild cmd = null;
	/**
	 * Indexed by the base command's atom numbers and giving positions in the top molecule. It must
	 * cover every index the base command uses, or the mapping loops go out of bounds.
	 */
	int [] baseperm = null;
	
	@Override
	boolean hasDirectBuildChildFailed() {
		return baseCommand.hasDirectFragmentBuildChildFailed_0();
	}

	public PermutateBuildCommand(BuildCommand base,final CleanSettings settings, myMolecule topmol, int [] baseperm,boolean disableStereo) {
        super(settings);
		debugPrintout debug = CleanArgs.getDebug();

		if( debug != null ) {
			debug.printB("PermutateBuildCommand constructor");
			debug.println("baseperm");
			debug.printVector(baseperm);
			topmol.placeApplet("topmol");
		}

		this.baseCommand = base;
		this.baseperm = baseperm;

		int []baseAtoms = base.getCommand().getAtoms();
		int []baseAnchs = base.getCommand().getAnchAtoms();
		int []baseNAnch = base.getCommand().getNonAnchAtoms();
		base.getCommand().getAtomsInv();

		int [] atoms = new int[baseAtoms.length];
		int [] anchs = new int[baseAnchs.length];
		int [] nanch = new int[baseNAnch.length];

		// For example, base atoms {0,2} with baseperm {5,7,9} give atoms {5,9}. Anchors and
		// non-anchors are mapped the same way.
		for(int i=0; i<atoms.length; i++) atoms[i] = baseperm[baseAtoms[i]];
		for(int i=0; i<anchs.length; i++) anchs[i] = baseperm[baseAnchs[i]];
		for(int i=0; i<nanch.length; i++) nanch[i] = baseperm[baseNAnch[i]];

		cmd = new BuildSequence.SimpleBuild(atoms,anchs,nanch,topmol,base.getCommand().getWholeStereo());

		cmd.setOtherCommand(this);
		
		// Stereo from the base command is copied first and only cleared here when requested.
		if( disableStereo )
			cmd.setEmptyStereo();
		
		if( debug != null ) getFragment().getFragMol().placeApplet("Fragment mol");
	}

	/**
	 * This command has no progress monitor, so calling this always throws.
	 */
	@Override
	void initProgressMonitor() { throw new UnsupportedOperationException(); }

	@Override
	myMolecule getOrigMol() { return this.getCommand().getMol(); }

	/**
	 * @see beldetia.marvin.modelling.build.BuildCommand#getCommand()
	 */
	@Override
	BuildSequence.Build getCommand() {
		return cmd;
	}

	/**
	 * @see beldetia.marvin.modelling.build.BuildCommand#invokeBuild(int, BuildCommandBase.BuildEffort)
	 */
	@Override
	int invokeBuild(int expectedConformerCount, BuildCommandBase.BuildEffort effort) {
		// The base command's result code is returned as is. Coordinates are registered only on
		// success.
		int ret = baseCommand.build(expectedConformerCount,effort);
		if( ret == STATE_SUCCES )
			registerCoordinates(baseCommand.getMoreCoordinates());
		return ret;
	}
}
