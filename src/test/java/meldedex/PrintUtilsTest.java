/*
 * Builds small competitions in memory and asks PrintUtils for score card Printables. Pages are
 * drawn into images to count them and see where ink falls, and the text that cardText reports for
 * a card is checked. draw paints one page into an image the size of a default PageFormat.
 * pageCount draws pages from index 0 until print stops returning PAGE_EXISTS. inked scans a
 * rectangle given as fractions of the page size.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Score card pages, drawn into images.
 */
public class PrintUtilsTest {

	PageFormat page = new PageFormat();

	/** Draws the page, or returns null when there is none. */
	BufferedImage draw(Printable cards, int pageIndex) throws Exception {
		BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The whole image is filled before printing so that inked can tell drawn pixels from the
		// background.
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		int result = cards.print(g, page, pageIndex);
		g.dispose();
		// A page index past the last page gives null, which is what ends the loop in pageCount.
		return result == Printable.PAGE_EXISTS ? image : null;
	}

	int pageCount(Printable cards) throws Exception {
		int pages = 0;
		while (draw(cards, pages) != null) pages++;
		return pages;
	}

	/** True when the area of the page has any dark pixel. */
	boolean inked(BufferedImage image, double fromX, double fromY, double toX, double toY) {
		for (int x = (int) (fromX * image.getWidth()); x < toX * image.getWidth(); x++) {
			for (int y = (int) (fromY * image.getHeight()); y < toY * image.getHeight(); y++) {
				// Only the low byte, the blue channel, is tested. Black (0) counts as dark and
				// white (255) does not. The bounds are fractions of the size, so 0.1 of a
				// 612-pixel width starts at x = 61.
				if ((image.getRGB(x, y) & 0xff) < 128) return true;
			}
		}
		return false;
	}

	Competition competition(int rounds, String... names) {
		Competition competition = new Competition();
		competition.setCompetitionName("Spring Cup");
		competition.setNumberOfRounds(rounds);
		competition.setRoundTask(1, Task.taskPool.get(16));
		for (String name : names) {
			competition.addCompetitor(new Competitor(competition, name, "Pilot"));
		}
		return competition;
	}

	@Test
	public void allRoundsGiveACardEachRoundEightAPage() throws Exception {
		Competition competition = competition(2, "Anna", "Ben", "Cora", "Dan", "Eva");
		competition.getCompetitor(4).setGroupNum(1, 2);
		competition.setUseLetterGroupNames(true);
		// Five pilots with two rounds give 10 cards. At eight cards a page that makes 2 pages, and
		// cards 8 and 9 are Eva's on page 2. At two cards a page it makes 5 pages.
		PrintUtils.ScoreCards cards = PrintUtils.allRoundsScoreCards(competition.getCompetitorList(), 8);
		assertEquals(2, pageCount(cards));
		// The second page holds Eva's two cards, in the first row.
		assertEquals(Arrays.asList("Spring Cup", "Pilot: Eva Pilot", "Round 1     Group A", "\"A\" - Last 5:00 in 7:00",
				"Last flight, 5:00 max, 7:00 window", "Max=5:00", "Total"), cards.cardText(8));
		List<String> lastCard = cards.cardText(9);
		assertEquals("Round 2     Group B", lastCard.get(2));
		assertEquals(Arrays.asList("T-1", "Total"), lastCard.subList(5, 7));
		BufferedImage second = draw(cards, 1);
		// Page 2 holds only Eva's two cards, so ink appears in the top band and nowhere below it.
		assertTrue(inked(second, 0.1, 0.1, 0.9, 0.3));
		assertFalse(inked(second, 0.1, 0.35, 0.9, 0.9));

		assertEquals(5, pageCount(PrintUtils.allRoundsScoreCards(competition.getCompetitorList(), 2)));
	}

	@Test
	public void selectedRoundGivesOneCardAPilotWithTheGroupPassed() throws Exception {
		Competition competition = competition(3, "Anna", "Ben", "Cora");
		PrintUtils.ScoreCards cards = PrintUtils.roundScoreCards(competition.getCompetitorList(), 2,
				Arrays.asList(1, 1, -1), 2);
		assertEquals(2, pageCount(cards));
		// Two cards a page stack, one above the other: Cora's fills the top half of page 2.
		BufferedImage second = draw(cards, 1);
		assertTrue(inked(second, 0.1, 0.1, 0.9, 0.45));
		assertFalse(inked(second, 0.1, 0.55, 0.9, 0.9));
		assertEquals("Pilot: Cora Pilot", cards.cardText(2).get(1));
		assertEquals("Round 3     Group Re-flight", cards.cardText(2).get(2));
		assertEquals(1, pageCount(PrintUtils.roundScoreCards(competition.getCompetitorList(), 2,
				Arrays.asList(1, 1, -1), 4)));
	}
}
