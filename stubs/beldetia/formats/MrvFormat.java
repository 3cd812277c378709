// Stand-in for the outside toolkit (not this project's code): our own small reader and writer of
// the MRV (Marvin XML document) format: atoms, bonds and coordinates.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class MrvFormat {
    private MrvFormat() {
    }

    static String write(Molecule m) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument>\n<MChemicalStruct>\n");
        writeMolecule(sb, m, "m1");
        sb.append("</MChemicalStruct>\n</MDocument>\n</cml>\n");
        return sb.toString();
    }

    static void writeMolecule(StringBuilder sb, Molecule m, String id) {
        sb.append("<molecule molID=\"").append(id).append("\"");
        if (!m.getName().isEmpty()) {
            sb.append(" title=\"").append(esc(m.getName())).append("\"");
        }
        sb.append(">\n<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(esc(elementType(a))).append("\"");
            if (m.getDim() > 0) {
                sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY()).append("\"");
            }
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append("\"");
            }
            if (a.getMassno() != 0) {
                sb.append(" isotope=\"").append(a.getMassno()).append("\"");
            }
            if (a.getAtomMap() != 0) {
                sb.append(" mrvMap=\"").append(a.getAtomMap()).append("\"");
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                sb.append(" rgroupRef=\"").append(a.getRgroup()).append("\"");
            }
            if (a.getAliasstr() != null) {
                sb.append(" mrvAlias=\"").append(esc(a.getAliasstr())).append("\"");
            }
            sb.append("/>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a").append(m.indexOf(b.getAtom1()) + 1)
                    .append(" a").append(m.indexOf(b.getAtom2()) + 1).append("\" ")
                    .append(t >= 1 && t <= 3 ? "order=\"" + t + "\"" : t == 4 ? "order=\"A\"" : "queryType=\"" + t + "\"")
                    .append("/>\n");
        }
        sb.append("</bondArray>\n</molecule>\n");
    }

    private static String elementType(MolAtom a) {
        int z = a.getAtno();
        return z >= 1 && z <= 118 ? a.getSymbol() : z == MolAtom.RGROUP ? "R" : z == MolAtom.PSEUDO ? "*" : a.getSymbol();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Reads the next MRV document from the reader, or null at the end. */
    static Molecule read(BufferedReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
            if (line.contains("</cml>")) {
                break;
            }
        }
        if (sb.toString().isBlank()) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(sb.toString())));
            Element mol = (Element) doc.getElementsByTagName("molecule").item(0);
            if (mol == null) {
                throw new MolFormatException("No molecule in MRV document");
            }
            return readMolecule(mol);
        } catch (MolFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException("Cannot read MRV: " + e.getMessage(), e);
        }
    }

    static Molecule readMolecule(Element mol) {
        Molecule m = new Molecule();
        m.setName(mol.getAttribute("title"));
        Map<String, MolAtom> ids = new HashMap<>();
        NodeList atoms = ((Element) mol.getElementsByTagName("atomArray").item(0)).getElementsByTagName("atom");
        for (int i = 0; i < atoms.getLength(); i++) {
            Element e = (Element) atoms.item(i);
            String el = e.getAttribute("elementType");
            int z = MolAtom.numOf(el);
            MolAtom a = z > 0 ? new MolAtom(z) : CdkBridge.pseudoAtom(el.equals("R") ? "R" + e.getAttribute("rgroupRef") : el);
            if (!e.getAttribute("x2").isEmpty()) {
                a.setXY(Double.parseDouble(e.getAttribute("x2")), Double.parseDouble(e.getAttribute("y2")));
                m.setDim(2);
            }
            if (!e.getAttribute("formalCharge").isEmpty()) {
                a.setCharge(Integer.parseInt(e.getAttribute("formalCharge")));
            }
            if (!e.getAttribute("isotope").isEmpty()) {
                a.setMassno(Integer.parseInt(e.getAttribute("isotope")));
            }
            if (!e.getAttribute("mrvMap").isEmpty()) {
                a.setAtomMap(Integer.parseInt(e.getAttribute("mrvMap")));
            }
            if (!e.getAttribute("mrvAlias").isEmpty()) {
                a.setAliasstr(e.getAttribute("mrvAlias"));
            }
            ids.put(e.getAttribute("id"), a);
            m.add(a);
        }
        NodeList bonds = mol.getElementsByTagName("bond");
        for (int i = 0; i < bonds.getLength(); i++) {
            Element e = (Element) bonds.item(i);
            String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
            String order = e.getAttribute("order");
            int t = order.equals("A") ? MolBond.AROMATIC : !order.isEmpty() ? Integer.parseInt(order)
                    : e.getAttribute("queryType").matches("\\d+") ? Integer.parseInt(e.getAttribute("queryType")) : MolBond.ANY;
            m.add(new MolBond(ids.get(refs[0]), ids.get(refs[1]), t));
        }
        m.setInputFormat("mrv");
        return m;
    }
}
