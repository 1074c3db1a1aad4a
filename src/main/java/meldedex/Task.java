/*
 * Defines the flight tasks a competition round can use, kept as a static pool filled once in a
 * fixed order by the static initializer. Each Task stores per-flight maximum and minimum times in
 * seconds, the working window, speed and ladder flags, score card tips, a playlist of audio codes,
 * optional column titles and a landing flag. The constructor takes its pool index from the pool's
 * current size, so tasks must be built only while appending to taskPool, in that order. The time
 * getters turn a missing array or an index past its end into 0, meaning no limit.
 */
package meldedex;

import java.io.Serializable;
import java.util.ArrayList;

public class Task implements Serializable, AudioConstants {
	
	private static final long serialVersionUID = 1;
	
	/**
	 * The constructor checks numFlights against this and throws IllegalArgumentException above it,
	 * so 20 flights pass and 21 fail.
	 */
	public static final int MAX_FLIGHT_TIMES = 20; // Failsafe for something that's going wrong...
	
	// Pool of tasks that the user can select from
	public static ArrayList<Task> taskPool = new ArrayList<Task>();
	
	static {
		
		// Arguments, in order: name, short name, description, max times in seconds, min times,
		// window in seconds, speed flag, ladder flag, tips, playlist, column titles, landing flag.
		// This first entry is built while the pool is empty, so it gets pool index 0 and the next
		// entry gets 1. It has one flight with a 300 s maximum and a 60*7 = 420 s window.
		taskPool.add(new Task("\"A\" - Last 5:00 in 7:00", "L1x5",
				"Last flight, 5:00 max, 7:00 window", new int[]{300}, null, 60*7, false, false, new String[]{"Max=5:00"}, new String[]{
					"TASK", "A", "SEVEN_MINUTE_WINDOW", "DESCRIPTION_TASK_A_LAST_FLIGHT",
					"COUNTDOWN_3_MIN_PREP_7_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		taskPool.add(new Task("\"A\" - Last 5:00 in 10:00", "L1x5",
				"Last flight, 5:00 max, 10:00 window", new int[]{300}, null, 60*10, false, false, new String[]{"Max=5:00"}, new String[]{
					"TASK", "A", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_A_LAST_FLIGHT",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// Two maxima give numFlights = 2, and the tips array carries one entry per flight.
		taskPool.add(new Task("\"B\" - Last 2 x 4:00", "L2x4",
				"Last 2 flights, 4:00 max, 10:00 window", new int[]{240, 240}, null, 60*10, false, false, new String[]{"Max=4:00", "Max=4:00"}, new String[]{
					"TASK", "B", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_B_LAST_TWO_4_MIN",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));

		taskPool.add(new Task("\"B\" - Last 2 x 3:00", "L2x3",
				"Last 2 flights, 3:00 max, 7:00 window", new int[]{180, 180}, null, 60*7, false, false, new String[]{"Max=3:00", "Max=3:00"}, new String[]{
					"TASK", "B", "SEVEN_MINUTE_WINDOW", "DESCRIPTION_TASK_B_LAST_TWO_3_MIN",
					"COUNTDOWN_3_MIN_PREP_7_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// All-up tasks pass a window of 0 and repeat a prep and landing countdown pair once per
		// flight. The first pair uses the 3-minute prep and each later flight uses the 1-minute
		// prep, so three flights give three pairs.
		taskPool.add(new Task("\"C\" - All up 3 x 3:00", "AUp",
				"All up, 3 flights, 3:00 max", new int[]{180, 180, 180}, null, 0, false, false, new String[]{"Max=3:00", "Max=3:00", "Max=3:00"}, new String[]{
					"TASK", "C", "DESCRIPTION_TASK_C_ALL_UP_3_FLIGHTS",
					"COUNTDOWN_3_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		taskPool.add(new Task("\"C\" - All up 4 x 3:00", "AUp4",
				"All up, 4 flights, 3:00 max", new int[]{180, 180, 180, 180}, null, 0, false, false, new String[]{"Max=3:00", "Max=3:00", "Max=3:00", "Max=3:00"}, new String[]{
					"TASK", "C", "DESCRIPTION_TASK_C_ALL_UP_4_FLIGHTS",
					"COUNTDOWN_3_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		taskPool.add(new Task("\"C\" - All up 5 x 3:00", "AUp5",
				"All up, 5 flights, 3:00 max", new int[]{180, 180, 180, 180, 180}, null, 0, false, false, new String[]{"Max=3:00", "Max=3:00", "Max=3:00", "Max=3:00", "Max=3:00"}, new String[]{
					"TASK", "C", "DESCRIPTION_TASK_C_ALL_UP_5_FLIGHTS",
					"COUNTDOWN_3_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING",
					"COUNTDOWN_1_MIN_PREP_3_MIN_ALL_UP", "COUNTDOWN_30_SEC_LANDING"
				},  null, false));
		// Seven targets, each 15 s longer than the one before: 30, 45, 60, 75, 90, 105 and 120 s.
		int[] times = new int[]{
				60*0+30, // 0:30
				60*0+45, // 0:45
				60*1+00, // 1:00
				60*1+15, // 1:15
				60*1+30, // 1:30
				60*1+45, // 1:45
				60*2+00, // 2:00
		};
		// The same array is passed as both the maxima and the minima, so each flight's maximum and
		// minimum are equal. For example, getMaxTimeCut(2) and getMinTimeCut(2) both return 60.
		taskPool.add(new Task("\"D\" - Ladder +15 sec", "Lddr",
				"Increasing times - 0:30, 0:45, 1:00, 1:15, 1:30, 1:45, 2:00, 10:00 window",
				times,
				times,
				600, false, true, new String[]{"0:30", "0:45", "1:00", "1:15", "1:30", "1:45", "2:00"}, new String[]{
					"TASK", "D", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_D_LADDER",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// new int[5] holds five zeros, so getMaxTimeCut returns 0, meaning no maximum, for each of
		// the five flights, while numFlights is still 5.
		taskPool.add(new Task("\"E\" - Poker", "Pkr",
				"Poker, 5 self nominated targets, 10:00 window", new int[5], null, 60*10, false, false, new String[]{"Target #1", "Target #2", "Target #3", "Target #4", "Target #5"}, new String[]{
					"TASK", "E", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_E_POKER",
					"COUNTDOWN_3_MIN_PREP_10_MIN_POKER", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// Only three maxima are given, so numFlights is 3 even though the description speaks of
		// six launches.
		taskPool.add(new Task("\"F\" - Best 3 of 6", "3of6",
				"Best 3 flights, 3:00 max, 6 launches only, 10:00 window", new int[]{180, 180, 180}, null, 600, false, false, new String[]{"Max=3:00", "Max=3:00", "Max=3:00"}, new String[]{
					"TASK", "F", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_F_3_OF_6",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));

		taskPool.add(new Task("\"G\" - Best 5 x 2:00", "5x2",
				"Best 5 flights, 2:00 max, 10:00 window", new int[]{120, 120, 120, 120, 120}, null, 600, false, false, new String[]{"Max=2:00", "Max=2:00", "Max=2:00", "Max=2:00", "Max=2:00"}, new String[]{
					"TASK", "G", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_G_5X2",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// Each flight index has its own maximum, from 60 s at index 0 up to 240 s at index 3.
		taskPool.add(new Task("\"H\" - 1:00, 2:00, 3:00, 4:00", "1234",
				"Best 4 flights, 1:00, 2:00, 3:00, 4:00 max in any order, 10:00 window", new int[]{60, 120, 180, 240}, null, 600, false, false, new String[]{"Max=1:00", "Max=2:00", "Max=3:00", "Max=4:00"}, new String[]{
					"TASK", "H", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_H_1_2_3_4",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// 60*3 + 20 = 200 s per flight.
		taskPool.add(new Task("\"I\" - Best 3 x 200s", "3200",
				"Best 3 flights, 200s (3:20) max, 10:00 window", new int[]{60*3 + 20, 60*3 + 20, 60*3 + 20}, null, 600, false, false, new String[]{"Max=3:20", "Max=3:20", "Max=3:20"}, new String[]{
					"TASK", "I", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_I_3X200",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));

		taskPool.add(new Task("\"J\" - Last 3 x 3:00", "L3x3",
				"Last 3 flights, 3:00 max, 10:00 window", new int[]{180, 180, 180}, null, 600, false, false, new String[]{"Max=3:00", "Max=3:00", "Max=3:00"}, new String[]{
					"TASK", "J", "TEN_MINUTE_WINDOW", "DESCRIPTION_TASK_J_LAST_THREE_3_MIN",
					"COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING"
				}, null, false));
		
		// Duration flight plus a landing column (second entry has no maximum):
		taskPool.add(new Task("TD-F3J-ALES 10:00 max", "10:00",
				"Normalized duration with a precision landing, 10:00 maximum", new int[]{10*60, 0}, null, 0, false, false, new String[]{"Max=10:00", "Landing"}, new String[]{
					"TEN_MINUTE_WINDOW", "COUNTDOWN_3_MIN_PREP_10_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING",
				}, new String[]{"10:00", "Landing"}, true));
		
		// The landing tasks give 0 as the second maximum, so the landing column has no time limit.
		// They also pass their own column titles and set hasLandingScore, and their playlists have
		// no TASK code entries.
		taskPool.add(new Task("TD-F3J-ALES 7:00 max", "7:00",
				"Normalized duration with a precision landing, 7:00 maximum", new int[]{7*60, 0}, null, 0, false, false, new String[]{"Max=7:00", "Landing"}, new String[]{
					"SEVEN_MINUTE_WINDOW", "COUNTDOWN_3_MIN_PREP_7_MIN_WORKING_TIME", "COUNTDOWN_30_SEC_LANDING",
				}, new String[]{"7:00", "Landing"}, true));
		
		// F3F/F3B speed task:
		taskPool.add(new Task("F3B speed", "F3B",
				"F3F/F3B type speed task", new int[1], null, 0, true, false, null, null, null, false));
	}

	private boolean isSpeedTask;
	private boolean isLadderTask;
	/**
	 * Position of this task in taskPool, set once in the constructor.
	 */
	private int fIndex;
	/**
	 * Always equal to maxTimes.length, so it also counts the landing column for landing tasks.
	 */
	private int numFlights;
	private String name;
	private String longName;
	private String shortName;
	private int[] maxTimes;
	private int[] minTimes;
	/**
	 * The constructor always overwrites this default with its windowTime argument.
	 */
	private int windowTime = 600;
	private String[] scoreCardTextTips;
	private String[] playList;
	private String[] flightTimesColumnTitles;
	private boolean hasLandingScore;
	
	/**
	 * maxTimes must not be null, because its length is read to set numFlights. All other array
	 * arguments may be null, and the getters then return null or 0.
	 */
	public Task(String name, String shortName, String description,
			int[] maxTimes, int[] minTimes, int windowTime, 
			boolean isSpeedTask, boolean isLadderTask,
			String[] scoreCardTextTips, String[] playList,
			String[] columnTitles, boolean hasLandingScore) {
		// This is read before the caller's add runs, so the first task sees size 0 and gets the
		// index it is about to take in the list.
		this.fIndex = taskPool.size(); // tasks are only made to fill the pool, in its order
		this.name = name;
		this.shortName = shortName;
		this.longName = description;
		this.maxTimes = maxTimes;
		this.minTimes = minTimes;
		this.windowTime = windowTime;
		this.isSpeedTask = isSpeedTask;
		this.isLadderTask = isLadderTask;
		// The limit is checked only after the other fields have been set, but a failure throws, so
		// no Task is returned.
		this.numFlights = maxTimes.length;
		if (numFlights > MAX_FLIGHT_TIMES) {
			throw new IllegalArgumentException("Too many flight times " + numFlights + ". Max # flight times = " + MAX_FLIGHT_TIMES);
		}
		this.scoreCardTextTips = scoreCardTextTips;
		this.playList = playList;
		this.flightTimesColumnTitles = columnTitles;
		this.hasLandingScore = hasLandingScore;
	}
	
	/**
	 * @return true if the task is speed task
	 */
	public boolean isSpeedTask() {
		return isSpeedTask;
	}
	
	/**
	 * Is it a ladder task?
	 */
	public boolean isLadderTask() {
		return isLadderTask;
	}
	
	public int getPoolIndex() {
		return fIndex;
	}
	
	public String getName() {
		return name;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getDescription() {
		return longName;
	}
	
	public int getNumFlights() {
		return numFlights;
	}

	public String toString() {
		return name;
	}
	
	/**
	 * @param flightIndex 0-based flight number
	 * @return maximum time in seconds for the specified flight (0 = no maximum)
	 */
	public int getMaxTimeCut(int flightIndex) {
		// Every pool entry passes a maxTimes array, so this branch is a guard rather than a common
		// path.
		if (maxTimes == null) {
			return 0;
		}
		// An index past the end gives 0, so a landing task asked for index 2 returns 0 just as
		// index 1 does.
		if (maxTimes.length <= flightIndex) {
			return 0;
		}
		return maxTimes[flightIndex];
	}
	
	/**
	 * @param flightIndex 0-based flight number
	 * @return minimum time in seconds for the specified flight (0 = no minimum)
	 */
	public int getMinTimeCut(int flightIndex) {
		// Only the ladder task passes minima, so every other task returns 0 here for every index.
		if (minTimes == null) {
			return 0;
		}
		if (minTimes.length <= flightIndex) {
			return 0;
		}
		return minTimes[flightIndex];
	}
	
	/**
	 * @return total number of seconds in working time window (everyone stops flying)
	 */
	public int getWindowTime() {
		return windowTime;
	}
	
	/**
	 * @return The Strings to be shown by ScoreSheetPane, indexed by task.flightIndex. Performance targets,
	 * or blank if no target is needed.
	 */
	public String[] getScoreCardTextTips() {
		// The speed task passes null, so this returns null for it.
		return scoreCardTextTips;
	}
	
	/**
	 * @return The codes and literal strings for the playback engine. See AudioConstants.
	 */
	public String[] getPlaylist() {
		// Returns null for the speed task.
		return playList;
	}
	
	/**
	 * @return Column headings for the flight times on the score card.
	 * The same titles get shown for the preliminary flights (if there are some).
	 */
	public String[] getFlightTimesColumnTitles() {
		// Only the landing tasks pass titles, so this returns null for every other task.
		return flightTimesColumnTitles;
	}
	
	/**
	 * @return true if one of the flight time columns is the landing score
	 */
	public boolean hasLandingScore() {
		// True only for the two landing tasks, whose second flight column holds the landing score.
		return this.hasLandingScore;
	}
}
