/*
 * Checks every one of the 50 puzzles on the board of 5 rows by 7 columns. Each step must move to
 * another node and must not draw a link twice in either direction. No link may run over a node of
 * the same puzzle. No two puzzles may have the same set of links.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Every puzzle is a chain that can be drawn on the board. */
public class GameAssetsTest {

    /**
     * Euclid's algorithm, used to find the grid points that a straight link passes through.
     */
    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    @Test
    public void everyPuzzleIsADistinctChainOfDistinctLinksThatCrossNoOtherNode() {
        assertEquals(50, GameAssets.pathCoords.length);
        Set<String> figures = new HashSet<String>();
        for (int p = 0; p < 50; p++) {
            int[][] path = GameAssets.pathCoords[p];
            assertEquals(path.length, GameAssets.pathMarks[p].length);
            Set<String> nodes = new HashSet<String>();
            for (int[] node : path) {
                assertTrue("puzzle " + (p + 1), node[0] >= 0 && node[0] < 5 && node[1] >= 0 && node[1] < 7);
                nodes.add(node[0] + "," + node[1]);
            }
            Set<String> links = new TreeSet<String>();
            for (int i = 1; i < path.length; i++) {
                int dr = path[i][0] - path[i - 1][0], dc = path[i][1] - path[i - 1][1];
                assertFalse("puzzle " + (p + 1) + " repeats a node", dr == 0 && dc == 0);
                String a = path[i - 1][0] + "," + path[i - 1][1], b = path[i][0] + "," + path[i][1];
                // The two ends are put in sorted order, so A-B and B-A count as the same link.
                assertTrue("puzzle " + (p + 1) + " draws a link twice", links.add(a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a));
                // A link from 0,0 to 2,4 has gcd 2, so the point 1,2 is checked; a link from 0,0
                // to 1,2 has gcd 1 and passes over no grid point.
                int steps = gcd(Math.abs(dr), Math.abs(dc));
                for (int k = 1; k < steps; k++) {
                    String between = (path[i - 1][0] + dr / steps * k) + "," + (path[i - 1][1] + dc / steps * k);
                    assertFalse("puzzle " + (p + 1) + " passes over a node", nodes.contains(between));
                }
            }
            // The TreeSet's sorted string makes two puzzles equal whenever they draw the same
            // links, whatever their order.
            assertTrue("puzzle " + (p + 1) + " is new", figures.add(links.toString()));
        }
        // Puzzle 1 has at most 5 nodes and puzzle 50 at least 18.
        assertTrue(GameAssets.pathCoords[0].length <= 5 && GameAssets.pathCoords[49].length >= 18);
    }
}
