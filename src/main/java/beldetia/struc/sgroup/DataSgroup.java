package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Data S-group: a named data field (value with optional units and query
 * operator) attached to a set of atoms, as the MDL SDT/SDD/SCD/SED lines and
 * the mrv DataSgroup element describe it.
 * <p>
 * The data is kept as lines. The display position (x, y) is absolute when
 * {@link #isAbsolutePlacement} is true, otherwise it is an offset from the
 * middle of the S-group's atoms (see {@link #getObjectsMiddle}).
 */
public class DataSgroup extends Sgroup {

	private static final long serialVersionUID = -3360707870573357318L;

	/** Field type codes: none, formatted ("F"), numeric ("N"), text ("T"). */
	private static final String FIELD_TYPES = " FNT";

	private String fieldName = null;
	private int fieldType = 0;
	private String units = null;
	private String queryCode = null;
	private String queryOp = null;
	private List<String> dataLines = new ArrayList<String>();
	private double x = 0;
	private double y = 0;
	private boolean dataDetached = true;
	private boolean absolutePlacement = true;
	private boolean unitDisplayed = false;
	private int displayedChars = 0;
	private int displayedLines = 0;
	private char tag = ' ';
	private int pos = 0;

	/**
	 * Creates a data S-group in the specified molecule.
	 * @param parent graph that contains the S-group
	 */
	public DataSgroup(Molecule parent) {
		super(parent, 10);
	}

	protected DataSgroup(DataSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
		super(sg, m, psg, atomIndexMap);
		fieldName = sg.fieldName;
		fieldType = sg.fieldType;
		units = sg.units;
		queryCode = sg.queryCode;
		queryOp = sg.queryOp;
		dataLines = new ArrayList<String>(sg.dataLines);
		x = sg.x;
		y = sg.y;
		dataDetached = sg.dataDetached;
		absolutePlacement = sg.absolutePlacement;
		unitDisplayed = sg.unitDisplayed;
		displayedChars = sg.displayedChars;
		displayedLines = sg.displayedLines;
		tag = sg.tag;
		pos = sg.pos;
	}

	protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new DataSgroup(this, m, psg, atomIndexMap);
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String name) {
		fieldName = name;
	}

	/**
	 * Returns the field type: 0 none, 1 formatted, 2 numeric, 3 text.
	 */
	public int getFieldType() {
		return fieldType;
	}

	/**
	 * Sets the field type from its letter code ("F", "N" or "T"); null, an
	 * empty string or an unknown letter means no type.
	 */
	public void setFieldType(String type) {
		fieldType = 0;
		if (type != null && type.trim().length() != 0) {
			int k = FIELD_TYPES.indexOf(Character.toUpperCase(type.trim().charAt(0)));
			fieldType = Math.max(k, 0);
		}
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String u) {
		units = u;
	}

	public String getQueryCode() {
		return queryCode;
	}

	public void setQueryCode(String qc) {
		queryCode = qc;
	}

	public String getQueryOp() {
		return queryOp;
	}

	public void setQueryOp(String op) {
		queryOp = op;
	}

	/**
	 * Returns the data: the data lines joined by new line characters, or null
	 * if there is no data.
	 */
	public String getData() {
		if (dataLines.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataLines.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(dataLines.get(i));
		}
		return sb.toString();
	}

	/**
	 * Sets the data; a multi-line value is split into data lines.
	 * @param s the data, null clears it
	 */
	public void setData(String s) {
		dataLines.clear();
		if (s != null) {
			String[] lines = s.split("\r?\n", -1);
			for (int i = 0; i < lines.length; i++) {
				dataLines.add(lines[i]);
			}
		}
	}

	public int getDataLineCount() {
		return dataLines.size();
	}

	public String getDataLine(int i) {
		return dataLines.get(i);
	}

	public void setDataLine(int i, String s) {
		dataLines.set(i, s);
	}

	public void addDataLine(String s) {
		dataLines.add(s);
	}

	/**
	 * Returns the i-th data line as it is displayed: cut to the number of
	 * displayed characters, the units appended to the last displayed line if
	 * they are to be shown.
	 */
	public String getLineOnScreen(int i) {
		String s = getDataLine(i);
		if (s == null) {
			s = "";
		}
		if (displayedChars > 0 && s.length() > displayedChars) {
			s = s.substring(0, displayedChars);
		}
		int n = getDataLineCount();
		if (displayedLines > 0 && displayedLines < n) {
			n = displayedLines;
		}
		if (unitDisplayed && units != null && units.length() != 0 && i == n - 1) {
			s = s + " " + units;
		}
		return s;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	/**
	 * Computes the middle of the bounding box of the S-group's atoms.
	 * The result is (0, 0, 0) if there are no atoms.
	 * @param p the result is stored here
	 */
	public void getObjectsMiddle(DPoint3 p) {
		int n = getAtomCount();
		if (n == 0) {
			p.x = p.y = p.z = 0;
			return;
		}
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, zmin = Double.MAX_VALUE;
		double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE, zmax = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			MolAtom a = getAtom(i);
			xmin = Math.min(xmin, a.getX());
			ymin = Math.min(ymin, a.getY());
			zmin = Math.min(zmin, a.getZ());
			xmax = Math.max(xmax, a.getX());
			ymax = Math.max(ymax, a.getY());
			zmax = Math.max(zmax, a.getZ());
		}
		p.x = (xmin + xmax) / 2;
		p.y = (ymin + ymax) / 2;
		p.z = (zmin + zmax) / 2;
	}

	/**
	 * Returns the display position in absolute coordinates.
	 */
	public DPoint3 getAbsoluteXY() {
		DPoint3 p = new DPoint3(x, y, 0);
		if (!absolutePlacement) {
			DPoint3 m = new DPoint3();
			getObjectsMiddle(m);
			p.x += m.x;
			p.y += m.y;
		}
		return p;
	}

	/**
	 * Sets the display position from absolute coordinates, converting them to
	 * an offset for relative placement.
	 */
	public void setAbsoluteXY(DPoint3 p) {
		setAbsoluteXY(p.x, p.y);
	}

	/**
	 * Sets the display position from absolute coordinates.
	 * @see #setAbsoluteXY(DPoint3)
	 */
	public void setAbsoluteXY(double px, double py) {
		if (!absolutePlacement) {
			DPoint3 m = new DPoint3();
			getObjectsMiddle(m);
			px -= m.x;
			py -= m.y;
		}
		x = px;
		y = py;
	}

	public boolean isDataDetached() {
		return dataDetached;
	}

	public void setDataDetached(boolean v) {
		dataDetached = v;
	}

	public boolean isAbsolutePlacement() {
		return absolutePlacement;
	}

	public void setAbsolutePlacement(boolean v) {
		absolutePlacement = v;
	}

	public boolean isUnitDisplayed() {
		return unitDisplayed;
	}

	public void setUnitDisplayed(boolean v) {
		unitDisplayed = v;
	}

	/**
	 * Returns the number of displayed characters a line, 0 for all.
	 */
	public int getDisplayedChars() {
		return displayedChars;
	}

	public void setDisplayedChars(int n) {
		displayedChars = n;
	}

	/**
	 * Returns the number of displayed lines, 0 for all.
	 */
	public int getDisplayedLines() {
		return displayedLines;
	}

	public void setDisplayedLines(int n) {
		displayedLines = n;
	}

	/**
	 * Returns the tag character, space if there is none.
	 */
	public char getTag() {
		return tag;
	}

	public void setTag(char c) {
		tag = c;
	}

	/**
	 * Returns the data display position code (DASP), 0 by default.
	 */
	public int getPos() {
		return pos;
	}

	public void setPos(int p) {
		pos = p;
	}
}
