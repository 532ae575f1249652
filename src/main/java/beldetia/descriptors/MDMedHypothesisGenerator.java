package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A generator for median hypothesis descriptors.
 *
 */

public class MDMedHypothesisGenerator implements MDHypothesisGenerator {

		// Consists of ALL hypothesis components
		private ArrayList hypoComponents = null;
		
		// Percentage threshold of zero values in calculation of median hypothesis
		private float zeroThreshold = 50.0f;


		// A hypothesis consists of all the hypothesis components added.
		public void add(MDSet hypothesisComponent) {
			if (hypoComponents == null) {
				hypoComponents =new ArrayList();
			}
			// Cloned because readers may reuse one MDSet for every record.
			hypoComponents.add(hypothesisComponent.clone());
		}
		

		// Zero percent threshold in calculation of median hypothesis
		public void setZeroPercentageThreshold(float threshold) {
			if (threshold < 0.0f || threshold > 100.0f)
				throw new IllegalArgumentException("Median hypothesis zero threshold is out of bounds");			
			// For example, 50 means an entry is zero once at least half of the components have it
			// as zero.
			zeroThreshold =  threshold;
		}
		
		public float getZeroPercentageThreshold() {
			return zeroThreshold;
		}
		

		/**
		 * A hypothesis descriptor element value is the median 
		 * of the respective values of the hypothesis components.
		 * The calculation of the median value of the hypothesis components
		 * for the respective descriptor entry is : if the number of the components having this entry zero
		 * reaches a given threshold the entry (in the hypothesis) is set to zero.
		 * Otherwise it is set to the median for the non-zero entries.
		 */
		public MDSet generate() {
			// Every component is taken to match the first one in descriptor count and array
			// lengths.
			if (hypoComponents == null)
				throw new RuntimeException("Bad usage. No components have been added yet.");
			MDSet sample = (MDSet)hypoComponents.get(0);
			int nDescriptors = sample.size();
			int nHypoComponents = hypoComponents.size();
			MDSet toReturn = new MDSet(sample);
			float[][] floatDescrs = new float[nHypoComponents][];
			for (int d=0; d<nDescriptors; d++) {
				for (int c=0; c<nHypoComponents; c++) {
					floatDescrs[c] = ((MDSet)hypoComponents.get(c)).getDescriptor(d).toFloatArray();
				}
				toReturn.getDescriptor(d).fromFloatArray(calcMedianValues(floatDescrs));
			}
			return toReturn;
		}

		
		public String getTypeName() {
			return "Median";
		}

		// Implementation:
		// First we sort.
		// The zeros are at the start of the array. Count them.
		// If the number of the 0s reaches a threshold return 0.
		// (After sorting) The middle number is the median (if odd number of values) 
		// or the mean of the 2 middle values (if the number is even).


		private float[] calcMedianValues(float[][] descriptors) {
			int nDescriptors = descriptors.length;
			int nCells = descriptors[0].length;
			float[] toReturn = new float[nCells];
			float[] sortedCells = new float[nDescriptors];
			// For example, a threshold of 50 with 5 components gives ceil(2.5) = 3 zeros. A
			// threshold of 0 gives 0, so every entry becomes zero.
			int nCountingZeros =(int) Math.ceil(zeroThreshold / 100.0f * nDescriptors);
			for (int i=0; i<nCells; i++) {
				for (int j=0; j<nDescriptors; j++) {
					sortedCells[j] = descriptors[j][i];
				}
				Arrays.sort(sortedCells);
				int nZeros = 0; // Counts the number of the zeros
				// Zeros come first after sorting only while no value is negative.
				for (; nZeros<nDescriptors && sortedCells[nZeros] == 0.0f; nZeros++) {}
				if (nZeros >= nCountingZeros)
					toReturn[i] = 0.0f;
				else {
					// The number of non-zero values.
					int nNonZeros = nDescriptors - nZeros;
					// The index of the middle number (non zeros)
					int medIndex = nZeros + nNonZeros / 2;
					// If the number of non-zero values is even the median is the average of the two middle numbers
					if (nNonZeros % 2 ==0)
						toReturn[i] = (sortedCells[medIndex - 1] + sortedCells[medIndex])/2.0f;
					else
						toReturn[i] = sortedCells[medIndex];
					
				}
			}
			return toReturn;
		}

}
