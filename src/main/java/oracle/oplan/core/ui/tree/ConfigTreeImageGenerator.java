/*
 * Lays out a Swing TreeNode tree in two passes and saves it as a PNG. place walks the tree depth
 * first, recording the widest box of each depth and giving each node a possibly fractional row.
 * createImage turns the column widths into x offsets and the leaf count into the image height.
 * draw then paints the connectors and boxes recursively from those positions. Both passes take box
 * widths from the same FontMetrics, so layout and painting agree. Nodes are keyed by identity, so
 * nodes with equal text keep their own rows.
 */
package oracle.oplan.core.ui.tree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.tree.TreeNode;

/**
 * Draws a configuration tree as a PNG: one box per node holding its text (the node's
 * {@code toString()}), the root on the left, each level one column to the right, lines from each
 * box to its children.
 */
public final class ConfigTreeImageGenerator {

    static {
        // Headless mode is set only when the property is unset, so an explicit setting wins. It
        // runs at class initialization, before any AWT object here is made.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /**
     * Pixel sizes: MARGIN around the image, PAD between a box's edge and its text, HGAP between
     * columns, VGAP between rows.
     */
    private static final int MARGIN = 10, PAD = 6, HGAP = 40, VGAP = 10;
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    private ConfigTreeImageGenerator() {
    }

    public static void createImage(TreeNode root, File file) throws IOException {
        // A 1x1 scratch image supplies font metrics before the real image size is known.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(FONT);
        int boxH = fm.getHeight() + 2 * PAD;
        List<Integer> colW = new ArrayList<Integer>();
        Map<TreeNode, Double> rows = new IdentityHashMap<TreeNode, Double>();
        // A one-element array lets the recursive place calls share and advance one counter;
        // afterwards it holds the number of leaves, i.e. rows.
        int[] nextRow = {0};
        place(root, 0, fm, colW, rows, nextRow);

        int[] colX = new int[colW.size()];
        int width = MARGIN;
        for (int d = 0; d < colW.size(); d++) {
            colX[d] = width;
            width += colW.get(d) + HGAP;
        }
        // Drops the HGAP added after the last column and adds the right margin: for columns 80 and
        // 60 wide, colX is {10, 130} and width goes 230 -> 200.
        width = width - HGAP + MARGIN;
        // n rows have n-1 gaps between them: with boxH 28 and 3 leaves, 20 + 3*38 - 10 = 124.
        int height = 2 * MARGIN + nextRow[0] * (boxH + VGAP) - VGAP;

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setFont(FONT);
            g.setStroke(new BasicStroke(1));
            draw(g, fm, root, 0, colX, rows, boxH);
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws.
            g.dispose();
        }
        // ImageIO.write returns false rather than throwing when it has no writer for the format.
        if (!ImageIO.write(img, "png", file)) {
            throw new IOException("No PNG writer for " + file);
        }
    }

    /** Gives leaves successive rows and a parent the middle of its children's rows. */
    private static double place(TreeNode node, int depth, FontMetrics fm, List<Integer> colW,
            Map<TreeNode, Double> rows, int[] nextRow) {
        // Depth-first order reaches each depth first from depth-1, so appending one zero-width
        // column is enough to make index depth valid.
        if (colW.size() <= depth) {
            colW.add(0);
        }
        colW.set(depth, Math.max(colW.get(depth), boxWidth(fm, node)));
        double row;
        if (node.getChildCount() == 0) {
            // Leaves get whole rows 0, 1, 2... in visiting order.
            row = nextRow[0]++;
        } else {
            double first = 0, last = 0;
            for (int i = 0; i < node.getChildCount(); i++) {
                last = place(node.getChildAt(i), depth + 1, fm, colW, rows, nextRow);
                if (i == 0) {
                    first = last;
                }
            }
            // A parent sits midway between its first and last child: children on rows 0 and 1 put
            // it on 0.5, hence a double.
            row = (first + last) / 2;
        }
        rows.put(node, row);
        return row;
    }

    private static void draw(Graphics2D g, FontMetrics fm, TreeNode node, int depth, int[] colX,
            Map<TreeNode, Double> rows, int boxH) {
        int x = colX[depth];
        int w = boxWidth(fm, node);
        int cy = centerY(rows.get(node), boxH);
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            // The vertical connector runs in the middle of the gap between this box's right edge
            // and the next column: x=10, w=60, next column at 130 gives midX 100.
            int midX = x + w + (colX[depth + 1] - x - w) / 2;
            int ccy = centerY(rows.get(child), boxH);
            g.setColor(Color.GRAY);
            g.drawLine(x + w, cy, midX, cy);
            g.drawLine(midX, cy, midX, ccy);
            g.drawLine(midX, ccy, colX[depth + 1], ccy);
            // Connectors are drawn before this box, and the box is painted last, so its fill
            // covers nothing drawn for it.
            draw(g, fm, child, depth + 1, colX, rows, boxH);
        }
        g.setColor(new Color(0xE8F0F8));
        g.fillRect(x, cy - boxH / 2, w, boxH);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(x, cy - boxH / 2, w, boxH);
        g.setColor(Color.BLACK);
        // The baseline is the box top plus PAD plus the font ascent, so the text sits PAD below
        // the top edge.
        g.drawString(String.valueOf(node), x + PAD, cy - boxH / 2 + PAD + fm.getAscent());
    }

    private static int boxWidth(FontMetrics fm, TreeNode node) {
        return fm.stringWidth(String.valueOf(node)) + 2 * PAD;
    }

    private static int centerY(double row, int boxH) {
        // Fractional rows are rounded to pixels: row 1.5 with boxH 28 and VGAP 10 gives 10 + 57 +
        // 14 = 81.
        return MARGIN + (int) Math.round(row * (boxH + VGAP)) + boxH / 2;
    }
}
