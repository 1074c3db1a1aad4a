package meldedex;
import java.util.List;
public class PrintUtils {
	public static void printScoreCardsSelectedPilot(List<Competitor> pilots, int cardsPerPage) {}
	public static void printScoreCardsSelectedPilotTaskGroup(List<Competitor> pilots, int roundIndex, List<Integer> groups, int cardsPerPage) {}
}
