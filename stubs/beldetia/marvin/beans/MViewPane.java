// Stand-in for the outside toolkit (not this project's code): a PLAIN molecule table, not a renderer.
// A Swing panel laying out rows x cols cells (params "rows", "cols"); each cell shows its labels
// (params "cellN_k") and a copy of its molecule as SMILES, plus the atoms of atom set 2 (the highlighted ones)
// in that set's colour. Backgrounds follow "molbg" and "background"; other params are ignored.
package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MViewPane extends JPanel {
    private int rows = 1, cols = 1;
    private final Map<Integer, Molecule> mols = new HashMap<>();
    private final Map<Integer, TreeMap<Integer, String>> labels = new HashMap<>();
    private final Map<Integer, Color> cellBg = new HashMap<>();
    private final Map<Integer, Color> atomSetColors = new HashMap<>();
    private Color molBg = Color.WHITE;

    public MViewPane() {
        refresh();
    }

    public void setAtomSetColor(int set, Color c) {
        atomSetColors.put(set, c);
    }

    public void setBondSetColor(int set, Color c) {
        // bonds are not drawn in this stand-in
    }

    /** Shows a copy of the molecule as it is now (later changes to m do not show). */
    public void setM(int cell, Molecule m) {
        mols.put(cell, m.cloneMolecule());
        refresh();
    }

    /** Sets one "name:value" parameter. */
    public void setParams(String p) {
        int c = p.indexOf(':');
        String key = p.substring(0, c).trim(), val = p.substring(c + 1);
        if (key.equals("rows"))
            rows = Integer.parseInt(val.trim());
        else if (key.equals("cols"))
            cols = Integer.parseInt(val.trim());
        else if (key.equals("background"))
            setBackground(Color.decode(val.trim()));
        else if (key.equals("molbg")) {
            for (String e : val.split(",")) {
                int d = e.indexOf(':');
                if (d < 0)
                    molBg = Color.decode(e.trim());
                else
                    cellBg.put(Integer.parseInt(e.substring(0, d).trim()), Color.decode(e.substring(d + 1).trim()));
            }
        } else if (key.matches("cell\\d+_\\d+")) {
            String[] n = key.substring(4).split("_");
            labels.computeIfAbsent(Integer.parseInt(n[0]), k -> new TreeMap<>()).put(Integer.parseInt(n[1]), val);
        }
        refresh();
    }

    private void refresh() {
        removeAll();
        setLayout(new GridLayout(rows, cols, 1, 1));
        for (int i = 0; i < rows * cols; i++) {
            JPanel cell = new JPanel(new GridLayout(0, 1));
            cell.setBackground(cellBg.getOrDefault(i, molBg));
            cell.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            Molecule m = mols.get(i);
            if (m != null) {
                cell.add(new JLabel(smiles(m)));
                StringBuilder hit = new StringBuilder();
                for (int a = 0; a < m.getAtomCount(); a++)
                    if (m.getAtom(a).getSetSeq() == 2)
                        hit.append(' ').append(a + 1);
                if (hit.length() > 0) {
                    JLabel h = new JLabel("set 2 atoms:" + hit);
                    h.setForeground(atomSetColors.getOrDefault(2, Color.BLACK));
                    cell.add(h);
                }
            }
            for (String l : labels.getOrDefault(i, new TreeMap<>()).values())
                cell.add(new JLabel(l));
            add(cell);
        }
        revalidate();
        repaint();
    }

    private static String smiles(Molecule m) {
        try {
            return MolExporter.exportToFormat(m, "smiles");
        } catch (IOException e) {
            return "(no SMILES: " + e.getMessage() + ")";
        }
    }
}
