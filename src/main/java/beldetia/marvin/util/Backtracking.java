/*
 * Enumerates candidate vectors for a reflective backtracking search, treating the int array state
 * as a mixed-radix counter whose digit i runs from 0 to baseNumber[i]-1. find() calls good() on
 * the problem object for each position in turn, deepening while it returns true. next() advances
 * the counter at the current position and carries back toward position 0, so a rejected prefix is
 * skipped without trying its extensions. The optional hooks processBeforeNext and processAfterNext
 * run around each advance and back-step. Call findFirst() once, then findNext() repeatedly,
 * because findNext() continues from the pos and state that the last call left behind.
 */
package beldetia.marvin.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Backtracking {

    public final static long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;

    private long stepCountLimit = DEFAULT_STEP_LIMIT;
    private long stepCount = 0;
    private boolean stepCountLimitReached = false;

    private boolean partialSolutionAllowed = false;
    private int partialSolutionLowerBound = 1;
    private int problemSize = 0;
    private Object problem; // current problem instance
    /**
     * Invoked on problem with no arguments and must return a Boolean; it can inspect the candidate
     * through getPos() and getValue().
     */
    private Method good;
    private Method processBeforeNext;
    private Method processAfterNext;

    private int[] baseNumber = null;
    private int[] state = null;

    /**
     * Becomes true when the counter would wrap past position 0, which means the search space is
     * exhausted.
     */
    private boolean carry = false;
    private int pos = 0;

    /**
     * Every radix starts at zero here, so each position's radix must be set through setBaseNumber
     * before searching.
     */
    public Backtracking(int problemSize, Object problem, Method good) {
        this.problemSize = problemSize;
        this.problem = problem;
        this.good = good;

        allocate();
    }

    public Backtracking(int problemSize, Object problem, int[] baseNumber,
            Method good) {
        this.problemSize = problemSize;
        this.problem = problem;
        this.baseNumber = baseNumber;
        this.good = good;

        allocate();
    }

    public void setBaseNumber(int digit, int value) {
        baseNumber[digit] = value;
    }

    public void setAllowPartialSolution(boolean allow) {
        partialSolutionAllowed = allow;
    }
    public void setPartialSolutionLowerBound(int lowerBound) {
        partialSolutionLowerBound = lowerBound;
    }
    public void setProcessBeforeNext(Method processBeforeNext) {
        this.processBeforeNext = processBeforeNext;
    }
    public void setProcessAfterNext(Method processAfterNext) {
        this.processAfterNext = processAfterNext;
    }

    /**
     * This complexity related parameter can be used to limit the
     * searching process.
     * If the number of steps exceeds the stepCountLimit, the search
     * stops and isStepCountLimitReached() returns true.
     * @param maxNumberOfSteps the maximal number of steps
     */
    public void setStepCountLimit(long maxNumberOfSteps) {
        this.stepCountLimit = maxNumberOfSteps;
    }
    public boolean isStepCountLimitReached() {
        return stepCountLimitReached;
    }
    /**
     * This sets to initial state and finds the first solution.
     * If there are no solutions to the problem, the return value is false.
     * After findFirst() has been called, use findNext() to keep the algorithm
     * in consistent state. DO NOT use findFirst() to iterate
     * through the solutions, unless you really want to
     *
     * @return true if solution found
     */
    public boolean findFirst() {
        init();
        carry = false;
        pos = 0;
        while(!carry) {
            // The current state is tested before next() advances it, so the all-zero vector is
            // checked first.
            if (find())
                return true;
            if (stepCountLimitReached)
                return false;
            next();
        }
        // The loop only exits with carry true, so this always returns false.
        return !carry;
    }

    /**
     * Starts from the current state.
     * @return true if found the next or first solution
     */
    public boolean findNext() {
        if (stepCountLimitReached)
            return false;
        // After exhaustion carry stays true, so the loop below is skipped and false is returned.
        if (!carry) {
            // perform first step
            next();
        }
        while(!carry) {
            if (find())
                return true;
            if (stepCount > stepCountLimit)
                return false;
            next();
        }
        return false;
    }

    public int getPos() {
        return pos;
    }

    public int getValue() {
        return state[pos];
    }

    public int getValue(int atPos) {
        return state[atPos];
    }

    /**
     * Returns the live array, so writing to it changes the search state.
     */
    public int[] getValues() {
        return state;
    }

    public int getBaseNumber(int atPos) {
        return baseNumber[atPos];
    }

    public boolean isMaxValueAtPos(int atPos) {
        return state[atPos] == (baseNumber[atPos] -1);
    }

    /**
     * The product of all radices is the number of full vectors, for example bases {2,3} give 6.
     */
    public double getComplexity() {
        double complexity = 1;
        for (int i=0; i<problemSize; ++i)
            complexity *= (double)baseNumber[i];
        return complexity;
    }

    /**
     * Returns true with pos on the last accepted digit, or false on the first rejection, leaving
     * pos on the rejected digit for next() to advance.
     */
    private boolean find() {
        try {
            while(pos != problemSize) {
                if (!((Boolean)good.invoke(problem, (Object[])null)).booleanValue())
                    return false;
                if (++stepCount > stepCountLimit) {
                    stepCountLimitReached = true;
                    return false;
                }
                // With lower bound 1, acceptance at pos 0 still deepens, and acceptance at pos 1
                // returns the prefix state[0..1].
                if (partialSolutionAllowed &&
                    pos >= partialSolutionLowerBound)
                    return true;
                ++pos;
            }
            // pos ran one past the end, so it steps back to index the last digit.
            --pos;
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
            System.err.println("Invoking method good() failed.");
            return false;
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
            System.err.println("Invoking method good() failed.");
            return false;
        }
        return true;
    }

    /**
     * For example, with bases {2,3}, state {0,2} and pos 1, the last digit is at its maximum, so
     * it resets to 0, pos drops to 0, and state becomes {1,0}. From {1,2} the carry reaches
     * position 0 and sets carry.
     */
    private void next() {
        try {
            while(true) {
                if (processBeforeNext != null)
                    processBeforeNext.invoke(problem, (Object[])null);
                if (state[pos] < baseNumber[pos] -1) {
                    ++state[pos];
                    carry = false;
                    return;
                }
                if (pos == 0) {
                    carry = true;
                    return;
                }
                // Resetting before backing up makes the deeper digit restart at 0 when it is next
                // reached.
                state[pos--] = 0;
                if (processAfterNext != null)
                    processAfterNext.invoke(problem, (Object[])null);
            }
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
            System.err.println("Invoking method good() failed.");
            // A failing hook ends the search by faking exhaustion.
            carry = true;
            return;
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
            System.err.println("Invoking method good() failed.");
            carry = true;
            return;
        }
    }

    /**
     * stepCount is not reset here, so the limit counts steps across every search on this instance.
     */
    private void init() {
        for(int i=0; i<state.length; ++i) {
            state[i] = 0;
        }
        stepCountLimitReached = false;
    }

    private void allocate() {
        if (baseNumber == null)
            baseNumber = new int[problemSize];
        state = new int[problemSize];
    }

    public void dump() {
        System.out.println("--> Backtracking.dump()");
        System.out.println("partialSolutionAllowed ="+partialSolutionAllowed);
        System.out.println("partialSolutionLowerBound ="+partialSolutionLowerBound);
        System.out.println("problemSize ="+problemSize);
        System.out.print("baseNumber=[");
        for (int i=0; i<baseNumber.length; ++i)
            System.out.print(baseNumber[i]+", ");
        System.out.println("]");
        System.out.print("state=[");
        for (int i=0; i<state.length; ++i)
            System.out.print(state[i]+", ");
        System.out.println("]");
        System.out.println("carry ="+carry);
        System.out.println("pos = "+pos);
        System.out.println("<-- Backtracking.dump()");
    }

}
