package beldetia.struc;

/**
 * List of constants related to atom/bond parity, stereoatom and stereobond.
 * As a convention the constant identifiers start with 'PARITY_' in case of
 * parity of atom or bond, and with 'CHIRALITY_' in case of chirality of an
 * atom.
 */
public interface StereoConstants {

  /**
   * Marks odd parity.
   */
  public final static int PARITY_ODD = 0x10;

  /**
   * Marks even parity.
   */
  public final static int PARITY_EVEN = 0x20;

  /**
   * Marks unspecified parity.
   */
  public final static int PARITY_UNSPEC = 0x40;

  /**
   * Marks either (odd or even) parity.
   */
  public final static int PARITY_EITHER = PARITY_EVEN | PARITY_ODD;

  /**
   * Mask for the parity of atom or bond.
   */
  public final static int PARITY_MASK = PARITY_EITHER | PARITY_UNSPEC;

  /**
   * Chirality support disabled.
   */
  public final static int CHIRALITYSUPPORT_NONE = 0x00;

  /**
   * Chirality support for selected atoms and bonds.
   */
  public final static int CHIRALITYSUPPORT_SELECTED = 0x01;

  /**
   * Chirality support for all atoms and bonds.
   */
  public final static int CHIRALITYSUPPORT_ALL = 0x02;

  /**
   * Marks R configuration.
   */
  public final static int CHIRALITY_R = 0x0080;

  /**
   * Marks S configuration.
   */
  public final static int CHIRALITY_S = 0x0100;

  /**
   * This mask covers both the R and S configuration bits.
   */
  public final static int CHIRALITY_MASK = CHIRALITY_R | CHIRALITY_S;

  /**
   * Mask for the atom stereo flags.
   */
  public final static int ATOMSTEREO_MASK = 0x600;

  /**
   * This value means no atom stereo flag is set within ATOMSTEREO_MASK.
   */
  public final static int ATOMSTEREO_NONE = 0;
  
  public final static int ATOMSTEREO_SPECIFIC = 0x200;

  public final static int ATOMSTEREO_EITHER = 0x400;

  /**
   * TRANS uses the same bit value as PARITY_UNSPEC, so the two must not be combined in one field.
   */
  public static final int TRANS = 0x40;

  public static final int CIS = 0x80;

  /**
   * Flag indicating if the double bond should be considered cis or trans with
   * respect to the neighbor atoms.
   */
  public static final int CTUNSPEC = 0x100;

  /**
   * This mask covers all the cis/trans/unspecified double bond flags.
   */
  public static final int CTUMASK = CTUNSPEC | CIS | TRANS;

  /**
   * Flag indicating if the double bond is an unknown cis/trans double bond.
   */
  public static final int CTUNKNOWN = 0x200;

  /**
   * Display bond styles as is.
   */
  public static final int DBS_ALL = 0;

  /**
   * Display bond styles only for marked bonds.
   */
  public static final int DBS_MARKED = 1;

  /**
   * No bond styles should be displayed.
   */
  public static final int DBS_NONE = 2;

  /**
   * These are stereo group kinds, held as plain sequential values rather than bit flags.
   */
  public final static int STGRP_NONE = 0;
  public final static int STGRP_ABS = 1;
  public final static int STGRP_OR = 2;
  public final static int STGRP_AND = 3;
}
