/*
 * Collects the competitors who fly together in one round: a non-negative group number picks those
 * assigned to that group for the round, and a negative one picks those enrolled in the round's
 * reflight group. With shuffle set, the list is rotated by an offset derived from group and round,
 * keeping the competition's relative order.
 */
package meldedex;

import java.util.ArrayList;

public class CompetitorGroup
{
	private ArrayList<Competitor> groupList;
	private int competitorCount;
	
	private final Competition competition;
	private final int groupNumber;
	
	public String getGroupName() {
		return competition.formatGroupNumberAsString(groupNumber);
	}
	
	/**
	 * Returns null rather than throwing for an index past the end.
	 */
	public Competitor getCompetitor(int index) {
		if (index >= groupList.size()) return null;
		return(groupList.get(index));
	}
	
	public int getCompetitorCount() {
		return (competitorCount);
	}
	
	public CompetitorGroup(Competition comp, int groupNumber, int roundIndex, boolean shuffle) {
		this.groupNumber = groupNumber;
		this.competition = comp;
		
		groupList = new ArrayList<Competitor>();
		for (int c = 0; c<comp.getCompetitorCount(); c++)
		{
			if (groupNumber >= 0 && comp.getCompetitor(c).getGroupNum(roundIndex)==groupNumber) {
				//regular flight group
				groupList.add(comp.getCompetitor(c));
			} else if (groupNumber < 0 && comp.getCompetitor(c).isIncludedInReflightGroup(roundIndex)) {
				//reflight group
				groupList.add(comp.getCompetitor(c));
			}
		}
		
		competitorCount = groupList.size();
		
		if (!shuffle) return;
		ArrayList<Competitor> listOrder = groupList;
		groupList = new ArrayList<Competitor>();
		
		// For example, group 1 in round 2 gives shift (1+17)*2 = 36, so with 5 pilots the list
		// starts at index 36 % 5 = 1; round 0 leaves the order unchanged.
		int shift = (groupNumber + 17) * roundIndex;
		// With no competitors the loop never runs, so the modulo never divides by zero.
		for (int c = 0; c<competitorCount; c++)
		{
			groupList.add(listOrder.get((c+shift) % competitorCount));
		}

	}
}
