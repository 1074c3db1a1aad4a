package meldedex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Prints score cards: one card is one pilot in one round, with a box for each flight, a total box
 * and lines for the timekeeper's and the pilot's signatures. 8, 6, 4 or 2 cards go on a page.
 */
public class PrintUtils {

	/**
	 * A card for each round, with the pilot's group in it.
	 */
	public static void printScoreCardsSelectedPilot(List<Competitor> pilots, int cardsPerPage) {
		print(allRoundsScoreCards(pilots, cardsPerPage));
	}

	/**
	 * One card a pilot for that round; groups runs parallel to pilots, a negative group being the
	 * re-flight group.
	 */
	public static void printScoreCardsSelectedPilotTaskGroup(List<Competitor> pilots, int roundIndex,
			List<Integer> groups, int cardsPerPage) {
		print(roundScoreCards(pilots, roundIndex, groups, cardsPerPage));
	}

	static ScoreCards allRoundsScoreCards(List<Competitor> pilots, int cardsPerPage) {
		ScoreCards cards = new ScoreCards(cardsPerPage);
		for (Competitor pilot : pilots) {
			for (int round = 0; round < pilot.getCompetition().getNumberOfRounds(); round++) {
				cards.add(pilot, round, pilot.getGroupNum(round));
			}
		}
		return cards;
	}

	static ScoreCards roundScoreCards(List<Competitor> pilots, int roundIndex, List<Integer> groups, int cardsPerPage) {
		ScoreCards cards = new ScoreCards(cardsPerPage);
		for (int i = 0; i < pilots.size(); i++) {
			cards.add(pilots.get(i), roundIndex, groups.get(i));
		}
		return cards;
	}

	/**
	 * Prints after the print dialog; a cancelled dialog prints nothing.
	 */
	private static void print(ScoreCards cards) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("MeldeDex score cards");
		job.setPrintable(cards);
		if (!job.printDialog()) return;
		try {
			job.print();
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(MeldeDex.editor(), String.format("Failed when printing score cards: %n%n%s",
					e.getLocalizedMessage()), "Print error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The cards, in print order, laid out in two columns (one for 2 cards a page).
	 */
	static class ScoreCards implements Printable {
		private int cardsPerPage;
		private List<Competitor> pilots = new ArrayList<Competitor>();
		private List<Integer> rounds = new ArrayList<Integer>();
		private List<Integer> groups = new ArrayList<Integer>();

		ScoreCards(int cardsPerPage) {
			this.cardsPerPage = cardsPerPage;
		}

		void add(Competitor pilot, int roundIndex, int group) {
			pilots.add(pilot);
			rounds.add(roundIndex);
			groups.add(group);
		}

		/**
		 * What the card shows, top to bottom: competition, pilot, round and group, the task's name
		 * and description, then the titles of the flight boxes and the total box.
		 */
		List<String> cardText(int card) {
			Competitor pilot = pilots.get(card);
			Competition competition = pilot.getCompetition();
			int round = rounds.get(card);
			int group = groups.get(card);
			Task task = competition.getRoundTask(round);
			List<String> text = new ArrayList<String>();
			text.add(competition.getCompetitionName());
			text.add("Pilot: " + pilot.getFullName());
			text.add("Round " + (round + 1) + "     Group "
					+ (group < 0 ? "Re-flight" : competition.formatGroupNumberAsString(group)));
			text.add(task.getName());
			text.add(task.getDescription());
			String[] tips = task.getScoreCardTextTips();
			for (int flight = 0; flight < task.getNumFlights(); flight++) {
				text.add(tips != null && flight < tips.length ? tips[flight] : "T-" + (flight + 1));
			}
			text.add("Total");
			return text;
		}

		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
			int first = pageIndex * cardsPerPage;
			if (first >= pilots.size()) return NO_SUCH_PAGE;
			Graphics2D g = (Graphics2D) graphics;
			int columns = cardsPerPage >= 4 ? 2 : 1;
			int rows = cardsPerPage / columns;
			double width = pageFormat.getImageableWidth() / columns;
			double height = pageFormat.getImageableHeight() / rows;
			for (int card = first; card < Math.min(first + cardsPerPage, pilots.size()); card++) {
				int x = (int) (pageFormat.getImageableX() + ((card - first) % columns) * width);
				int y = (int) (pageFormat.getImageableY() + ((card - first) / columns) * height);
				drawCard(g, cardText(card), x + 4, y + 4, (int) width - 8, (int) height - 8);
			}
			return PAGE_EXISTS;
		}

		private void drawCard(Graphics2D g, List<String> text, int x, int y, int w, int h) {
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1));
			g.drawRect(x, y, w, h);
			int fontSize = Math.max(6, Math.min(12, h / 15));
			int lineHeight = fontSize + fontSize / 2;
			int lineY = y + lineHeight;
			for (int line = 0; line < 5; line++) {
				drawFitted(g, text.get(line), new Font("SansSerif", line < 3 ? Font.BOLD : Font.PLAIN, fontSize),
						x + 6, lineY, w - 12);
				lineY += lineHeight;
			}
			// The flight boxes and the total box share one row.
			int boxCount = text.size() - 5;
			int boxWidth = (w - 12) / boxCount;
			int boxHeight = Math.max(lineHeight * 2, y + h - lineY - 3 * lineHeight);
			Font boxFont = new Font("SansSerif", Font.PLAIN, Math.max(6, fontSize - 2));
			for (int box = 0; box < boxCount; box++) {
				int boxX = x + 6 + box * boxWidth;
				g.drawRect(boxX, lineY, boxWidth, boxHeight);
				drawFitted(g, text.get(5 + box), boxFont, boxX + 3, lineY + fontSize, boxWidth - 5);
			}
			int signatureY = y + h - lineHeight / 2;
			Font font = new Font("SansSerif", Font.PLAIN, fontSize);
			g.setFont(font);
			String[] signatures = { "Timekeeper:", "Pilot:" };
			for (int i = 0; i < 2; i++) {
				int left = x + 6 + i * w / 2;
				g.drawString(signatures[i], left, signatureY);
				g.drawLine(left + g.getFontMetrics().stringWidth(signatures[i]) + 4, signatureY, left + w / 2 - 12, signatureY);
			}
		}

		/**
		 * A text too wide for the room is drawn in a smaller font.
		 */
		private void drawFitted(Graphics2D g, String text, Font font, int x, int y, int width) {
			int textWidth = g.getFontMetrics(font).stringWidth(text);
			if (textWidth > width) font = font.deriveFont(font.getSize2D() * width / textWidth);
			g.setFont(font);
			g.drawString(text, x, y);
		}
	}
}
