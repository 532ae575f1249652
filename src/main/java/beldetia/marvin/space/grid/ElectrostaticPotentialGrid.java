package beldetia.marvin.space.grid;

/**
 * Grid of electrostatic potential values around molecules.
 */
public class ElectrostaticPotentialGrid extends PropertyGrid {
}
