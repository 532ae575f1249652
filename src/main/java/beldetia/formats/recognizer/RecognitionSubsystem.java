package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * The system that recognizes format of documents.
 * Methods of this class take String types only, which means
 * that the formats cannot be guessed from
 * Objects other than strings.
 */
public class RecognitionSubsystem {

	/**
	 * List of recognizers of importable formats.
	 * It is to find right format within equal priorities.
	 */
	private RecognizerList importableList;

	/**
	 * List of recognizers of formats which are them self
	 * recognizable and only these.
	 */
	private RecognizerList recognizerList;

	/** List of processed lines */
	private List lineList;

	/** Last processed line's numbers at different recognition levels. */
	private int[] linenums;

	/** First characters of file */
	private StringBuffer textFileHead;

	/** Whether the last line of file was reached */
	private boolean lastLineReached = false;

	/**
	 * Initializes RecognitionSubsystem.
	 * Uses
	 * {@link MFileFormatUtil#findFormats} to init lists.
	 * @throws MolFormatException
	 */
	public RecognitionSubsystem() throws MolFormatException {
		// importable formats
		MFileFormat[] mff = MFileFormatUtil.findFormats(null, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT);
		importableList = new RecognizerList(mff);

		// recognizable formats
		mff = MFileFormatUtil.findFormats(null, MFileFormat.F_RECOGNIZER, MFileFormat.F_RECOGNIZER);
		recognizerList = new RecognizerList(mff);

		int nlevels = recognizerList.getLevelCount();
		if (importableList.getLevelCount() > nlevels) {
			nlevels = importableList.getLevelCount();
		}

		// Holds one line counter per level, sized to the larger of the two lists' level counts so
		// that any level index used later fits.
		linenums = new int[nlevels];
		lineList = new ArrayList();
		for (int i = 0; i < nlevels; i++) {
			linenums[i] = 0;
		}
		textFileHead = new StringBuffer();
	}

	/**
	 * @return number of processed lines.
	 */
	public int getNumProcessedLines() {
		return lineList.size();
	}

	/**
	 * Processes a document line and returns whether it needs more processing.
	 * @param line A line from a document.
	 * @param last Whether it is the last line.
	 * @return whether more processing is necessary.
	 */
	public boolean processLine(String line, boolean last) throws MolFormatException {
		lineList.add(line);

		// Saving file header:
		if (!last || line.length() != 0) { // The last empty line is not appended
			// Lines are joined with '\n', so there is no leading separator and no trailing one
			// from an empty last line.
			if (lineList.size() > 1) { // No line separator before the first line
				textFileHead.append('\n');
			}
			textFileHead.append(line);
		}

		boolean needsmore = processLine(line, last, 0);

		// Level 0 has already seen the new line; each higher level runs only once level 0 needs no
		// more input, then catches up on every line it has missed.
		for (int level = 1; level < recognizerList.getLevelCount(); level++) {
			if (needsmore) {
				break; // Higher levels are only processed when no more lines are needed
			}

			if (recognizerList.size(level) == 0) {
				continue; // avoid unnecessary processing
			}

			if (!recognizerList.isLevelMade(level)) {
				recognizerList.makeLevel(level);
			}

			// linenums[level] counts the lines this level has processed, so the loop starts at the
			// first unseen line of lineList and each line reaches a level only once.
			for (int i = linenums[level]; i < lineList.size(); i++) {

				boolean ret = processLine((String)lineList.get(i),
						last && i == lineList.size() - 1,
						level);

				// Only the newest line's answer decides whether more input is needed; answers for
				// older, replayed lines are dropped.
				if (i == lineList.size() - 1) {
					needsmore |= ret;
				}
			}
		}

		if (last) {
			lastLineReached = true;
		}

		// If there is a single format in the list then no more lines are needed:
		return recognizerList.size() == 1 ? false : needsmore;
	}


	private boolean processLine(String line, boolean last, int level) {
		linenums[level]++;
		// The loop runs from the end of the list, so removing an entry does not shift the
		// recognizers still to be visited.
		for (int i = recognizerList.size(level) - 1; i >= 0; i--) {
			Recognizer r = recognizerList.getRecognizer(level, i);

			// Each recognizer remembers the last line number it handled, so a line replayed to the
			// same level is not recognized twice.
			if (r.getLastProcessedLineNum() < linenums[level]) { // Skip recognizers that already processed this line
				if (last) {
					r.setLastLine();
				}

				r.tryToRecognize(line, linenums[level], recognizerList);
				r.setLastProcessedLineNum(linenums[level]);

				// A recognizer may remove entries from the list, so the index is clamped to the
				// new size before the next step down.
				if (i > recognizerList.size(level)) {
					// Recognizers may have been removed from the list during recognition
					i = recognizerList.size(level);
				}
			}
		}

		// Check whether there is a recognizer that needs more lines:
		for (int i = recognizerList.size(level) - 1; i >= 0; i--) {
			Recognizer r = recognizerList.getRecognizer(level, i);

			if (r.needsMore()) {
				return true;
			}
		}
		return false;
	}




	/**
	 * Returns recognized format name from its processed args.
	 * @param fname may be null, else filename is used as an argument to guess better which format
	 * is the most likely (when there are RecLevels with equal priorities). This argument need not
	 * be a file name if there are known extensions applied for these formats, it can be anything else.
	 * e.g. "xx.smi"
	 * @throws MolFormatException if the format cannot be recognized
	 */
	public String getFormat(String fname) throws MolFormatException {

		String format = null;

		RecognizerList r = recognizerList;
		if (r.size() == 1) {
			String fmt = r.getName(0);
			return fmt;
		}

		if (fname != null) {
			// If the only one import filter with the given extension is
			// this then it is good.
			r = importableList.selectByExtension(fname);
			if (r.size() == 1) {
				String fmt = r.getName(0);
				return fmt;
			}

			// If no importable format matches the extension, the extension is ignored and every
			// recognizable format stays a candidate.
			if (r.size() == 0) {
				r = recognizerList;
			} else {
				r = recognizerList.selectByExtension(fname);
			}
		}
		// When several candidates remain, the highest priority decides; fname, if given, has
		// already narrowed the choice by extension.
		r = r.selectHighestPriority();
		if (r.size() == 1) {
			String fmt = r.getName(0);
			return fmt;
		}

		String possiblefmts = r.toString();
		// unrecognizable:
		if (fname != null) {
			throw new MolFormatException(fname + ": " + "Cannot recognize format (" +
					possiblefmts + "?)");
		}

		StringBuffer sb = new StringBuffer("Cannot recognize format (");
		sb.append(possiblefmts.toString());
		sb.append("?)");

		// try to append first 256 characters of file
		if (textFileHead.length() != 0) {
			sb.append("\nUnrecognized file contents:\n");
			// Longer heads are cut to 253 characters plus "...", so the excerpt is at most 256
			// characters, e.g. 300 characters become 253+3.
			if (textFileHead.length() > 256) {
				sb.append(textFileHead.substring(0, 253));
				sb.append("...");
			} else {
				sb.append(textFileHead.toString());
			}
			// A trailing "..." line shows that the input was not read to its end.
			if (!lastLineReached) {
				sb.append("\n...");
			}
		}

		throw new MolFormatException(sb.toString());
	}

}
