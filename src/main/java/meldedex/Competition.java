package meldedex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One contest: its pilots, the task of each round, teams and settings. It is saved by Java
 * serialization; the listeners and the cached ranking are not saved.
 */
public class Competition implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Group names in letter mode: group 1 is "A", group 20 is "T".
	 */
	public static final List<String> groupLetters = Arrays.asList("A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T");

	private String competitionName = "";
	private ArrayList<Competitor> competitors = new ArrayList<Competitor>();
	private ArrayList<Task> roundTasks = new ArrayList<Task>();
	private ArrayList<Team> teams = new ArrayList<Team>();
	private int selectedRoundIndex;
	private int discardCount;
	private boolean useLastCommaFirstNameFormat;
	private boolean useSecondsForFlightTimes;
	private boolean useLetterGroupNames;
	private boolean useTeamProtection;

	private transient boolean changesMade;
	private transient ArrayList<ChangeListener> listeners;
	/**
	 * Pilots by rank, built on first use and dropped by setResultsDirty.
	 */
	private transient Competitor[] ranking;

	/**
	 * A new competition has one round with the first task of the pool.
	 */
	public Competition() {
		setNumberOfRounds(1);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Pilots

	public int getCompetitorCount() {
		return competitors.size();
	}

	/**
	 * Null for an index outside the list, -1 included.
	 */
	public Competitor getCompetitor(int index) {
		if (index < 0 || index >= competitors.size()) return null;
		return competitors.get(index);
	}

	public ArrayList<Competitor> getCompetitorList() {
		return competitors;
	}

	/**
	 * False, and nothing added, when a pilot with the same full name is already in.
	 */
	public boolean addCompetitor(Competitor competitor) {
		if (competitors.contains(competitor)) return false;
		competitors.add(competitor);
		setResultsDirty();
		setChangesMade(true);
		fireChangeEvent();
		return true;
	}

	public void removeCompetitors(List<Competitor> removed) {
		competitors.removeAll(removed);
		setResultsDirty();
		setChangesMade(true);
		fireChangeEvent();
	}

	/**
	 * The pilot whose getPosition() is that rank, 0 for the leader; null past the last pilot.
	 */
	public Competitor getCompetitorAtPosition(int position) {
		if (ranking == null) {
			ranking = new Competitor[competitors.size()];
			for (Competitor comp : competitors) {
				ranking[comp.getPosition()] = comp;
			}
		}
		if (position < 0 || position >= ranking.length) return null;
		return ranking[position];
	}

	// /////////////////////////////////////////////////////////////////////////
	// Rounds

	public int getNumberOfRounds() {
		return roundTasks.size();
	}

	/**
	 * At least one round. Added rounds take the last round's task; every pilot's score list
	 * follows the new count.
	 */
	public void setNumberOfRounds(int numRounds) {
		numRounds = Math.max(1, numRounds);
		while (roundTasks.size() > numRounds) {
			roundTasks.remove(roundTasks.size() - 1);
		}
		while (roundTasks.size() < numRounds) {
			roundTasks.add(roundTasks.isEmpty() ? Task.taskPool.get(0) : roundTasks.get(roundTasks.size() - 1));
		}
		for (Competitor comp : competitors) {
			comp.setNumberOfRounds(numRounds);
		}
		if (selectedRoundIndex >= numRounds) selectedRoundIndex = numRounds - 1;
		setResultsDirty();
	}

	public Task getRoundTask(int roundIndex) {
		return roundTasks.get(roundIndex);
	}

	public void setRoundTask(int roundIndex, Task task) {
		roundTasks.set(roundIndex, task);
		setResultsDirty();
	}

	public int getSelectedRoundIndex() {
		return selectedRoundIndex;
	}

	public void setSelectedRoundIndex(int roundIndex) {
		selectedRoundIndex = roundIndex;
	}

	public Task getSelectedTask() {
		return getRoundTask(selectedRoundIndex);
	}

	/**
	 * A round counts as flown once a pilot has a time in it, in its group or its re-flight.
	 */
	public boolean isRoundFlown(int roundIndex) {
		for (Competitor comp : competitors) {
			if (comp.getTaskTotalTime(roundIndex) > 0 || comp.getReflightTotalTime(roundIndex) > 0) return true;
		}
		return false;
	}

	public int getDoneRoundCount() {
		int count = 0;
		for (int round = 0; round < getNumberOfRounds(); round++) {
			if (isRoundFlown(round)) count++;
		}
		return count;
	}

	/**
	 * The discards setting, held below the number of rounds flown: 0 while none or one is flown.
	 */
	public int getDiscardCount() {
		return Math.max(0, Math.min(discardCount, getDoneRoundCount() - 1));
	}

	public void setDiscardCount(int discardCount) {
		this.discardCount = discardCount;
		setResultsDirty();
	}

	/**
	 * The discards as set, whatever the rounds flown.
	 */
	public int getDiscardSetting() {
		return discardCount;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Groups

	/**
	 * The highest group number in that round, 0 without pilots.
	 */
	public int getGroupCount(int roundIndex) {
		int count = 0;
		for (Competitor comp : competitors) {
			count = Math.max(count, comp.getGroupNum(roundIndex));
		}
		return count;
	}

	/**
	 * As getGroupCount, plus one for the round's re-flight group when asked for and it has pilots.
	 */
	public int getGroupCount(int roundIndex, boolean includeReflightGroup) {
		int count = getGroupCount(roundIndex);
		if (includeReflightGroup && new CompetitorGroup(this, -1, roundIndex, false).getCompetitorCount() > 0) {
			count++;
		}
		return count;
	}

	public int getMaxGroupCount() {
		int count = 0;
		for (int round = 0; round < getNumberOfRounds(); round++) {
			count = Math.max(count, getGroupCount(round));
		}
		return count;
	}

	public String formatGroupNumberAsString(int groupNumber) {
		if (useLetterGroupNames && groupNumber >= 1 && groupNumber <= groupLetters.size()) {
			return groupLetters.get(groupNumber - 1);
		}
		return String.valueOf(groupNumber);
	}

	public boolean useLetterGroupNames() {
		return useLetterGroupNames;
	}

	public void setUseLetterGroupNames(boolean useLetters) {
		useLetterGroupNames = useLetters;
	}

	/**
	 * 1 for "A"; 0 for what is no group letter.
	 */
	public static int groupLetterToNumber(String letter) {
		return groupLetters.indexOf(letter) + 1;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Teams

	public Team getTeam(String name) {
		for (Team team : teams) {
			if (team.getName().equals(name)) return team;
		}
		return null;
	}

	public Team addNewTeam(String name) {
		Team team = new Team(name);
		teams.add(team);
		return team;
	}

	/**
	 * True when a pilot is in a team.
	 */
	public boolean haveTeams() {
		for (Competitor comp : competitors) {
			if (!comp.getTeamName().equals("")) return true;
		}
		return false;
	}

	public boolean isUseTeamProtection() {
		return useTeamProtection;
	}

	public void setUseTeamProtection(boolean useTeamProtection) {
		this.useTeamProtection = useTeamProtection;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Settings

	public String getCompetitionName() {
		return competitionName;
	}

	public void setCompetitionName(String name) {
		competitionName = name;
	}

	public boolean isUseLastCommaFirstNameFormat() {
		return useLastCommaFirstNameFormat;
	}

	public void setUseLastCommaFirstNameFormat(boolean use) {
		useLastCommaFirstNameFormat = use;
	}

	public boolean isUseSecondsForFlightTimes() {
		return useSecondsForFlightTimes;
	}

	public void setUseSecondsForFlightTimes(boolean use) {
		useSecondsForFlightTimes = use;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Changes

	/**
	 * Every pilot recomputes its scores on next use.
	 */
	public void setResultsDirty() {
		ranking = null;
		for (Competitor comp : competitors) {
			comp.setResultsDirty();
		}
	}

	public boolean isChangesMade() {
		return changesMade;
	}

	public void setChangesMade(boolean changesMade) {
		this.changesMade = changesMade;
	}

	public void addChangeListener(ChangeListener listener) {
		if (listeners == null) listeners = new ArrayList<ChangeListener>();
		listeners.add(listener);
	}

	public void fireChangeEvent() {
		if (listeners == null) return;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
			listener.stateChanged(event);
		}
	}
}
