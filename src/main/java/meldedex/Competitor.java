/*
 * Holds one pilot's entry in a competition: personal details, per-round flight times and
 * penalties, and optional reflight scores for selected rounds. Scores come from
 * calculateTotalScore, which normalises each flown round against the best time in the pilot's
 * group, keeps the better of the regular and reflight score, drops the lowest rounds and subtracts
 * penalties. The result is cached in transient fields until setResultsDirty clears them. Ranking
 * and percentage methods compare this cached total with every other competitor in the parent
 * competition. Mutators report changes back to the parent competition so that it can invalidate
 * results.
 */
package meldedex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Competitor implements Serializable, Comparable<Competitor>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Property keys accepted by getProperty and setProperty; COUNTRY's key text is "State", so
	 * callers must pass the constant rather than a guessed label.
	 */
	public static final String FIRST_NAME = "First Name";
	public static final String LAST_NAME = "Last Name";
	public static final String FULL_NAME = "Name";
	public static final String CLASS = "Class";
	public static final String COUNTRY = "State";
	public static final String CLUB = "Club";
	public static final String INFO = "Info";
	public static final String PENALTY = "Penalty";
	public static final String FREQ1 = "Freq 1";
	public static final String FREQ2 = "Freq 2";
	public static final String FREQ3 = "Freq 3";
	public static final String MODELS = "Glider Models";
	public static final String EMAIL = "E-mail";
	public static final String TEAM = "Team";
	public static final String FAI_AMA_NUM = "FAI/AMA Num";
	
	private Competition competition;
	
	private String firstName;
	private String lastName;
	/**
	 * Read as a fallback by getFullName and by getProperty(LAST_NAME); no setter in this class
	 * assigns it.
	 */
	private String name; //single-field name, used when first and last name are empty
	private String competitorClass;
	private String country;
	private String club;
	private String info;
	private int  penalty;
	private String freq1;
	private String freq2;
	private String freq3;
	private String models;
	private String email;
	private String team;
	private String faiAmaNum;

	/**
	 * One RoundScore per round, indexed by round number; setNumberOfRounds keeps its size equal to
	 * the competition's round count.
	 */
	private ArrayList<RoundScore> scores;
	
	//reflight scores. Key is round number, value is RoundScore object
	private HashMap<Integer, RoundScore> reflightScoresMap;

	/**
	 * -1 means the cached total is stale; calculateTotalScore recomputes it and refills the
	 * transient arrays and lists below.
	 */
	private transient int totalScore = -1;
	private transient ArrayList<Integer> droppedRoundIndices;
	private transient int[] roundTaskScores;
	private transient int[] roundReflightScores;
	private transient int[] roundFinalScores;
	private transient ArrayList<Integer> droppedRoundScores;

	private Team theTeam;

	/**
	 * The names must be non-null because they are trimmed, and the competition must already know
	 * its round count, since the score list is sized from it.
	 */
	public Competitor(Competition competition, String firstName, String lastName)
	{
		this.firstName = firstName.trim();
		this.lastName = lastName.trim();
		this.competition = competition;
		
		competitorClass = "";
		country = "";
		club = "";
		info = "";
		freq1 = "";
		freq2 = "";
		freq3 = "";
		models = "";
		email = "";
		team = "";
		faiAmaNum = "";
		scores = new ArrayList<RoundScore>();
		int numRounds = competition.getNumberOfRounds();
		setNumberOfRounds(numRounds);
	}
	
	
	/**
	 * Returns parent Competition object.
	 */
	public Competition getCompetition() {
		return competition;
	}
	
	/**
	 * Changes the parent competition object..
	 */
	public void setCompetition(Competition c) {
		competition = c;
	}

	/**
	 * Two competitors are equal when their full names match, so two distinct pilots with the same
	 * displayed name compare equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof Competitor) {
			Competitor c = (Competitor)o;
			return c.getFullName().equals(getFullName());
		}
		return false;
	}
	
	/**
	 * Shrinks by removing entries from the end, or grows by appending empty RoundScores numbered
	 * by their list position, so existing rounds keep their data.
	 */
	public void setNumberOfRounds(int numRounds) {
		while (scores.size() > numRounds) {
			scores.remove(numRounds);
		}
		for (int i = scores.size(); i < numRounds; i++) {
			scores.add(new RoundScore(competition, i));
		}
	}
	
	public String getProperty(String propName) {
		if (propName.equals(FIRST_NAME))
			return firstName != null ? firstName : "";
		if (propName.equals(LAST_NAME)) 
			return lastName != null ? lastName : name != null ? name : "";
		if (propName.equals(FULL_NAME)) return getFullName();
		if (propName.equals(CLASS)) return competitorClass;
		if (propName.equals(COUNTRY)) return country;
		if (propName.equals(CLUB)) return club;
		if (propName.equals(INFO)) return info;
		if (propName.equals(PENALTY)) return "" + penalty;
		if (propName.equals(FREQ1)) return freq1;
		if (propName.equals(FREQ2)) return freq2;
		if (propName.equals(FREQ3)) return freq3;
		if (propName.equals(MODELS)) return models;
		if (propName.equals(EMAIL)) return email;
		if (propName.equals(TEAM)) return getTeamName();
		if (propName.equals(FAI_AMA_NUM)) return faiAmaNum;
		return "";
	}

	public void setProperty(String propName, String propVal) {
		// Null becomes an empty string and all values are trimmed; for PENALTY, Integer.parseInt
		// throws NumberFormatException on empty or non-numeric text.
		if (propVal==null) propVal = "";
		propVal = propVal.trim();
		// Only name changes mark results dirty here, because the displayed name feeds ordering and
		// tie-breaking.
		if (propName.equals(LAST_NAME)) {
			lastName = propVal;
			competition.setResultsDirty();
		}
		if (propName.equals(FIRST_NAME)) {
			firstName = propVal;
			competition.setResultsDirty();
		}
		if (propName.equals(CLASS)) competitorClass = propVal;
		if (propName.equals(COUNTRY)) country = propVal;
		if (propName.equals(CLUB)) club = propVal;
		if (propName.equals(INFO)) info = propVal;
		if (propName.equals(PENALTY)) penalty = Integer.parseInt(propVal);
		if (propName.equals(FREQ1)) freq1 = propVal;
		if (propName.equals(FREQ2)) freq2 = propVal;
		if (propName.equals(FREQ3)) freq3 = propVal;
		if (propName.equals(MODELS)) models = propVal;
		if (propName.equals(EMAIL)) email = propVal;
		if (propName.equals(TEAM)) setTeamName(propVal);
		if (propName.equals(FAI_AMA_NUM)) faiAmaNum = propVal;
	}
	
	/**
	 * Falls back in order: both names in the competition's chosen format, then first name alone,
	 * then last name alone, then the single-field name, then an empty string.
	 */
	public String getFullName() {
		if (firstName != null && firstName.length()>0 && lastName != null && lastName.length()>0) {
			if (competition.isUseLastCommaFirstNameFormat()) {
				return lastName + ", " + firstName;
			} else {
				return firstName + " " + lastName;
			}
		}
		if (firstName != null && firstName.length()>0) {
			return firstName;
		}
		if (lastName != null && lastName.length()>0) {
			return lastName;
		}
		if (name != null) {
			return name;
		}
		return "";
	}
	
	public String getFrequency() {
		return freq1;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getCompetitorClass() {
		return competitorClass;
	}
	
	public String getClub() {
		return club;
	}
	
	public String getInfo() {
		return info;
	}
	
	public String getFaiAmaNumber() {
		if (faiAmaNum == null) return "";
		else return faiAmaNum;
	}
	
	/**
	 * A non-zero competitor-level penalty replaces the per-round totals; otherwise the result is
	 * the sum of every regular and reflight round penalty.
	 */
	public int getPenalty() {
		if (penalty != 0) return penalty;
		int total = 0;
		for (RoundScore score : scores) {
			total += score.getPenalty();
		}
		for (RoundScore score : reflightScoresMap().values()) {
			total += score.getPenalty();
		}
		return total;
	}

	/**
	 * Lists one-based round numbers with a penalty in either the regular or the reflight score,
	 * e.g. penalties in rounds at index 1 and 4 give "2,5".
	 */
	public String getPenaltyRounds() {
		StringBuffer result = new StringBuffer();
		for (int i=0; i<scores.size(); i++) {
			if (scores.get(i).getPenalty() > 0 || 
						(reflightScoresMap().containsKey(i) && reflightScoresMap().get(i).getPenalty() > 0)) {
				if (result.length()>0) result.append(',');
				result.append(i+1);
			}
		}
		return result.toString();
	}
	
	public int getPenalty(int roundIndex) {
		return scores.get(roundIndex).getPenalty();
	}
	
	public int getReflightPenalty(int roundIndex) {
		if (reflightScoresMap().containsKey(roundIndex)) {
			return reflightScoresMap().get(roundIndex).getPenalty();
		} else {
			return 0;
		}
	}
	
	public void setPenalty(int roundIndex, int penalty) {
		scores.get(roundIndex).setPenalty(penalty);
		competition.setResultsDirty();
	}
	
	/**
	 * The reflight RoundScore is created on demand, so setting a penalty also adds the pilot to
	 * that round's reflight group.
	 */
	public void setReflightPenalty(int roundIndex, int penalty) {
		if (!reflightScoresMap().containsKey(roundIndex)) {
			reflightScoresMap().put(roundIndex, new RoundScore(competition, roundIndex));
		}
		reflightScoresMap().get(roundIndex).setPenalty(penalty);
		competition.setResultsDirty();
	}
	
	public void setGroupNum(int roundIndex, int groupNum) {
		scores.get(roundIndex).setGroupNum(groupNum);
		competition.setResultsDirty();
	}
	
	public int getGroupNum(int roundIndex) {
		return scores.get(roundIndex).getGroupNum();
	}
	
	public void setTaskTime(int roundIndex, int flightIndex, int newTime) {
		scores.get(roundIndex).setTime(flightIndex, newTime);
		competition.setChangesMade(true);
		competition.setResultsDirty();
	}

	/**
	 * Like setReflightPenalty, a time entry creates the reflight score if needed, which enrols the
	 * pilot in the reflight group for that round.
	 */
	public void setReflightTime(int roundIndex, int flightIndex, int newTime) {
		if (!reflightScoresMap().containsKey(roundIndex)) {
			reflightScoresMap().put(roundIndex, new RoundScore(competition, roundIndex));
		}
		reflightScoresMap().get(roundIndex).setTime(flightIndex, newTime);
		competition.setChangesMade(true);
		competition.setResultsDirty();
	}

	public int getTaskTime(int roundIndex, int flightIndex) {
		return scores.get(roundIndex).getTime(flightIndex);
	}
	
	public int getReflightTime(int roundIndex, int flightIndex) {
		if (reflightScoresMap().containsKey(roundIndex)) {
			return reflightScoresMap().get(roundIndex).getTime(flightIndex);
		} else {
			return 0;
		}		
	}
		
	public int getTaskTotalTime(int roundIndex) {
		return scores.get(roundIndex).getTotalTime();
	}
	
	public int getReflightTotalTime(int roundIndex) {
		if (reflightScoresMap().containsKey(roundIndex)) {
			return reflightScoresMap().get(roundIndex).getTotalTime();
		} else {
			return 0;
		}		
	}
	
	/**
	 * One-based position in the competition's list, found by identity, not equals; -1 if this
	 * object is not in the list.
	 */
	public int getStartNumber() {
		for (int c=0; c<competition.getCompetitorCount(); c++) {
			if (competition.getCompetitor(c) == this) return c + 1;
		}
		
		return -1; //Should not ever occur!
	}

	/**
	 * Returns a zero-based rank by counting competitors who beat this one: a higher total, or an
	 * equal total with a higher discard score at the first differing discard, or a full tie with a
	 * lower start number.
	 */
	public int getPosition() {
		int myScore = calculateTotalScore();
		int pos = 0;
		for (int c=0; c<competition.getCompetitorCount(); c++) {
			Competitor comp = competition.getCompetitor(c);
			if (comp == this) continue; //skip me
			int score = comp.calculateTotalScore();
			if (score > myScore) {
				pos++;
			} else if (score == myScore) {
				//check who wins in terms of discard scores
				int discardCount = competition.getDiscardCount();
				int discardIndex = 0;
				for (discardIndex = 0; discardIndex<discardCount; discardIndex++) {
					if (comp.getDiscardScore(discardIndex) != getDiscardScore(discardIndex)) break;
				}
				if (discardIndex<discardCount) {
					if (comp.getDiscardScore(discardIndex) > getDiscardScore(discardIndex)) {
						pos++;
					}
				} else {
					//equal total scores and equal discard scores => start number position determines
					if (getStartNumber() > comp.getStartNumber()) pos++;
				}
			}
		}
		return pos;
	}
	
	/**
	 * Percentage of the best total in the competition, e.g. 900 against a best of 1200 gives 75.0;
	 * returns 0 when no total is positive.
	 */
	public float getPercent() {
		int myTotal = calculateTotalScore();
		int maxTotal = myTotal;
		for (int c=0; c<competition.getCompetitorCount(); c++) {
			Competitor comp = competition.getCompetitor(c);
			if (comp == this) continue; //skip me
			int tot = comp.calculateTotalScore();
			if (tot > maxTotal) {
				maxTotal = tot;
			}
		}
		if (maxTotal > 0) return myTotal * 100.0f / maxTotal;
		else return 0.0f;
	}
	
	/**
	 * Dropped scores are stored lowest first, so index 0 reads from the end and yields the highest
	 * dropped score, e.g. dropped [700, 850] gives 850 for index 0 and 700 for index 1.
	 */
	public int getDiscardScore(int discardIndex) {
		calculateTotalScore();
		int nDropped = droppedRoundScores.size();
		if (nDropped <= discardIndex) {
			// Forces a fresh calculation when the cached list is too short for the requested
			// index.
			totalScore = -1;
			calculateTotalScore();
			nDropped = droppedRoundScores.size();
		}
		// Returns 0 when there is no dropped score at that index.
		return nDropped==0 || nDropped<=discardIndex ? 0 : droppedRoundScores.get(nDropped-1 - discardIndex);
	}
	
	public boolean isDiscardRound(int roundIndex) {
		calculateTotalScore();
		return droppedRoundIndices.contains(roundIndex);
	}

	/**
	 * Scales this pilot's time to 1000 points against the best in the same group, e.g. 240 against
	 * a best of 300 gives 800; a negative group means the reflight group and reflight times.
	 */
	public int calculateTaskScore(int round, int group, int totalTime) {
		CompetitorGroup compGroup = new CompetitorGroup(competition, group, round, false);
		boolean isSpeedTask = competition.getRoundTask(round).isSpeedTask();
		int LARGE_INT = 99999;
		
		// For speed tasks, shorter is better, so times are inverted: 50 becomes 99999/50 = 1999,
		// and the fastest time then becomes the maximum.
		if (isSpeedTask) {
			if (totalTime > 0) totalTime = LARGE_INT / totalTime;
			else totalTime = 0;
		}
		int maxTime = 0;
		for (int c=0; c<compGroup.getCompetitorCount(); c++) {
			int time = 0;
			if (group < 0) {
				time = compGroup.getCompetitor(c).getReflightTotalTime(round);
			} else {
				time = compGroup.getCompetitor(c).getTaskTotalTime(round);
			}
			if (isSpeedTask) {
				if (time > 0) time = LARGE_INT / time;
				else time = 0;
			}
			if (time > maxTime) maxTime = time;
		}
		if (maxTime > 0) {
			return totalTime * 1000 / maxTime;
		}
		return 0;
	}
	
	/**
	 * Returns the cached total when valid; otherwise scores every flown round, discards the lowest
	 * discardCount rounds and subtracts penalties, storing per-round results for the getters
	 * below.
	 */
	public int calculateTotalScore() {
		if (totalScore != -1) return totalScore;
		int nRoundsFlown = competition.getDoneRoundCount();
		
		int[] flownRoundIndex = new int[nRoundsFlown];
		int[] flownScores = new int[nRoundsFlown];
		int nRounds = competition.getNumberOfRounds();
		roundTaskScores = new int[nRounds];
		roundReflightScores = new int[nRounds];
		roundFinalScores = new int[nRounds];
		
		int count = 0;
		for (int round=0; round<competition.getNumberOfRounds(); round++) {
			// Unflown rounds are skipped, so their entries in the per-round arrays stay 0.
			if (!competition.isRoundFlown(round)) continue;
			
			//Normal originally flown final flight
			roundTaskScores[round] = calculateTaskScore(round, getGroupNum(round), getTaskTotalTime(round));
			
			//reflight scores (if group exists and is used)
			if (reflightScoresMap().containsKey(round)) {
				roundReflightScores[round] = calculateTaskScore(round, -1, getReflightTotalTime(round));
			}
			
			//final round score is higher of original vs reflight scores
			int bestScore = Math.max(roundTaskScores[round], roundReflightScores[round]);
			roundFinalScores[round] = bestScore;
			flownRoundIndex[count] = round;
			flownScores[count] = bestScore;
			count++;
		}

		// Each pass picks the lowest score still in play; e.g. flown scores 1000, 800 and 950 with
		// one discard drop 800 and total 1950.
		int discardCount = competition.getDiscardCount();
		int[] droppedRndIndArray = new int[discardCount];
		droppedRoundScores = new ArrayList<Integer>();

		for (int d=0; d<discardCount; d++) {
			//find lowest score
			int lowest = 1001; // > max score 1000
			int lowIx = 0;			
			for (int b = 0; b<nRoundsFlown; b++) {
				if (flownScores[b] < 0) continue;
				if (flownScores[b] < lowest) {
					lowest = flownScores[b];
					lowIx = b;
					droppedRndIndArray[d] = flownRoundIndex[b];
				}
			}
			droppedRoundScores.add(lowest);
			// Marking the picked score as -lowest-1 keeps it negative even for a score of 0, so
			// later passes and the total skip it.
			flownScores[lowIx] = -lowest-1;
		}
		droppedRoundIndices = new ArrayList<Integer>();
		for (int i = 0; i<discardCount; i++) {
			droppedRoundIndices.add(droppedRndIndArray[i]);
		}
		
		int total = 0;
		for (int c=0; c<nRoundsFlown; c++) {
			// Only positive entries are summed, which excludes dropped rounds.
			if (flownScores[c] > 0) total += flownScores[c];
		}
		
		totalScore = total - getPenalty();
		return totalScore;
	}
	
	public int getRoundScore(int roundIndex) {
		// Each round getter recalculates whenever the cached total is not positive before reading
		// its array; an index past the array gives 0.
		if (totalScore <= 0) calculateTotalScore();
		if (roundFinalScores.length <= roundIndex) return 0;
		else return roundFinalScores[roundIndex];
	}
	
	public int getReflightScore(int roundIndex) {
		if (totalScore <= 0) calculateTotalScore();
		if (roundReflightScores.length <= roundIndex) return 0;
		else return roundReflightScores[roundIndex];
	}

	public int getScore(int roundIndex) {
		if (totalScore <= 0) calculateTotalScore();
		if (roundTaskScores.length <= roundIndex) return 0;
		else return roundTaskScores[roundIndex];
	}
	
	/**
	 * Clears only this competitor's cached results; the next score query recalculates them.
	 */
	public void setResultsDirty() {
		droppedRoundIndices = null; //makes total score be recalculated
		droppedRoundScores = null; //makes total scores be recalculated
		totalScore = -1; //makes total score be recalculated
	}
	
	/**
	 * Clears all regular times, removes every reflight score, which also takes the pilot out of
	 * all reflight groups, then invalidates results.
	 */
	public void clearAllFlightTimes() {
		for (RoundScore score : scores) {
			score.clearAllFlightTimes();
		}
		reflightScoresMap().clear();
		setResultsDirty();
	}
	
	/**
	 * A plain team string still set without a Team object is turned into a Team membership on
	 * first read, then cleared so it is not processed again.
	 */
	public String getTeamName() {
		if (team != null && !team.equals("") && theTeam == null) {
			setTeamName(team);
			team = "";
		}
		return (theTeam != null ? theTeam.getName() : "");
	}
	
	/**
	 * Leaves any current team first, then joins the named team, creating it in the competition if
	 * absent; an empty name leaves the pilot teamless.
	 */
	public void setTeamName(String teamName) {
		if (theTeam != null) {
			//remove from parent team
			theTeam.removePilot(this);
		}
		if (!teamName.equals("")) {
			theTeam = competition.getTeam(teamName);
			if (theTeam == null) theTeam = competition.addNewTeam(teamName);
			theTeam.addPilot(this);
		} else {
			theTeam = null;
		}
		competition.setResultsDirty();
	}

	/**
	 * Orders alphabetically by full name, so the name format setting affects sort order.
	 */
	public int compareTo(Competitor comp) {
		return getFullName().compareTo(comp.getFullName());
	}
	
	/**
	 * Including a round always replaces any existing reflight score with a fresh one, discarding
	 * reflight times and penalties entered before.
	 */
	public void includeInReflightGroup(int roundIndex, boolean include) {
		if (include) {
			//Add round to reflight group
			reflightScoresMap().put(roundIndex, new RoundScore(competition, roundIndex));
		} else {
			//Remove round from reflight group
			reflightScoresMap().remove(roundIndex);
		}
		competition.setResultsDirty();
	}
	
	public boolean isIncludedInReflightGroup(int roundIndex) {
		return reflightScoresMap().containsKey(roundIndex);
	}
	
	/**
	 * Returns the reflight scores map of this competitor, creating it if needed.
	 * 
	 * @return the reflightScoresMap
	 */
	private HashMap<Integer, RoundScore> reflightScoresMap() {
		if (reflightScoresMap == null) reflightScoresMap = new HashMap<Integer, RoundScore>();
		return reflightScoresMap;
	}
}
