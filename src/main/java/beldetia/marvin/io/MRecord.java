/*
 * Holds one record read from an input file: its raw text, its property container, its line-number
 * map, its start and end positions, its starting line count and a flags value. All of these are
 * fixed by the constructor, and the getters only return them. The molecule input stream is the one
 * field that can change later, and it stays null until setMolInputStream is called.
 */
package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.MPropertyContainer;

public class MRecord {
	/**
	 * This has the value 1, so it can be tested against getFlags() with a bitwise AND.
	 */
	public static final int F_MOL_MISSING=1;

	private int descriptorFlags;
	private long fileStartPosition;
	private long fileEndPosition;
	private int startLineCount;
  private String recordString;
  protected MPropertyContainer properties;
	private int[] lineNumberMap;
  private MolInputStream molInputStream;

	public MRecord(
      long fileStartPosition,
      long fileEndPosition,
      int startLineCount,
      String recordString,
      MPropertyContainer properties,
      int[] lineNumberMap){

		// Passing 0 creates the record with no flag bits set.
		this(fileStartPosition, fileEndPosition, startLineCount, recordString, properties, lineNumberMap,0);
	}
	
	public MRecord(
      long fileStartPosition,
      long fileEndPosition,
      int startLineCount,
      String recordString,
      MPropertyContainer properties,
      int[] lineNumberMap,
      int descriptorFlags){
		
		this.fileStartPosition=fileStartPosition;
		this.fileEndPosition=fileEndPosition;
		this.startLineCount=startLineCount;
		this.recordString=recordString;
		this.properties=properties;
		// The array reference is kept as given, so later changes by the caller show through
		// getLineNumberMap().
		this.lineNumberMap=lineNumberMap;
		this.descriptorFlags=descriptorFlags;
	}

  public void setMolInputStream(MolInputStream molInputStream){
    this.molInputStream = molInputStream;
  }
  
  public MolInputStream getMolInputStream(){
    return molInputStream;
  }
  
	public String getString() {
		return recordString;
	}

	public MPropertyContainer getPropertyContainer() {
		return properties;
	}

	public int[] getLineNumberMap() {
		return lineNumberMap;
	}
    
	public long getStartPosition                      () {return fileStartPosition   ;}
	public long getEndPosition                        () {return fileEndPosition   ;}
    
	public int getStartLineCount(){	
		return startLineCount;
	}
	public int getFlags() {
		return descriptorFlags;
	}
}
