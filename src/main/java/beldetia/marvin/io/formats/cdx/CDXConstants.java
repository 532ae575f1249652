/*
 * Integer tag codes for CDX object kinds, shared by the classes in this package. CDXExport writes
 * page, n, b and t as 16-bit little-endian tags, each followed by a 32-bit object id.
 */
package beldetia.marvin.io.formats.cdx;

public interface CDXConstants
{
	/**
	 * The object codes all set the top bit of a 16-bit value and run from 0x8000 upward, but they
	 * are not declared in numeric order, so look one up by name and not by its position.
	 */
	public final static int CDXML = 0x8000;
	public final static int page = 0x8001;
	public final static int group = 0x8002;
	public final static int fragment = 0x8003;
	public final static int n = 0x8004;
	public final static int b = 0x8005;
	public final static int t = 0x8006;
	public final static int graphic = 0x8007;
	public final static int scheme = 0x800d;
	public final static int step = 0x800e;
	public final static int arrow = 0x8027;
	public final static int bracketedgroup = 0x8017;
	public final static int bracketattachment = 0x8018;
	public final static int crossingbond = 0x8019;
	public final static int curve = 0x8008;
	public final static int embeddedobject = 0x8009;
	public final static int table = 0x8016;
	public final static int altgroup = 0x800a;
	public final static int templategrid = 0x800b;
	public final static int regnum = 0x800c;
	public final static int spectrum = 0x8010;
	public final static int objecttag = 0x8011;
	public final static int sequence = 0x8013;
	public final static int crossreference = 0x8014;
	public final static int border = 0x8020;
	public final static int geometry = 0x8021;
	public final static int constraint = 0x8022;
	public final static int tlcplate = 0x8023;
	public final static int tlclane = 0x8024;
	public final static int tlcspot = 0x8025;
	public final static int splitter = 0x8015;
	public final static int chemicalproperty = 0x8026;
	/**
	 * represent is the one constant below 0x8000, outside the range the others share.
	 */
	public final static int represent = 0x000e;
}
