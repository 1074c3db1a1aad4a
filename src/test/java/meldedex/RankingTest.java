/*
 * Builds a four-round competition with two discards and checks that when totals tie, the pilot
 * with the higher second discard ranks ahead. pilot adds a competitor and sets its time in each
 * round through setTaskTime(round, 0, time).
 */
package meldedex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Equal totals are decided by the discarded round scores.
 */
public class RankingTest {

	Competitor pilot(Competition competition, String name, int... times) {
		Competitor pilot = new Competitor(competition, name, "");
		competition.addCompetitor(pilot);
		for (int round = 0; round < times.length; round++) {
			pilot.setTaskTime(round, 0, times[round]);
		}
		return pilot;
	}

	@Test
	public void equalTotalsAreRankedBySecondDiscard() {
		Competition competition = new Competition();
		competition.setNumberOfRounds(4);
		competition.setDiscardCount(2);
		// With a best time of 300 a round: Ben 1000, 900, (800), (600); Anna 900, (700), (800), 1000.
		Competitor ben = pilot(competition, "Ben", 300, 270, 240, 180);
		Competitor anna = pilot(competition, "Anna", 270, 210, 240, 300);
		// Cora flies 300 in every round, so 300 is each round's best time, and the other scores
		// are time/300 × 1000.
		pilot(competition, "Cora", 300, 300, 300, 300);

		assertEquals(1900, ben.calculateTotalScore());
		assertEquals(1900, anna.calculateTotalScore());
		assertEquals(800, anna.getDiscardScore(0));
		// Both first discards are 800, so the second discard decides: Anna's 700 beats Ben's 600.
		assertEquals(700, anna.getDiscardScore(1));
		assertEquals(600, ben.getDiscardScore(1));
		assertEquals(1, anna.getPosition());
		assertEquals(2, ben.getPosition());
		assertEquals(anna, competition.getCompetitorAtPosition(1));
	}
}
