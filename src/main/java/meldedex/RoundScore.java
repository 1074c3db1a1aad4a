/*
 * Holds one competitor's results for one round: a group number, a penalty and up to
 * Task.MAX_FLIGHT_TIMES flight times, where -1 marks an unset time. The round's task is looked up
 * from the competition by round number each time it is needed, and the cached total is recounted
 * whenever that task object changes. setTime clips a time to the task's cut limits and, for ladder
 * tasks, fills or clears neighbouring flights. setGroupNum, setTime and clearAllFlightTimes flag
 * the competition's results as dirty, while setPenalty does not.
 */
package meldedex;

import java.io.Serializable;
import java.util.Arrays;

public class RoundScore implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Group the pilot flies in for this round, from 1 to 20, with a default of 1.
     */
    private int groupNumber;
    private Competition competition;
    /**
     * Task the cached totalTime was computed for, compared by reference in getTotalTime.
     */
    private Task lastCalculatedTask;
    private int roundNumber;
    private int[] flightTimes;
    private int totalTime;
    private int penalty;

    public RoundScore( Competition competition, int roundIndex ) {
        this.competition = competition;
        roundNumber = roundIndex;
        groupNumber = 1;
        // Room for the most flights a task may have. Only the first getNumFlights() entries of the
        // round's task count.
        flightTimes = new int[Task.MAX_FLIGHT_TIMES];
        // -1 marks a flight with no time entered.
        Arrays.fill(flightTimes, -1);
    }

    // /////////////////////////////////////////////////////////////////////////

    private void calcTotalTime() {        
        // Adds only positive times among the task's first getNumFlights entries, so unset (-1) and
        // zero flights count for nothing. Example: times 120, -1, 90, 300 with a 3-flight task
        // give 210.
        totalTime = 0;
        Task task = competition.getRoundTask(roundNumber);
        for (int i = 0; i < task.getNumFlights(); i++) {
            int time = flightTimes[i];
            if (time > 0) {
                totalTime += time;
            }
        }
        lastCalculatedTask = task;
    }

    // /////////////////////////////////////////////////////////////////////////

    public int getTotalTime() 
    {
        // A different task object for the round, or the first call while lastCalculatedTask is
        // still null, triggers a recount before the total is returned.
        if( competition.getRoundTask(roundNumber) != lastCalculatedTask ) 
            calcTotalTime();
        return totalTime;
    }

    // /////////////////////////////////////////////////////////////////////////

    public int getPenalty() {
        return penalty;
    }

    // /////////////////////////////////////////////////////////////////////////

    public void setPenalty( int penalty ) {
        this.penalty = penalty;
    }

    // /////////////////////////////////////////////////////////////////////////

    public int getGroupNum() {
        return groupNumber;
    }

    // /////////////////////////////////////////////////////////////////////////

    public void setGroupNum(int groupNum) {
        // Values outside 1 to 20 throw without changing the group.
        if (groupNum >= 1 && groupNum <= 20) {
            groupNumber = groupNum;
            competition.setResultsDirty();
        } else {
            throw new IllegalArgumentException( //
                    "Group assignment is " + groupNum + ", must be between 1 and 20");
        }
    }

    // /////////////////////////////////////////////////////////////////////////

    public int getTime(int timeIndex) {
        // Returns the stored value unchanged, -1 when unset; the index is not checked against the
        // task's flight count.
        return flightTimes[timeIndex];
    }

    // /////////////////////////////////////////////////////////////////////////

    public void setTime(int timeIndex, int time) {

        Task task = competition.getRoundTask(roundNumber);

        int maxTimeCut = task.getMaxTimeCut(timeIndex);
        int minTimeCut = task.getMinTimeCut(timeIndex);

        // A maximum cut of 0 or less means no upper limit. With a cut of 180, a time of 200 is
        // stored as 180.
        if (maxTimeCut > 0 && time > maxTimeCut) {
            // truncate
            time = maxTimeCut;
        }
        // Only positive times are raised to the minimum cut, so 0 and negative values, which clear
        // a flight, pass through. With a minimum of 30, a time of 10 becomes 30.
        if( time < minTimeCut) {
            if (time > 0) {
                // truncate
                time = minTimeCut;
            }
        }

        flightTimes[timeIndex] = time;

        // In a ladder task, a positive time at index k sets every earlier flight to its minimum
        // cut, and a time of 0 or less resets this flight and all later ones to -1. Example: 60 at
        // index 2 sets flights 0 and 1 to their minimum cuts, and 0 at index 1 leaves entries 1
        // onward at -1.
        if (task.isLadderTask()) {
            // Set "greater than" values
            for (int i = 0; i < timeIndex && time > 0; i++) {
                flightTimes[i] = task.getMinTimeCut(i);
            }
            // Set "less than" values
            for (int i = timeIndex; i < flightTimes.length && time <= 0; i++) {
                flightTimes[i] = -1;
            }
        }
        // Recounts at once, so getTotalTime reflects the new time without waiting for a task
        // change.
        calcTotalTime();
        competition.setResultsDirty();
        
    }
    
    // /////////////////////////////////////////////////////////////////////////

    public void clearAllFlightTimes() {
        // Setting totalTime to 0 directly matches what calcTotalTime would give once every time is
        // -1.
        Arrays.fill(flightTimes, -1);
        totalTime = 0;
        competition.setResultsDirty();
    }
    
    // /////////////////////////////////////////////////////////////////////////
}
